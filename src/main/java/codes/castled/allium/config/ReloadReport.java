/*
 * Immutable record of one reload's outcome, as built by the reload coordinator.
 */
package codes.castled.allium.config;

import java.util.List;
import java.util.Objects;

/**
 * The observable result of one reload operation.
 *
 * @param success         Whether no target was rejected.
 * @param applied         Targets whose new configuration was published.
 * @param rejected        Targets that were rejected and the reason they were rejected.
 * @param restartRequired Changes that require a restart, as reported by the published targets.
 */
public record ReloadReport(boolean success,
                            List<String> applied,
                            List<Entry> rejected,
                            List<Entry> restartRequired) {

    /**
     * A target paired with a trimmed reason.
     *
     * @param target The component or configuration document.
     * @param reason The explanation shown to operators.
     */
    public record Entry(String target, String reason) {

        /**
         * A null target throws; a null or blank reason becomes unknown error, and any other reason
         * is trimmed.
         */
        public Entry {
            target = Objects.requireNonNull(target, "target");
            reason = reason == null || reason.isBlank() ? "unknown error" : reason.trim();
        }
    }

    /**
     * Copies each list into an unmodifiable one, so later changes to the caller's lists do not
     * show here; a null list or element throws.
     */
    public ReloadReport {
        applied = List.copyOf(applied);
        rejected = List.copyOf(rejected);
        restartRequired = List.copyOf(restartRequired);
    }
}
