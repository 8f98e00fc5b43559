/*
 * Carries out a legacy import plan against the live repositories and writes a ledger receipt keyed
 * by source, domain id and record key. Only records with status IMPORT, PRESENT or REPLAYED are
 * processed. Non-balance records go in chunks of CHUNK, each chunk inside one ledger transaction
 * through one(). After that, each balance record is processed on its own through the economy
 * engine, with ledger checks before and after. Every record first looks up a stored hash: a match
 * gives REPLAYED and a mismatch gives CONFLICT, so repeating a run never writes twice. The
 * returned outcomes list the transactional records first and the balances after them.
 */
package codes.castled.allium.importer.legacy;

import codes.castled.allium.economy.EconomyEngine;
import codes.castled.allium.economy.EconomyRequest;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.importer.ImportLedger;
import codes.castled.allium.importer.OpeningBalances;
import codes.castled.allium.mail.MailKind;
import codes.castled.allium.mail.MailLimits;
import codes.castled.allium.mail.MailRecord;
import codes.castled.allium.mail.MailRepository;
import codes.castled.allium.mail.MailState;
import codes.castled.allium.moderation.ModerationRepository;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.PreferenceRepository;
import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.teleport.TeleportRepository;
import codes.castled.allium.travel.TravelRepository;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Applies executable legacy destination records and records each applied or adopted record in the
 * import ledger, so a repeated run replays instead of importing twice.
 */
public final class LegacyDestinationApplier {
    /**
     * Per-record result. Only APPLIED and ADOPTED leave a ledger receipt. LIMIT and NEWER pass
     * through destination outcomes, and SKIPPED marks a missing target repository or missing
     * payload.
     */
    public enum Result { APPLIED, ADOPTED, REPLAYED, CONFLICT, LIMIT, NEWER, SKIPPED }

    /** Number of non-balance records applied per transaction. */
    static final int CHUNK = 200;

    /**
     * Pairs a plan record with the result it produced.
     */
    public record Outcome(LegacyDestinationPlan.Record record, Result result) {}
    /**
     * Destination repositories for one run. A null moderation, mail, preference or name repository
     * makes records of that domain SKIPPED. A null economy makes any balance record that has no
     * ledger receipt throw SQLException.
     */
    public record Targets(String serverOrigin, @Nullable EconomyEngine economy, TravelRepository travel, TeleportRepository teleports,
                          @Nullable ModerationRepository moderation, @Nullable MailRepository mail,
                          @Nullable PreferenceRepository preferences, @Nullable PlayerNameRepository names) {
        public Targets(String serverOrigin, @Nullable EconomyEngine economy, TravelRepository travel, TeleportRepository teleports,
                       @Nullable ModerationRepository moderation, @Nullable MailRepository mail,
                       @Nullable PreferenceRepository preferences) {
            this(serverOrigin, economy, travel, teleports, moderation, mail, preferences, null);
        }

        public Targets(String serverOrigin, @Nullable EconomyEngine economy, TravelRepository travel, TeleportRepository teleports,
                       @Nullable ModerationRepository moderation, @Nullable MailRepository mail) {
            this(serverOrigin, economy, travel, teleports, moderation, mail, null);
        }
    }

    private LegacyDestinationApplier() {}

    /** Entry point for callers that have only location destinations. */
    public static List<Outcome> apply(LegacyDestinationPlan plan, String runId, ImportLedger ledger,
                                      TravelRepository travel, TeleportRepository teleports) throws SQLException {
        // Uses "legacy-import" as the server origin and leaves every optional target null, so
        // note, mail, PvP and name records come back SKIPPED. A balance record with no receipt
        // makes the run throw.
        return apply(plan, runId, ledger, new Targets("legacy-import", null, travel, teleports, null, null));
    }

