/*
 * Corrects one imported account once, measured against its committed OPEN grant. openingGrant
 * reads the grant, and replace turns imported minus grant into either a bare receipt (zero
 * difference) or a deposit or withdrawal sent to the engine. The engine calls back into receipt,
 * which writes the ledger receipt only when the key is new and no other import has touched the
 * account. importedBefore is the shared guard: any entry on the account from an operation whose
 * origin starts with "import:" blocks a further correction. Any result that does not commit is
 * classified afterwards from whatever receipt row exists.
 */
package codes.castled.allium.importer;

import codes.castled.allium.economy.EconomyEngine;
import codes.castled.allium.economy.EconomyRequest;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.Money;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Replaces the starting grant an account opened with by an imported balance.
 *
 * The account is moved by the difference between the imported amount and the
 * grant, so the grant is replaced while any change since open is kept. Each
 * correction is recorded in the import ledger beside its receipt, and accounts
 * that an import already touched are not corrected again.
 */
public final class OpeningBalances {

    /** What one imported edge did. */
    public enum Outcome {
        /** The balance correction was committed together with its receipt. */
        APPLIED,
        /** The import equals the grant: the receipt was recorded without moving the balance. */
        ADOPTED,
        /** Same key and same hash as a step that already ran. */
        REPLAYED,
        /**
         * Same key with a different hash, an account already touched by an
         * import, or a correction that could not be committed.
         */
        CONFLICT
    }

    /**
     * Ledger reason for a correction: names the replaced grant and, when
     * non-zero, the change since open that is kept.
     */
    public static String reason(long grantedMinor, long changeSinceMinor) {
        // Example: reason(1000, -250) gives the grant text followed by "; its change since (" plus
        // Money(-250) plus ") is kept". Only a positive change gets an explicit "+" here, and a
        // zero change drops the whole clause.
        return "replaces the starting balance " + new Money(grantedMinor)
                + " the account opened with"
                + (changeSinceMinor == 0L ? "" : "; its change since ("
                + (changeSinceMinor > 0 ? "+" : "") + new Money(changeSinceMinor) + ") is kept");
    }

    /** Prefix shared by every {@link #reason} text. */
    public static final String REPLACES_OPENING = "replaces the starting balance ";

    /** Whether a ledger entry with this reason is an opening-balance correction. */
    public static boolean replacesOpening(@Nullable String reason) {
        // Detection relies on reason() starting with exactly the REPLACES_OPENING literal; if the
        // two drift apart, corrections stop being recognised. A null reason is never a correction.
        return reason != null && reason.startsWith(REPLACES_OPENING);
    }

    private OpeningBalances() { }

    /**
     * Apply one edge's opening correction. Returns null when the account has no
     * committed opening grant to correct against, or an import already touched it.
     *
     * @param importedReceipt runs inside the ledger transaction just before the receipt is recorded
     * @throws SQLException on storage faults
     */
    @Nullable
    public static Outcome replace(
            EconomyEngine engine,
            ImportLedger ledger,
            String source,
            String origin,
            String domain,
            String key,
            String payloadHash,
            UUID accountUuid,
            Money imported,
            String runId,
            @Nullable BeforeReceipt importedReceipt
    ) throws SQLException {
        // The import check inside openingGrant runs in its own earlier transaction, so each branch
        // below repeats it inside the transaction that writes the receipt.
        @Nullable Long granted = openingGrant(ledger, accountUuid);
        if (granted == null) {
            return null;
        }
        // subtractExact throws ArithmeticException on overflow instead of wrapping. Example: grant
        // 1000 and import 1500 give delta 500, a deposit; an import of 200 gives -800, a
        // withdrawal of 800.
        long delta = Math.subtractExact(imported.minor(), granted);
        if (delta == 0L) {
            // The import equals the grant: nothing to move, only record the receipt.
            return ledger.transaction(connection -> {
                // A receipt under the same source, domain and key means this step already ran; the
                // stored hash tells a true replay from a different payload.
                var existing = ledger.hash(connection, source, domain, key);
                if (existing.isPresent()) {
                    return existing.get().equals(payloadHash) ? Outcome.REPLAYED : Outcome.CONFLICT;
                }
                // With a null exclusion, every import-origin entry on the account counts.
                if (importedBefore(connection, accountUuid, null)) {
                    return Outcome.CONFLICT;
                }
                // The hook runs before record, so an SQLException it throws leaves no receipt for
                // this key.
                if (importedReceipt != null) {
                    importedReceipt.run(connection, Outcome.ADOPTED);
                }
                ledger.record(connection, source, domain, key, payloadHash,
                        Outcome.ADOPTED.name(), runId);
                return Outcome.ADOPTED;
            });
        }

        // Deterministic operation id, so replays resolve to the same correction.
        UUID operationId = UUID.nameUUIDFromBytes(
                ("Allium-IMPORT-OPENING:" + source + ":" + accountUuid).getBytes(StandardCharsets.US_ASCII));
        // The sign of delta picks the kind, and the amount sent is its magnitude.
        EconomyRequest.Kind kind = delta > 0 ? EconomyRequest.Kind.DEPOSIT : EconomyRequest.Kind.WITHDRAW;
        // The receipt callback returns false on a replay or an earlier import. The code below
        // sorts out those cases by reading the receipt table rather than trusting the result type.
        EconomyResult.Mutation result = engine.execute(
                engine.request(
                        operationId,
                        origin,
                        "opening:" + accountUuid,
                        kind,
                        origin,
                        accountUuid,
                        null,
                        new Money(Math.abs(delta))
                ),
                connection -> receipt(connection, ledger, source, domain, key, payloadHash,
                        accountUuid, operationId, runId, importedReceipt)
        );
        // Committed means the callback returned true, so the receipt was recorded.
        if (result instanceof EconomyResult.Committed) {
            return Outcome.APPLIED;
        }
        // Only an INSUFFICIENT_FUNDS rejection triggers zeroing. Example: the grant is 1000 and
        // the account has since spent 900, leaving 100. An import of 200 asks for a withdrawal of
        // 800, which fails, so the balance is set to 0 instead.
        if (result instanceof EconomyResult.Rejected rejected
                && "INSUFFICIENT_FUNDS".equals(rejected.reason())) {
            // A withdrawal the account cannot cover: set the balance to zero instead.
            UUID emptyId = UUID.nameUUIDFromBytes(
                    ("Allium-IMPORT-OPENING-EMPTY:" + source + ":" + accountUuid).getBytes(StandardCharsets.US_ASCII));
            // The zeroing uses its own deterministic id, and receipt excludes that id, so only
            // other operations count as earlier imports.
            EconomyResult.Mutation zeroed = engine.execute(
                    engine.request(
                            emptyId,
                            origin,
                            "opening-empty:" + accountUuid,
                            EconomyRequest.Kind.ADMIN_SET,
                            origin,
                            accountUuid,
                            null,
                            new Money(0L)
                    ),
                    connection -> receipt(connection, ledger, source, domain, key, payloadHash,
                            accountUuid, emptyId, runId, importedReceipt)
            );
            if (zeroed instanceof EconomyResult.Committed) {
                return Outcome.APPLIED;
            }
        }
        // Refused for another reason, or the same-key replay won its race:
        // classify from the receipt that actually exists now.
        return ledger.transaction(connection -> {
            var existing = ledger.hash(connection, source, domain, key);
            return existing.isPresent() && existing.get().equals(payloadHash)
                    ? Outcome.REPLAYED : Outcome.CONFLICT;
        });
    }

