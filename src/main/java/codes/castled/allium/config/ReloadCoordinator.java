/*
 * Runs a configuration reload over a root source and a set of named participants. execute prepares
 * the root first, then prepares every participant against that root candidate in ascending order.
 * Only when all of them prepared without error is the root published, followed by each prepared
 * candidate. executeTargeted narrows the participants to one name before calling execute. Results
 * go to an optional user consumer as short messages, to an optional diagnostics consumer as log
 * lines, and into the returned ReloadReport.
 */
package codes.castled.allium.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Applies a reload in two phases.
 *
 * <p>Every participant first prepares a candidate from the new root configuration. If any
 * participant fails to prepare, nothing is published and the active configuration remains unchanged.
 * Otherwise the root configuration and then the candidates are published in the participants' order.</p>
 */
public final class ReloadCoordinator {

    /**
     * Prepares a candidate from the given configuration.
     */
    @FunctionalInterface
    public interface CandidatePreparer {
        Prepared prepare(FileConfiguration snapshot) throws Exception;
    }

    /**
     * A prepared candidate, published once every candidate was prepared.
     */
    @FunctionalInterface
    public interface Prepared {

        /**
         * Returns entries for changes that need a restart, where null counts as none; an exception
         * here does not stop the remaining publications.
         */
        List<ReloadReport.Entry> publish() throws Exception;

        /**
         * Wraps an action whose publication reports no restart entries.
         */
        static Prepared of(Runnable action) {
            Objects.requireNonNull(action, "action");
            return () -> {
                action.run();
                return List.of();
            };
        }
    }

    public interface Participant {

        String name();

        /**
         * Lower values are prepared and published first; participants with equal order keep their
         * list order because the sort is stable.
         */
        default int order() {
            return 100;
        }

        /**
         * May return null when there is nothing to publish; the participant is then neither
         * published nor listed as applied. Throwing rejects the whole reload.
         */
        Prepared prepare(FileConfiguration snapshot) throws Exception;

        static Participant of(String name, CandidatePreparer preparer) {
            return of(name, 100, preparer);
        }

        static Participant of(String name, int order, CandidatePreparer preparer) {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(preparer, "preparer");
            return new Participant() {
                @Override
                public String name() {
                    return name;
                }

                @Override
                public int order() {
                    return order;
                }

                @Override
                public Prepared prepare(FileConfiguration snapshot) throws Exception {
                    return preparer.prepare(snapshot);
                }
            };
        }
    }

    public interface RootConfigSource {

        /**
         * A failure here ends the reload before any participant is prepared.
         */
        FileConfiguration prepareRoot() throws Exception;

        /**
         * Runs before any participant's publish; the returned entries are restart notices, and
         * null counts as none.
         */
        List<ReloadReport.Entry> publishRoot(FileConfiguration snapshot) throws Exception;
    }

    private ReloadCoordinator() {
    }

    public static ReloadReport executeTargeted(RootConfigSource roots,
                                               List<Participant> participants,
                                               String requestedTarget,
                                               @Nullable Consumer<String> user,
                                               @Nullable Consumer<String> diagnostics) {
        Objects.requireNonNull(requestedTarget, "targetName");
        String normalized = requestedTarget.trim().toLowerCase(Locale.ROOT);
        Consumer<String> message = user != null ? user : ignored -> {};
        // config selects the root alone, with no participants prepared or published. Names are
        // matched after trimming and ignoring case, so " Chat " matches a participant named chat,
        // and every participant with that name takes part.
        if (normalized.equals("config")) {
            return execute(roots, List.of(), user, diagnostics);
        }
        List<Participant> targeted = participants.stream()
                .filter(participant -> participant.name().equalsIgnoreCase(normalized))
                .toList();
        // An unknown name is rejected without preparing the root, and only the user consumer hears
        // about it.
        if (targeted.isEmpty()) {
            String reason = "unknown reload target '" + requestedTarget + "'";
            message.accept("Rejected " + requestedTarget + ": " + reason);
            return new ReloadReport(false, List.of(),
                    List.of(new ReloadReport.Entry(requestedTarget, reason)), List.of());
        }
        return execute(roots, targeted, user, diagnostics);
    }