    public static List<Outcome> apply(LegacyDestinationPlan plan, String runId, ImportLedger ledger, Targets targets)
            throws SQLException {
        Objects.requireNonNull(runId, "runId");
        Objects.requireNonNull(targets, "targets");
        // Plan records with any other status never reach the destinations and produce no outcome.
        List<LegacyDestinationPlan.Record> work = plan.records().stream()
                .filter(r -> switch (r.status()) {
                    case IMPORT, PRESENT, REPLAYED -> true;
                    default -> false;
                }).toList();
        List<Outcome> out = new ArrayList<>();
        List<LegacyDestinationPlan.Record> transactional = work.stream()
                .filter(r -> r.domain() != LegacyDestinationPlan.Domain.BALANCE)
                .toList();
        // Splits the work into slices of CHUNK records. For example, 450 records give the slices
        // 0–199, 200–399 and 400–449, each run in its own ledger transaction. If a record throws,
        // the exception propagates and no list is returned, even though earlier chunks have
        // already finished.
        for (int start = 0; start < transactional.size(); start += CHUNK) {
            List<LegacyDestinationPlan.Record> chunk = transactional.subList(start,
                    Math.min(transactional.size(), start + CHUNK));
            out.addAll(ledger.transaction(c -> {
                List<Outcome> done = new ArrayList<>();
                for (LegacyDestinationPlan.Record r : chunk) {
                    done.add(new Outcome(r, one(c, r, runId, ledger, targets)));
                }
                return done;
            }));
        }
        // Balances run outside the chunked transactions, each through the economy engine, with the
        // import ledger checked around it.
        for (LegacyDestinationPlan.Record r : work) {
            if (r.domain() == LegacyDestinationPlan.Domain.BALANCE) {
                out.add(new Outcome(r, applyBalanceRecord(r, runId, ledger, targets.economy())));
            }
        }
        return out;
    }

    /**
     * Every Result key starts at zero, so absent kinds still appear. Two APPLIED and one CONFLICT
     * give APPLIED=2, CONFLICT=1 and 0 for the rest.
     */
    public static Map<Result, Long> counts(List<Outcome> outcomes) {
        Map<Result, Long> out = new EnumMap<>(Result.class);
        for (Result result : Result.values()) out.put(result, 0L);
        for (Outcome outcome : outcomes) out.merge(outcome.result(), 1L, Long::sum);
        return out;
    }

    /**
     * Runs inside the chunk's transaction on connection c, so the destination write and its ledger
     * receipt go through the same connection.
     */
    private static Result one(Connection c, LegacyDestinationPlan.Record r, String runId, ImportLedger ledger, Targets targets)
            throws SQLException {
        String source = "legacy-allium";
        Optional<String> ledgered = ledger.hash(c, source, r.domain().id(), r.key());
        if (ledgered.isPresent()) return ledgered.get().equals(r.payloadHash()) ? Result.REPLAYED : Result.CONFLICT;
        // A record the plan marked REPLAYED that now has no receipt no longer matches the plan, so
        // it is reported as a conflict and nothing is written.
        if (r.status() == LegacyDestinationPlan.Status.REPLAYED) return Result.CONFLICT;

        Result result = switch (r.domain()) {
            // A home cap hit is kept as LIMIT. For warps, below, a LIMIT is folded into CONFLICT.
            case HOME -> switch (targets.travel().importHome(c, r.owner(), r.name(), r.location())) {
                case CREATED -> Result.APPLIED;
                case PRESENT -> Result.ADOPTED;
                case CONFLICT -> Result.CONFLICT;
                case LIMIT -> Result.LIMIT;
            };
            case WARP -> switch (targets.travel().importWarp(c, r.name(), r.location())) {
                case CREATED -> Result.APPLIED;
                case PRESENT -> Result.ADOPTED;
                case CONFLICT, LIMIT -> Result.CONFLICT;
            };
            // Logout positions are stored under the location key "logout". A NEWER answer from the
            // repository becomes NEWER and gets no receipt.
            case LOGOUT -> switch (targets.teleports().importLocation(c, r.owner(), "logout", r.location())) {
                case CREATED -> Result.APPLIED;
                case PRESENT -> Result.ADOPTED;
                case NEWER -> Result.NEWER;
            };
            case NOTE -> {
                // PRESENT records in the note, mail, PvP and name domains are adopted without any
                // write, and only receive a receipt.
                if (r.status() == LegacyDestinationPlan.Status.PRESENT) yield Result.ADOPTED;
                if (targets.moderation() == null || r.note() == null) yield Result.SKIPPED;
                LegacyDestinationPlan.NotePayload n = r.note();
                // The owner's UUID is passed both as a UUID and as its string form.
                targets.moderation().importNote(c, r.owner(), r.owner().toString(), n.actorName(), n.reason(), n.createdAt());
                yield Result.APPLIED;
            }
            case MAIL -> {
                if (r.status() == LegacyDestinationPlan.Status.PRESENT) yield Result.ADOPTED;
                if (targets.mail() == null || r.mail() == null) yield Result.SKIPPED;
                LegacyDestinationPlan.MailPayload m = r.mail();
                // The mail id is a name-based UUID built from sourceRef, so the same legacy
                // message always maps to the same id across runs.
                UUID mailId = UUID.nameUUIDFromBytes(("legacy-mail:" + m.sourceRef()).getBytes(StandardCharsets.UTF_8));
                MailRecord mailRecord = new MailRecord(mailId, r.owner(), m.senderUuid(), m.senderName(),
                        MailKind.TEXT, m.body(), null, 0, MailState.READY, null, null, targets.serverOrigin(), m.unread(),
                        m.createdAt(), 0L, "legacy-allium", m.sourceRef(), 0L, 0);
                targets.mail().send(c, mailRecord, MailLimits.DEFAULTS, true);
                yield Result.APPLIED;
            }
            case PVP -> {
                if (r.status() == LegacyDestinationPlan.Status.PRESENT) yield Result.ADOPTED;
                if (targets.preferences() == null || r.pvpEnabled() == null) yield Result.SKIPPED;
                targets.preferences().apply(c, r.owner(),
                        PreferenceChange.set(PreferenceKey.PVP_ENABLED, r.pvpEnabled()));
                yield Result.APPLIED;
            }
            case NAME -> {
                if (r.status() == LegacyDestinationPlan.Status.PRESENT) yield Result.ADOPTED;
                if (targets.names() == null || r.name() == null) yield Result.SKIPPED;
                // A player who already has a recorded name keeps it. The record is SKIPPED and
                // gets no receipt.
                if (targets.names().byUuid(c, r.owner()).isPresent()) yield Result.SKIPPED;
                // A lastSeen of zero or less is stored as 1 instead.
                targets.names().record(c, r.owner(), r.name(), r.seenAt() > 0 ? r.seenAt() : 1L);
                yield Result.APPLIED;
            }
            default -> Result.SKIPPED;
        };
        // Only applied or adopted records get a ledger receipt.
        if (result == Result.APPLIED || result == Result.ADOPTED) {
            // The receipt stores the payload hash, the result name and runId. SKIPPED, LIMIT,
            // NEWER and CONFLICT records stay unledgered, so a later run does not short-circuit
            // them at the hash check.
            ledger.record(c, source, r.domain().id(), r.key(), r.payloadHash(), result.name(), runId);
        }
        return result;
    }