    /**
     * Returns true only after the receipt has been recorded, and false when the correction should
     * not count.
     */
    private static boolean receipt(
            Connection connection,
            ImportLedger ledger,
            String source,
            String domain,
            String key,
            String payloadHash,
            UUID accountUuid,
            UUID operationId,
            String runId,
            @Nullable BeforeReceipt importedReceipt
    ) throws SQLException {
        // Any existing receipt stops the write, whatever its hash. Whether it was a replay or a
        // conflict is decided later in replace.
        if (ledger.hash(connection, source, domain, key).isPresent()) {
            return false; // replay: the receipt already exists
        }
        // Any other import touching this account makes a second correction unsafe.
        if (importedBefore(connection, accountUuid, operationId)) {
            return false;
        }
        if (importedReceipt != null) {
            importedReceipt.run(connection, Outcome.APPLIED);
        }
        ledger.record(connection, source, domain, key, payloadHash, Outcome.APPLIED.name(), runId);
        return true;
    }

    /**
     * Whether any import operation other than {@code excludingOperation} has
     * an entry on this account.
     */
    static boolean importedBefore(Connection connection, UUID accountUuid,
                                  @Nullable UUID  excludingOperation) throws SQLException {
        // Matches operations whose origin starts with "import:", joined through their entries on
        // this account.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT o.operation_id FROM allium_economy_entries e"
                        + " JOIN allium_economy_operations o ON o.operation_id = e.operation_id"
                        + " WHERE e.account_uuid = ? AND o.origin LIKE 'import:%'")) {
            statement.setString(1, accountUuid.toString());
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    // UUIDs are compared through their string form, the same way account_uuid is
                    // bound.
                    if (excludingOperation == null || !excludingOperation.toString().equals(rows.getString(1))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return the account's committed opening-grant amount, or null when no
     *         committed OPEN exists or an import already touched the account
     */
    @Nullable
    static Long openingGrant(ImportLedger ledger, UUID accountUuid) throws SQLException {
        // The grant and the import check are read in one ledger transaction.
        return ledger.transaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT amount_minor FROM allium_economy_operations"
                            + " WHERE kind = 'OPEN' AND state = 'COMMITTED' AND source_uuid = ?")) {
                statement.setString(1, accountUuid.toString());
                try (var row = statement.executeQuery()) {
                    if (!row.next()) {
                        return null; // no opening grant
                    }
                    // Example: a committed OPEN of 1000 yields 1000, unless some import entry
                    // already exists on the account, in which case the result is null.
                    long amount = row.getLong(1);
                    return importedBefore(connection, accountUuid, null) ? null : amount;
                }
            }
        });
    }

    /** Runs inside the import ledger transaction, just before the receipt is recorded. */
    @FunctionalInterface
    public interface BeforeReceipt {
        /**
         * The outcome passed in is ADOPTED or APPLIED, matching the receipt about to be recorded.
         */
        void run(Connection connection, Outcome outcome) throws SQLException;
    }
}