    public static ReloadReport execute(RootConfigSource roots,
                                       List<Participant> participants,
                                       @Nullable Consumer<String> user,
                                       @Nullable Consumer<String> diagnostics) {
        Objects.requireNonNull(roots, "rootSource");
        Objects.requireNonNull(participants, "participants");
        Consumer<String> message = user != null ? user : ignored -> {};
        Consumer<String> log = diagnostics != null ? diagnostics : ignored -> {};
        FileConfiguration rootCandidate;
        try {
            rootCandidate = roots.prepareRoot();
        } catch (Exception exception) {
            String reason = describe(exception);
            log.accept("Reload rejected (config.yml): " + reason);
            message.accept("Rejected config.yml: " + reason);
            message.accept("No configuration changes were applied; previous settings remain active.");
            return new ReloadReport(false, List.of(),
                    List.of(new ReloadReport.Entry("config.yml", reason)), List.of());
        }
        // Sorts a copy, so the caller's list keeps its order.
        List<Participant> ordered = new ArrayList<>(participants);
        ordered.sort(Comparator.comparingInt(Participant::order));

        // Keyed by name in preparation order; if two participants share a name, the later
        // candidate replaces the earlier one but keeps the earlier position.
        Map<String, Prepared> prepared = new LinkedHashMap<>();
        List<ReloadReport.Entry> rejected = new ArrayList<>();
        // Every participant is prepared even after one fails, so all rejections are reported
        // together.
        for (Participant participant : ordered) {
            try {
                Prepared publication = participant.prepare(rootCandidate);
                if (publication != null) {
                    prepared.put(participant.name(), publication);
                }
            } catch (Exception exception) {
                String reason = describe(exception);
                rejected.add(new ReloadReport.Entry(participant.name(), reason));
                log.accept("Reload candidate rejected (" + participant.name() + "): " + reason);
            }
        }
        if (!rejected.isEmpty()) {
            for (ReloadReport.Entry entry : rejected) {
                message.accept("Rejected " + entry.target() + ": " + entry.reason());
            }
            message.accept("No configuration changes were applied; previous settings remain active.");
            return new ReloadReport(false, List.of(), rejected, List.of());
        }

        List<String> applied = new ArrayList<>();
        List<ReloadReport.Entry> restartRequired = new ArrayList<>();
        try {
            // The root is published before any candidate; if that fails, nothing else is
            // published.
            List<ReloadReport.Entry> rootRestart = roots.publishRoot(rootCandidate);
            applied.add("config");
            if (rootRestart != null) {
                restartRequired.addAll(rootRestart);
            }
        } catch (Exception exception) {
            String reason = describe(exception);
            log.accept("Reload failed publishing config.yml: " + reason);
            message.accept("Rejected config.yml: " + reason);
            message.accept("No configuration changes were applied; previous settings remain active.");
            return new ReloadReport(false, List.of(),
                    List.of(new ReloadReport.Entry("config.yml", reason)), List.of());
        }

        // A failing publish is recorded as rejected and the loop continues; targets already
        // published stay as they are, and the report's success becomes false.
        for (Map.Entry<String, Prepared> entry : prepared.entrySet()) {
            try {
                List<ReloadReport.Entry> restart = entry.getValue().publish();
                applied.add(entry.getKey());
                if (restart != null) {
                    restartRequired.addAll(restart);
                }
            } catch (Exception exception) {
                String reason = describe(exception);
                rejected.add(new ReloadReport.Entry(entry.getKey(), reason));
                log.accept("Reload failed publishing " + entry.getKey() + ": " + reason);
            }
        }
        if (!applied.isEmpty()) {
            message.accept("Applied: " + String.join(", ", applied) + ".");
        }
        for (ReloadReport.Entry entry : rejected) {
            message.accept("Rejected " + entry.target() + ": " + entry.reason());
        }
        for (ReloadReport.Entry entry : restartRequired) {
            message.accept("Requires restart (" + entry.target() + "): " + entry.reason());
        }
        return new ReloadReport(rejected.isEmpty(), applied, rejected, restartRequired);
    }

    private static String describe(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) {
            return throwable.getClass().getSimpleName();
        }
        return message.lines()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .findFirst()
                .orElse(throwable.getClass().getSimpleName());
    }
}