    /** Creates a new opening balance or adopts a matching pre-existing account. */
    private static Result applyBalanceRecord(LegacyDestinationPlan.Record r, String runId, ImportLedger ledger,
                                             @Nullable EconomyEngine engine)
            throws SQLException {
        String source = "legacy-allium";
        // A short transaction just for the ledger check. It returns null when the record has no
        // receipt and was not planned as REPLAYED, meaning the import should go ahead.
        Result precheck = ledger.transaction(c -> {
            Optional<String> ledgered = ledger.hash(c, source, r.domain().id(), r.key());
            if (ledgered.isPresent()) return ledgered.get().equals(r.payloadHash()) ? Result.REPLAYED : Result.CONFLICT;
            if (r.status() == LegacyDestinationPlan.Status.REPLAYED) return Result.CONFLICT;
            return null;
        });
        if (precheck != null) return precheck;

        if (engine == null) {
            throw new SQLException("Allium economy became unavailable during legacy import");
        }
        if (r.status() == LegacyDestinationPlan.Status.PRESENT) {
            return adoptBalance(r, runId, ledger, engine.dialect());
        }
        // One random UUID serves both as the request's operation id and in its "balance:" key, so
        // each attempt is a distinct economy request.
        java.util.UUID operation = java.util.UUID.randomUUID();
        EconomyRequest request = engine.request(operation, "import:legacy", "balance:" + operation,
                EconomyRequest.Kind.OPEN_IMPORTED, "import:legacy", r.owner(), null, r.money());
        // The callback uses the connection the engine passes in. It returns false if a receipt
        // appeared meanwhile, and otherwise records an APPLIED receipt there.
        EconomyResult.Mutation mutation = engine.execute(request, c -> {
            if (ledger.hash(c, source, r.domain().id(), r.key()).isPresent()) return false;
            ledger.record(c, source, r.domain().id(), r.key(), r.payloadHash(), Result.APPLIED.name(), runId);
            return true;
        });
        if (mutation instanceof EconomyResult.Committed) return Result.APPLIED;
        // An existing account is either replaced as an opening balance or adopted when it matches exactly.
        if (mutation instanceof EconomyResult.Rejected rejected) {
            // When the account already exists, the record is replaced if
            // OpeningBalances.replacesOpening accepts its reason. If that is not allowed, or the
            // replacement returns null, the code falls back to adopting only an exact match.
            if ("ACCOUNT_EXISTS".equals(rejected.reason())) {
                Result replaced = OpeningBalances.replacesOpening(r.reason())
                        ? replaceOpening(r, runId, ledger, engine, source, "import:legacy") : null;
                return replaced != null ? replaced : adoptBalance(r, runId, ledger, engine.dialect());
            }
            // Changed economy settings end the whole run.
            if ("SETTINGS_CHANGED".equals(rejected.reason())) {
                throw new SQLException("Economy settings changed during import");
            }
            // A refused workflow is checked against the ledger below; any other rejection is a conflict.
            if (!"WORKFLOW_REFUSED".equals(rejected.reason())) return Result.CONFLICT;
        }
        // Reached for Unknown, Unavailable or WORKFLOW_REFUSED mutations. A receipt found now
        // decides REPLAYED or CONFLICT. Without one, the run stops with the engine's diagnostic,
        // or "missing import receipt" for a refused workflow.
        return ledger.transaction(c -> {
            Optional<String> recorded = ledger.hash(c, source, r.domain().id(), r.key());
            if (recorded.isPresent()) return recorded.get().equals(r.payloadHash()) ? Result.REPLAYED : Result.CONFLICT;
            String detail = "missing import receipt";
            if (mutation instanceof EconomyResult.Unknown u) detail = u.diagnostic();
            if (mutation instanceof EconomyResult.Unavailable u) detail = u.diagnostic();
            throw new SQLException("Could not confirm imported legacy balance for " + r.owner()
                    + ": " + detail);
        });
    }

    /**
     * Maps the OpeningBalances outcome one to one. A null outcome is returned as null so the
     * caller tries adoption instead.
     */
    private static @Nullable Result replaceOpening(LegacyDestinationPlan.Record r, String runId,
                                                   ImportLedger ledger, EconomyEngine engine, String source, String origin)
            throws SQLException {
        OpeningBalances.Outcome outcome = OpeningBalances.replace(engine, ledger, source, origin, r.domain().id(), r.key(),
                r.payloadHash(), r.owner(), r.money(), runId, null);
        if (outcome == null) return null;
        return switch (outcome) {
            case APPLIED -> Result.APPLIED;
            case ADOPTED -> Result.ADOPTED;
            case REPLAYED -> Result.REPLAYED;
            case CONFLICT -> Result.CONFLICT;
        };
    }

    /**
     * Checks the ledger, reads the account row and writes the ADOPTED receipt in one transaction.
     * On MySQL the query adds FOR UPDATE to lock the row while it is read.
     */
    private static Result adoptBalance(LegacyDestinationPlan.Record r, String runId, ImportLedger ledger, SqlDialect dialect)
            throws SQLException {
        return ledger.transaction(c -> {
            String source = "legacy-allium";
            Optional<String> recorded = ledger.hash(c, source, r.domain().id(), r.key());
            if (recorded.isPresent()) return recorded.get().equals(r.payloadHash()) ? Result.REPLAYED : Result.CONFLICT;
            String rowLock = dialect == SqlDialect.MYSQL ? " FOR UPDATE" : "";
            try (PreparedStatement statement = c.prepareStatement(
                    "SELECT balance_minor, reserved_minor FROM allium_economy_accounts WHERE account_uuid = ?" + rowLock)) {
                statement.setString(1, r.owner().toString());
                try (ResultSet row = statement.executeQuery()) {
                    // Adoption needs an existing account whose balance equals the legacy minor
                    // amount and whose reserved amount is zero. Legacy 1250 against balance 1250
                    // with reserved 0 is adopted, while reserved 5 or balance 1300 is a conflict.
                    if (!row.next() || row.getLong(1) != r.money().minor() || row.getLong(2) != 0L) return Result.CONFLICT;
                }
            }
            ledger.record(c, source, r.domain().id(), r.key(), r.payloadHash(), Result.ADOPTED.name(), runId);
            return Result.ADOPTED;
        });
    }

    /**
     * The domains this applier handles. Any other domain reaching one() falls to the default
     * branch and is SKIPPED.
     */
    public static List<LegacyDestinationPlan.Domain> domains() {
        return List.of(LegacyDestinationPlan.Domain.HOME, LegacyDestinationPlan.Domain.WARP,
                LegacyDestinationPlan.Domain.LOGOUT, LegacyDestinationPlan.Domain.BALANCE,
                LegacyDestinationPlan.Domain.NOTE, LegacyDestinationPlan.Domain.MAIL,
                LegacyDestinationPlan.Domain.PVP, LegacyDestinationPlan.Domain.NAME);
    }
}
