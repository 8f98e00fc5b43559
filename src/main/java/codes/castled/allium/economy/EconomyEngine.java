/*
 * Runs a money ledger on SQL tables (accounts, operations, entries and reservations) on SQLite or
 * MySQL. The constructor migrates the schema, checks the journal and reservation state, and only
 * then sets the engine ready. Every mutation runs inside the shared coordinator. Each one opens
 * its own connection and transaction, then inserts an operation row that blocks repeats by id or
 * by origin and key. It applies balance or reservation changes with version-guarded writes and
 * records one entry per changed account. It then writes the final result snapshot into the
 * operation row and commits through the pluggable Committer.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.SqlDialect;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * One engine holds one connection source and one dialect for its whole life. Only the settings,
 * the timing observer and the ready flag change after construction, and all three are volatile so
 * other threads see the new values.
 */
public final class EconomyEngine {
    private final ConnectionSource connections;
    private final SqlDialect dialect;

    /**
     * Hands this engine's own execute to the reservation helper, so its requests reach the same
     * coordinator and transaction path as every other mutation.
     */
    public EconomyReservations reservations() { return reservations(this::execute); }

    public EconomyReservations reservations(EconomyReservations.Executor executor) {
        return new EconomyReservations(this, connections, executor);
    }

    /**
     * Shared gate for mutations, settings installs and coordinated(). The settings swap in
     * installSettings happens inside it, so the swap and any running transact go through the same
     * gate.
     */
    private final EconomyCoordinator coordinator = new EconomyCoordinator();
    private final PaymentPolicy policy;
    private final Committer committer;
    /**
     * Sees each Committed or Rejected result before the commit. If it throws, effected is still
     * false, so transact rolls back and reports Unavailable instead of Unknown.
     */
    private final Consumer<EconomyResult.Mutation> validator;
    /**
     * Read again at the start of each operation, so a new observer only affects later calls.
     */
    private volatile Consumer<EconomyTiming.Sample> timing;
    /**
     * Set to true only at the very end of the constructor, after migration, the settings check and
     * every recovery check have passed.
     */
    private volatile boolean ready;
    /**
     * Replaced only through installSettings, after every account has been checked against the new
     * bounds. Requests carry the settings from when they were built, and transact compares that
     * copy with this field.
     */
    private volatile EconomySettings settings;

    public void observeTiming(Consumer<EconomyTiming.Sample> timing) { this.timing = timing; }

    public boolean ready() {
        return ready;
    }

    public EconomyEngine(ConnectionSource c, EconomySettings settings, PaymentPolicy policy) throws SQLException {
        // The default committer sends a plain COMMIT on the open connection and ignores the
        // operation id.
        this(c, settings, policy, (i, id) -> { try (Statement s = i.createStatement()) { s.execute("COMMIT"); } });
    }

    public EconomyEngine(ConnectionSource c, EconomySettings settings, PaymentPolicy policy,
            Committer committer) throws SQLException {
        // The default validator accepts every result without checking it.
        this(c, settings, policy, committer, result -> {});
    }

    public EconomyEngine(ConnectionSource c, EconomySettings settings, PaymentPolicy policy,
            Committer committer, Consumer<EconomyResult.Mutation> validator) throws SQLException {
        // Constructors without a dialect argument use SQLite.
        this(c, SqlDialect.SQLITE, settings, policy, committer, validator);
    }

    public EconomyEngine(ConnectionSource c, SqlDialect dialect, EconomySettings settings,
            PaymentPolicy policy) throws SQLException {
        this(c, dialect, settings, policy, (i, id) -> { try (Statement s = i.createStatement()) { s.execute("COMMIT"); } },
                result -> {});
    }

    public EconomyEngine(ConnectionSource c, SqlDialect dialect, EconomySettings settings,
            PaymentPolicy policy, Committer committer,
            Consumer<EconomyResult.Mutation> validator) throws SQLException {
        this.connections = Objects.requireNonNull(c);
        this.settings = Objects.requireNonNull(settings);
        this.dialect = Objects.requireNonNull(dialect);
        this.policy = Objects.requireNonNull(policy);
        this.committer = Objects.requireNonNull(committer);
        this.validator = Objects.requireNonNull(validator);
        // The schema must exist before any recovery query below runs, and each dialect has its own
        // migration.
        if (dialect == SqlDialect.MYSQL) MysqlEconomySchema.migrate(c);
        else EconomySchema.migrate(c);
        // Runs the full account scan of installSettings. A starting settings value that would
        // leave any stored balance or hold out of range makes construction fail.
        installSettings(settings);
        try (var connection = connection(); var statement = connection.createStatement()) {
            // insertOperation writes every journal row as COMMITTED/PENDING, and finish rewrites
            // it in the same transaction. So a committed row that is not OK, lacks a source
            // snapshot, or has a recipient but no recipient snapshot means a committed but
            // unfinished receipt. A REJECTED row still marked OK or PENDING is also inconsistent.
            try (var rows = statement.executeQuery("SELECT COUNT(*) FROM allium_economy_operations "
                    + "WHERE (state='COMMITTED' AND (result_code<>'OK' OR source_balance IS NULL "
                    + "OR (recipient_uuid IS NOT NULL AND recipient_balance IS NULL))) OR "
                    + "(state='REJECTED' AND result_code IN ('OK','PENDING'))")) {
                // The count must be present and exactly zero, or the engine never becomes ready.
                if (!rows.next() || rows.getLong(1) != 0) {
                    throw new SQLException("economy recovery found incomplete journal receipts");
                }
            }
            // SQLite only: foreign_key_check returns one row per violation, so any row in these
            // four tables aborts construction.
            if (dialect == SqlDialect.SQLITE) for (String table : List.of(
                    "allium_economy_accounts", "allium_economy_operations",
                    "allium_economy_entries", "allium_economy_reservations")) {
                try (var foreign = statement.executeQuery("PRAGMA foreign_key_check(" + table + ")")) {
                    if (foreign.next()) throw new SQLException("economy recovery found foreign-key violation");
                }
            }
        }
        // Each account's reserved_minor must equal the sum of its HELD reservations. For example,
        // reserved 150 with holds of 100 and 50 passes, while reserved 180 fails. LIMIT 1 stops at
        // the first mismatch.
        try (var connection = connection(); var statement = connection.createStatement();
                var rows = statement.executeQuery("SELECT a.account_uuid FROM allium_economy_accounts a "
                        + "WHERE a.reserved_minor<>(SELECT COALESCE(SUM(amount_minor),0) "
                        + "FROM allium_economy_reservations r WHERE r.account_uuid=a.account_uuid "
                        + "AND r.state='HELD') LIMIT 1")) {
            if (rows.next()) throw new SQLException("economy held-reservation invariant failed");
        }
        ready = true;
    }

    public void bindRecoveryOwner(String owner) throws SQLException {
        // Does nothing on SQLite. On MySQL the owner must be 1 to 64 characters from the allowed
        // set before it reaches the schema helper.
        if (dialect != SqlDialect.MYSQL) return;
        if (owner == null || !owner.matches("[A-Za-z0-9_.:-]{1,64}"))
            throw new IllegalArgumentException("invalid recovery owner");
        try (var connection = connection()) {
            MysqlEconomySchema.bindRecoveryOwner(connection, owner);
        }
    }

    public EconomySettings settings() { return settings; }

    public SqlDialect dialect() { return dialect; }

    public EconomyRequest request(UUID id, String origin, String key, EconomyRequest.Kind kind,
            String actor, UUID source, UUID recipient, Money amount) {
        // The request keeps a copy of the current settings. transact later rejects it with
        // SETTINGS_CHANGED if the settings were swapped in between, except for capture and
        // release.
        return new EconomyRequest(id, origin, key, kind, actor, source, recipient, amount, settings);
    }

    public EconomyRequest request(UUID id, String origin, String key, EconomyRequest.Kind kind,
            String actor, UUID source, UUID recipient, Money amount, UUID taxAccount, Money taxAmount) {
        return new EconomyRequest(id, origin, key, kind, actor, source, recipient,
                amount, settings, taxAccount, taxAmount);
    }

    /**
     * Every internal caller uses the engine's own source in writable mode.
     */
    private Connection connection() throws SQLException { return connection(connections, false); }

    /**
     * Returns a connection that is still in autocommit, because transact starts its own
     * transaction afterwards. On MySQL no further setup is done and read-only mode is refused. On
     * SQLite it sets a busy timeout of 1000 ms and turns on foreign keys. It switches writable
     * connections to WAL, and requires read-only ones to already be in WAL mode. It then sets
     * synchronous=FULL and reads it back.
     */
    private Connection connection(ConnectionSource source, boolean readOnly) throws SQLException {
        // Connection acquisition time is added to the timing scope only when one exists for the
        // current operation.
        EconomyTiming.Scope scope = EconomyTiming.CURRENT.get(); var started = scope == null ? 0L : System.nanoTime();
        Connection raw;
        try { raw = source.connection(); } finally { if (scope != null) scope.connection += System.nanoTime() - started; }
        var connection = EconomyTiming.wrap(raw);
        try {
            try (var statement = connection.createStatement()) {
                if (!connection.getAutoCommit()) throw new SQLException(
                        "economy requires a clean autocommit connection");
                if (dialect == SqlDialect.MYSQL) {
                    if (readOnly) throw new SQLException("read-only WAL experiment requires SQLite");
                    return connection;
                }
                statement.execute("PRAGMA busy_timeout=1000");
                statement.execute("PRAGMA foreign_keys=ON");
                if (!readOnly) statement.execute("PRAGMA journal_mode=WAL");
                else try (var result = statement.executeQuery("PRAGMA journal_mode")) {
                    if (!result.next() || !result.getString(1).equalsIgnoreCase("wal"))
                        throw new SQLException("read-only experiment requires WAL");
                }
                statement.execute("PRAGMA synchronous=FULL");
                try (var result = statement.executeQuery("PRAGMA synchronous")) {
                    // Reading the value back catches a driver or database that ignored the FULL
                    // setting. The code requires the value 2.
                    if (!result.next() || result.getInt(1) != 2)
                        throw new SQLException("SQLite FULL durability unavailable");
                }
                return connection;
            }
        } catch (SQLException e) {
            // Any failed check closes the wrapped connection before rethrowing, so the caller
            // never receives a connection that is only half set up.
            connection.close();
            throw e;
        }
    }

    public EconomyResult.Balance balance(UUID account) { return balance(account, null); }

    /**
     * Reads never throw: a missing account becomes Missing, and any SQL or runtime failure becomes
     * Unavailable with the message. A non-null source is opened read-only, which works only on
     * SQLite in WAL mode.
     */
    public EconomyResult.Balance balance(UUID account, ConnectionSource source) {
        try (var ignored = EconomyTiming.begin("READ", timing)) {
            try (var connection = source == null ? connection() : connection(source, true)) {
                var found = read(connection, account);
                return found == null ? new EconomyResult.Missing() : found;
            } catch (SQLException | RuntimeException e) { return new EconomyResult.Unavailable(e.getMessage()); }
        }
    }

    /**
     * Consulted only for PAY requests, inside the open write transaction. Returning false rejects
     * the payment as REFUSED.
     */
    @FunctionalInterface public interface PaymentPolicy {
        boolean permits(Connection connection, UUID source, UUID recipient) throws SQLException;
    }

    /**
     * Called last, after finish and the validator. If it throws, the effects may or may not be
     * durable, so transact returns Unknown.
     */
    @FunctionalInterface public interface Committer { void commit(Connection connection, UUID operation) throws SQLException; }

    /**
     * Runs inside the transaction after the mutation's effects, only when nothing was rejected.
     * Returning false undoes those effects.
     */
    @FunctionalInterface public interface WorkflowTransition {
        boolean apply(Connection connection) throws SQLException;
    }

    public record Outcome(boolean committed, String code, UUID source, Money amount) {}

    /**
     * committed is true only when the row is both COMMITTED and OK. Rows are looked up by
     * operation id alone, not by origin and key. A missing id gives an empty Optional.
     */
    public Optional<Outcome> outcome(UUID id) throws SQLException {
        try (var connection = connection(); var statement = connection.prepareStatement(
                "SELECT state,result_code,source_uuid,amount_minor FROM allium_economy_operations WHERE operation_id=?")) {
            statement.setString(1, id.toString());
            try (var rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(new Outcome(rows.getString(1).equals("COMMITTED")
                        && rows.getString(2).equals("OK"), rows.getString(2), UUID.fromString(rows.getString(3)),
                        new Money(rows.getLong(4)))) : Optional.empty();
            }
        }
    }

    public EconomyCoordinator coordinator() { return coordinator; }

    public <T> T coordinated(Callable<T> action) throws SQLException { return coordinator.call(action); }

    public EconomyResult.Mutation execute(EconomyRequest request) {
        // Reservation kinds always need a workflow transition, so this overload rejects them
        // without opening a connection.
        if (request.reservation()) return new EconomyResult.Rejected(request.id(), "WORKFLOW_REQUIRED");
        return execute(request, null);
    }

    public EconomyResult.Mutation execute(EconomyRequest request, WorkflowTransition workflow) {
        if (request.reservation() && workflow == null)
            return new EconomyResult.Rejected(request.id(), "WORKFLOW_REQUIRED");
        // sample.coordinator measures the wait until the coordinator starts the action, including
        // when the coordinator itself fails. transact catches its own exceptions, so only a
        // coordinator SQLException reaches this catch.
        try (var sample = EconomyTiming.begin(request.kind().name(), timing)) {
            var coordinatorStarted = sample == null ? 0L : System.nanoTime();
            try { return coordinator.call(() -> {
                if (sample != null) sample.coordinator = System.nanoTime() - coordinatorStarted;
                return transact(request, workflow);
            }); }
            catch (SQLException e) {
                if (sample != null) sample.coordinator = System.nanoTime() - coordinatorStarted;
                return new EconomyResult.Unavailable(e.getMessage());
            }
        }
    }

    public void installSettings(EconomySettings newSettings) throws SQLException {
        // A balance must stay within [minimum, maximum]. Holds must fit in balance minus minimum,
        // floored at zero. For example, minimum -100, balance 50 and reserved 200 give max(0, 150)
        // = 150 < 200, so the settings are refused. The field is swapped only after every row
        // passes.
        coordinator.call(() -> { try (var connection = connection();
                var statement = connection.createStatement();
                var rows = statement.executeQuery("SELECT balance_minor,reserved_minor FROM allium_economy_accounts")) {
            while (rows.next()) { long balance = rows.getLong(1), reserved = rows.getLong(2);
                if (balance < newSettings.minimum().minor() || balance > newSettings.maximum().minor()
                        || reserved > Math.max(0L, Math.subtractExact(balance, newSettings.minimum().minor())))
                    throw new SQLException("settings would strand an account or reservation"); }
        } settings = newSettings; return null; });
    }

    private EconomyResult.Mutation transact(EconomyRequest request, WorkflowTransition workflow) {
        // inTransaction says whether a rollback is still owed. effected turns true once the result
        // is built and validated, so any later failure, which can only come from the commit, is
        // reported as Unknown rather than Unavailable.
        boolean inTransaction = false; boolean effected = false; Connection connection = null;
        try {
            connection = connection();
            // MySQL gets durable commits checked, autocommit turned off and a writer lock taken.
            // SQLite uses BEGIN IMMEDIATE, which takes the write lock before any read in this
            // transaction.
            if (dialect == SqlDialect.MYSQL) {
                MysqlEconomySchema.requireDurableCommits(connection);
                connection.setAutoCommit(false); inTransaction = true;
                MysqlEconomySchema.lockWriter(connection);
            } else {
                try (var statement = connection.createStatement()) { statement.execute("BEGIN IMMEDIATE"); }
                inTransaction = true;
            }
            // The payload and its SHA-256 hash are stored with the operation. A replay must match
            // both byte for byte, or it is treated as a conflicting reuse of the id or key.
            byte[] payload = request.payload(); var hash = MessageDigest.getInstance("SHA-256").digest(payload);
            // The operation row is inserted first, so its unique keys on operation_id and on
            // origin plus request_key decide whether this request has been seen before any money
            // moves.
            try { insertOperation(connection, request, payload, hash); }
            catch (SQLException e) {
                var message = String.valueOf(e.getMessage());
                // A SQLite duplicate is recognised only when one of these error codes comes with a
                // message naming one of the two unique keys. On MySQL, code 1062 alone is enough.
                // Any other failure is rethrown, which leads to rollback and Unavailable.
                boolean duplicate = (e.getErrorCode() == 19 || e.getErrorCode() == 1555 || e.getErrorCode() == 2067)
                        && (message.contains("allium_economy_operations.operation_id")
                        || message.contains("allium_economy_operations.origin, allium_economy_operations.request_key"));
                if (!duplicate && !(dialect == SqlDialect.MYSQL && e.getErrorCode() == 1062)) throw e;
                // A stored result is returned after rolling back, so the new request changes
                // nothing. A null replay means no matching row was found, and the original error
                // is rethrown.
                var replayed = replay(connection, request, payload, hash);
                if (replayed != null) { rollback(connection); inTransaction = false; return replayed; }
                throw e;
            }
            // The savepoint comes after the operation row, so rolling back to it on rejection
            // undoes account and reservation writes while keeping the journal row that finish then
            // marks REJECTED.
            var savepoint = new SqlSavepoint(connection);
            String rejected = null;
            EconomyResult.Found source = null, recipient = null;
            // Capture and release only finish an existing hold, so they proceed even when the
            // settings changed after the request was built. Every other kind is refused with
            // SETTINGS_CHANGED.
            if (!request.settings().equals(settings) && request.kind() != EconomyRequest.Kind.CAPTURE
                    && request.kind() != EconomyRequest.Kind.RELEASE) rejected = "SETTINGS_CHANGED";
            else if (request.kind() == EconomyRequest.Kind.OPEN
                    || request.kind() == EconomyRequest.Kind.OPEN_SYSTEM
                    || request.kind() == EconomyRequest.Kind.OPEN_IMPORTED)
            {
                // For OPEN and OPEN_SYSTEM an existing account is left as it is and the request
                // still commits. OPEN_IMPORTED needs the account to be absent and the amount
                // within [minimum, maximum].
                source = read(connection, request.source());
                boolean imported = request.kind() == EconomyRequest.Kind.OPEN_IMPORTED;
                if (imported && source != null) rejected = "ACCOUNT_EXISTS";
                else if (imported && request.amount().compareTo(settings.minimum()) < 0) rejected = "INSUFFICIENT_FUNDS";
                else if (imported && request.amount().compareTo(settings.maximum()) > 0) rejected = "CAP";
                else if (source == null) {
                    long now = System.currentTimeMillis();
                    // The new row stores the request amount as its balance, with reserved 0 and
                    // version 0. Its entry records before values of 0/0 and the whole amount as
                    // the delta.
                    try (var statement = connection.prepareStatement("INSERT INTO allium_economy_accounts VALUES(?,?,0,0,?,?)")) {
                        statement.setString(1, request.source().toString());
                        statement.setLong(2, request.amount().minor());
                        statement.setLong(3, now); statement.setLong(4, now); requireOne(statement.executeUpdate());
                    }
                    source = new EconomyResult.Found(request.amount(), new Money(0), 0);
                    entry(connection, request.id(), request.source(), 0, 0, source, request.amount().minor());
                }
            } else if (request.reservation()) {
                source = read(connection, request.source());
                if (source == null) rejected = "MISSING_ACCOUNT";
                else {
                    // reservation returns a rejection code or null. After success the source is
                    // read again, so the result carries the written balance, hold total and
                    // version.
                    rejected = reservation(connection, request, source);
                    if (rejected == null) source = read(connection, request.source());
                }
            } else {
                // The source, recipient and tax account are read in a fixed order by UUID string.
                // If two of these ids are equal, the map keeps one entry and both variables share
                // that snapshot.
                ArrayList<UUID> plan = new ArrayList<>(); plan.add(request.source());
                if (request.recipient() != null) plan.add(request.recipient());
                if (request.taxAccount() != null) plan.add(request.taxAccount());
                plan.sort(Comparator.comparing(UUID::toString)); Map<UUID, EconomyResult.Found> found = new HashMap<>();
                for (UUID account : plan) found.put(account, read(connection, account));
                source = found.get(request.source()); recipient = request.recipient() == null ? null : found.get(request.recipient());
                EconomyResult.Found tax = request.taxAccount() == null ? null : found.get(request.taxAccount());
                if (source == null || (request.recipient() != null && recipient == null)
                        || (request.taxAccount() != null && tax == null)) rejected = "MISSING_ACCOUNT";
                else if (request.kind() == EconomyRequest.Kind.PAY
                        && (request.amount().minor() < settings.minimumPay().minor()
                        || !policy.permits(connection, request.source(), request.recipient()))) rejected = "REFUSED";
                else {
                    // The recipient gets the net and the tax account gets the tax. For example,
                    // amount 100 with tax 15 moves source -100, recipient +85 and tax +15. Exact
                    // arithmetic throws on overflow, which ends as Unavailable after rollback.
                    long amount = request.amount().minor(), taxMinor = request.taxAmount().minor();
                    long net = Math.subtractExact(amount, taxMinor);
                    long newSource = source.book().minor(), newRecipient = recipient == null ? 0 : recipient.book().minor();
                    long newTax = tax == null ? 0 : tax.book().minor();
                    // ADMIN_SET writes an absolute balance rather than a delta. Any kind not
                    // listed throws and so ends as Unavailable.
                    switch (request.kind()) {
                        case PAY, TRANSFER, WITHDRAW -> newSource = Math.subtractExact(newSource, amount);
                        case DEPOSIT -> newSource = Math.addExact(newSource, amount);
                        case ADMIN_SET -> newSource = amount;
                        default -> throw new IllegalStateException("unhandled mutation");
                    }
                    if (request.kind() == EconomyRequest.Kind.PAY || request.kind() == EconomyRequest.Kind.TRANSFER) newRecipient = Math.addExact(newRecipient, net);
                    if (taxMinor > 0) newTax = Math.addExact(newTax, taxMinor);
                    // Outgoing kinds can never go below zero, even when the minimum is negative.
                    // Held amounts are added to the floor. For example, minimum -500 and reserved
                    // 40 need at least 40 after a PAY, but only -460 after an ADMIN_SET.
                    long floor = request.kind() == EconomyRequest.Kind.PAY || request.kind() == EconomyRequest.Kind.TRANSFER
                            || request.kind() == EconomyRequest.Kind.WITHDRAW
                            ? Math.max(0, settings.minimum().minor()) : settings.minimum().minor();
                    if (newSource < floor + source.reserved().minor()) rejected = "INSUFFICIENT_FUNDS";
                    else if (newSource > settings.maximum().minor() || (recipient != null
                            && newRecipient > settings.maximum().minor()) || (tax != null
                            && newTax > settings.maximum().minor())) rejected = "CAP";
                    else {
                        // update skips the write when the balance is unchanged. Entries are
                        // written only for a changed source balance, a positive net to the
                        // recipient, or a positive tax.
                        var before = source; source = update(connection, request.source(), before, newSource);
                        if (newSource != before.book().minor()) entry(connection, request.id(), request.source(), before.book().minor(),
                                before.reserved().minor(), source, Math.subtractExact(newSource, before.book().minor()));
                        if (recipient != null && net > 0) {
                            var recipientBefore = recipient; recipient = update(connection, request.recipient(), recipientBefore, newRecipient);
                            entry(connection, request.id(), request.recipient(), recipientBefore.book().minor(), recipientBefore.reserved().minor(), recipient, net);
                        }
                        if (tax != null && taxMinor > 0) {
                            var taxBefore = tax; var updated = update(connection, request.taxAccount(), taxBefore, newTax);
                            entry(connection, request.id(), request.taxAccount(), taxBefore.book().minor(), taxBefore.reserved().minor(), updated, taxMinor);
                        }
                    }
                }
            }
            // The workflow runs only when nothing was rejected, so it sees the mutation's effects
            // inside the same transaction.
            if (rejected == null && workflow != null && !workflow.apply(connection)) {
                // A refused capture or release fails outright instead of being recorded as a rejection.
                if (request.kind() == EconomyRequest.Kind.CAPTURE || request.kind() == EconomyRequest.Kind.RELEASE)
                    throw new SQLException("terminal workflow evidence is not available");
                rejected = "WORKFLOW_REFUSED";
            }
            // On success, the source account's hold total must still match its HELD reservations,
            // or the whole transaction fails.
            if (rejected == null) verifyHeld(connection, request.source());
            // Rolling back to the savepoint undoes this request's effects. The snapshots are then
            // read again so the stored result shows the balances after the undo.
            if (rejected != null) { savepoint.rollback(); source = read(connection, request.source());
                recipient = request.recipient() == null ? null : read(connection, request.recipient()); }
            // finish fills in the final state and snapshots that the constructor's recovery check
            // later expects on every committed row.
            savepoint.release(); finish(connection, request.id(), rejected, source, recipient);
            var mutationResult = rejected == null ? new EconomyResult.Committed(request.id(), source, recipient, false)
                    : new EconomyResult.Rejected(request.id(), rejected, source, recipient);
            validator.accept(mutationResult); effected = true;
            EconomyTiming.Scope scope = EconomyTiming.CURRENT.get();
            var started = scope == null ? 0L : System.nanoTime();
            // The committing flag and the commit time let the timing scope tell commit cost apart
            // from the rest of the work.
            if (scope != null) scope.committing = true;
            try { committer.commit(connection, request.id()); } finally {
                if (scope != null) {
                    scope.commit += System.nanoTime() - started;
                    scope.committing = false;
                }
            }
            // The transaction counts as closed only after the committer returns normally.
            inTransaction = false; return mutationResult;
        } catch (Exception e) {
            // A rollback is tried whenever the transaction is still open, including after a failed
            // commit. Only the reported outcome differs between the two cases.
            if (inTransaction && connection != null) rollback(connection);
            return effected ? new EconomyResult.Unknown(request.id(), e.getMessage())
                    : new EconomyResult.Unavailable(e.getMessage());
        } finally {
            // The connection is always closed, and a failure to close never hides the result.
            if (connection != null) try { connection.close(); } catch (SQLException ignored) {}
        }
    }

    /**
     * RESERVE creates a HELD row, and SPEND creates a row that is already CAPTURED and takes the
     * money at once. CAPTURE and RELEASE finish an existing HELD row. It returns a rejection code,
     * or null after every write has been made.
     */
    private String reservation(Connection connection, EconomyRequest request, EconomyResult.Found before)
            throws SQLException {
        var identity = EconomyReservations.identity(request);
        // Checks the starting invariant, so a hold total that has drifted makes the whole request
        // fail instead of being built on.
        verifyHeld(connection, request.source());
        var existing = EconomyReservations.find(connection, identity.kind(), identity.id());
        long book = before.book().minor(), reserved = before.reserved().minor();
        long amount = request.amount().minor(), taxMinor = request.taxAmount().minor();
        EconomyResult.Found taxBefore = null; long taxBook = 0;
        boolean reserve = request.kind() == EconomyRequest.Kind.RESERVE
                || request.kind() == EconomyRequest.Kind.SPEND;
        if (reserve) {
            if (existing.isPresent()) return "WORKFLOW_EXISTS";
            // The free balance after the hold must stay at or above max(0, minimum). For example,
            // book 500, reserved 100 and amount 350 leave 50 and pass, while 450 would leave -50
            // and be rejected.
            if (Math.subtractExact(Math.subtractExact(book, reserved), amount)
                    < Math.max(0, settings.minimum().minor())) return "INSUFFICIENT_FUNDS";
            if (request.kind() == EconomyRequest.Kind.RESERVE) reserved = Math.addExact(reserved, amount);
            else book = Math.subtractExact(book, amount);
        } else {
            if (existing.isEmpty()) return "MISSING_RESERVATION";
            // The hold must belong to the same account and have exactly the same amount, or the
            // request is a WORKFLOW_CONFLICT. A hold that is no longer HELD gives
            // WORKFLOW_TERMINAL.
            var held = existing.get(); if (!held.account().equals(request.source()) || held.amount().minor() != amount)
                return "WORKFLOW_CONFLICT"; if (!held.state().equals("HELD")) return "WORKFLOW_TERMINAL";
            // A capture with tax needs an existing tax account that stays under the maximum after
            // the credit. The credit itself is written last, after the source changes.
            if (request.kind() == EconomyRequest.Kind.CAPTURE && taxMinor > 0) {
                taxBefore = read(connection, request.taxAccount()); if (taxBefore == null) return "MISSING_ACCOUNT";
                taxBook = Math.addExact(taxBefore.book().minor(), taxMinor);
                if (taxBook > settings.maximum().minor()) return "CAP";
            }
            // Both capture and release remove the hold. Only capture also lowers the book balance.
            reserved = Math.subtractExact(reserved, amount);
            if (request.kind() == EconomyRequest.Kind.CAPTURE) book = Math.subtractExact(book, amount);
        }
        String state = request.kind() == EconomyRequest.Kind.RESERVE ? "HELD"
                : request.kind() == EconomyRequest.Kind.RELEASE ? "RELEASED" : "CAPTURED";
        long now = System.currentTimeMillis();
        // New rows start at version 0. A HELD row has no final operation id and no finish time,
        // while a SPEND row gets both straight away.
        if (reserve) try (var statement = connection.prepareStatement(
                "INSERT INTO allium_economy_reservations VALUES(?,?,?,?,?,?,0,?,?,?,?)")) {
            statement.setString(1, identity.kind().name()); statement.setString(2, identity.id().toString());
            statement.setString(3, request.source().toString()); statement.setLong(4, amount);
            statement.setString(5, request.actor().substring("WORKFLOW:".length()));
            statement.setString(6, state); statement.setString(7, request.id().toString());
            statement.setString(8, state.equals("HELD") ? null : request.id().toString());
            statement.setLong(9, now); if (state.equals("HELD")) statement.setNull(10, Types.BIGINT);
            else statement.setLong(10, now); requireOne(statement.executeUpdate());
        } else try (var statement = connection.prepareStatement(
                "UPDATE allium_economy_reservations SET state=?,version=version+1,final_operation_id=?,finished_at=? "
                        + "WHERE workflow_kind=? AND workflow_id=? AND state='HELD' AND version=?")) {
            statement.setString(1, state); statement.setString(2, request.id().toString());
            statement.setLong(3, now); statement.setString(4, identity.kind().name());
            statement.setString(5, identity.id().toString()); statement.setLong(6,
                    existing.orElseThrow().version()); requireOne(statement.executeUpdate());
        }
        // The account write is guarded by the book, reserved and version values read earlier. The
        // version is bumped even when only the hold total changes.
        try (var statement = connection.prepareStatement("UPDATE allium_economy_accounts SET balance_minor=?,"
                + "reserved_minor=?,version=version+1,updated_at=? WHERE account_uuid=? AND balance_minor=? "
                + "AND reserved_minor=? AND version=?")) {
            statement.setLong(1, book); statement.setLong(2, reserved); statement.setLong(3, now);
            statement.setString(4, request.source().toString()); statement.setLong(5, before.book().minor());
            statement.setLong(6, before.reserved().minor()); statement.setLong(7, before.version());
            requireOne(statement.executeUpdate());
        }
        var after = new EconomyResult.Found(new Money(book), new Money(reserved), Math.addExact(before.version(), 1L));
        // The book delta is zero for RESERVE and RELEASE. The reserved delta is worked out inside
        // entry.
        entry(connection, request.id(), request.source(), before.book().minor(), before.reserved().minor(),
                after, Math.subtractExact(book, before.book().minor()));
        if (taxBefore != null && taxMinor > 0) {
            var updated = update(connection, request.taxAccount(), taxBefore, taxBook);
            entry(connection, request.id(), request.taxAccount(), taxBefore.book().minor(),
                    taxBefore.reserved().minor(), updated, taxMinor);
        }
        return null;
    }

    /**
     * Compares the account's reserved_minor with the sum of its HELD reservations. When the
     * account row is missing there is nothing to compare, and the check passes.
     */
    private static void verifyHeld(Connection connection, UUID account) throws SQLException {
        try (var statement = connection.prepareStatement("SELECT reserved_minor,"
                + "(SELECT COALESCE(SUM(amount_minor),0) FROM allium_economy_reservations "
                + "WHERE account_uuid=? AND state='HELD') FROM allium_economy_accounts WHERE account_uuid=?")) {
            statement.setString(1, account.toString()); statement.setString(2, account.toString());
            try (var rows = statement.executeQuery()) {
                if (rows.next() && rows.getLong(1) != rows.getLong(2))
                    throw new SQLException("economy held-reservation invariant failed");
            }
        }
    }

    /**
     * Used on paths that are already failing or replaying, so any error from the rollback is
     * dropped.
     */
    private static void rollback(Connection connection) {
        try (var statement = connection.createStatement()) { statement.execute("ROLLBACK"); }
        catch (SQLException ignored) {}
    }

    /**
     * Every conditional write must hit exactly one row. Zero means a guard did not match the
     * expected state, and the whole transaction is aborted.
     */
    private static void requireOne(int changed) throws SQLException {
        if (changed != 1) throw new SQLException("economy conditional write affected " + changed + " rows");
    }

    /**
     * Returns null for an unknown account, and the callers turn that into MISSING_ACCOUNT or into
     * a new account.
     */
    private static EconomyResult.Found read(Connection connection, UUID account) throws SQLException {
        try (var statement = connection.prepareStatement(
                "SELECT balance_minor,reserved_minor,version FROM allium_economy_accounts WHERE account_uuid=?")) {
            statement.setString(1, account.toString());
            try (var rows = statement.executeQuery()) {
                return rows.next() ? new EconomyResult.Found(new Money(rows.getLong(1)),
                        new Money(rows.getLong(2)), rows.getLong(3)) : null;
            }
        }
    }

    private static EconomyResult.Found update(Connection connection, UUID account,
            EconomyResult.Found before, long newBalance) throws SQLException {
        // An unchanged balance returns the old snapshot, with no write and no version bump.
        if (newBalance == before.book().minor()) return before;
        try (var statement = connection.prepareStatement("UPDATE allium_economy_accounts SET "
                + "balance_minor=?,version=version+1,updated_at=? WHERE account_uuid=? "
                + "AND version=? AND balance_minor=? AND reserved_minor=?")) {
            statement.setLong(1, newBalance); statement.setLong(2, System.currentTimeMillis());
            statement.setString(3, account.toString()); statement.setLong(4, before.version());
            statement.setLong(5, before.book().minor()); statement.setLong(6, before.reserved().minor());
            requireOne(statement.executeUpdate());
        }
        // The hold total is carried over unchanged, and the version goes up by one to match the
        // row just written.
        return new EconomyResult.Found(new Money(newBalance), before.reserved(), before.version() + 1);
    }

    private static void entry(Connection connection, UUID operation, UUID account, long beforeBook,
            long beforeReserved, EconomyResult.Found after, long delta) throws SQLException {
        // Columns are the operation, the account, the book delta, the reserved delta, the book and
        // reserved before and after, and the new version. The caller gives the book delta, while
        // the reserved delta is taken from after minus before.
        try (var statement = connection.prepareStatement(
                "INSERT INTO allium_economy_entries VALUES(?,?,?,?,?,?,?,?,?)")) {
            statement.setString(1, operation.toString()); statement.setString(2, account.toString());
            statement.setLong(3, delta); statement.setLong(4,
                    Math.subtractExact(after.reserved().minor(), beforeReserved));
            statement.setLong(5, beforeBook); statement.setLong(6, after.book().minor());
            statement.setLong(7, beforeReserved); statement.setLong(8, after.reserved().minor());
            statement.setLong(9, after.version()); requireOne(statement.executeUpdate());
        }
    }

    private static void insertOperation(Connection connection, EconomyRequest request,
            byte[] payload, byte[] hash) throws SQLException {
        // The row always starts as COMMITTED/PENDING, with both timestamps set to now. It becomes
        // a valid receipt only when finish rewrites it before the commit.
        try (var statement = connection.prepareStatement("INSERT INTO allium_economy_operations "
                + "(operation_id,origin,request_key,kind,actor,source_uuid,recipient_uuid,amount_minor,"
                + "payload,payload_hash,state,result_code,created_at,finished_at) "
                + "VALUES(?,?,?,?,?,?,?,?,?,?,'COMMITTED','PENDING',?,?)")) {
            statement.setString(1, request.id().toString()); statement.setString(2, request.origin());
            statement.setString(3, request.key()); statement.setString(4, request.kind().name());
            statement.setString(5, request.actor()); statement.setString(6, request.source().toString());
            statement.setString(7, request.recipient() == null ? null : request.recipient().toString());
            statement.setLong(8, request.amount().minor()); statement.setBytes(9, payload);
            statement.setBytes(10, hash); statement.setLong(11, System.currentTimeMillis());
            statement.setLong(12, System.currentTimeMillis()); requireOne(statement.executeUpdate());
        }
    }

    private static void finish(Connection connection, UUID operation, String rejected,
            EconomyResult.Found source, EconomyResult.Found recipient) throws SQLException {
        try (var statement = connection.prepareStatement("UPDATE allium_economy_operations SET "
                + "state=?,result_code=?,source_balance=?,source_reserved=?,source_version=?,"
                + "recipient_balance=?,recipient_reserved=?,recipient_version=?,finished_at=? "
                + "WHERE operation_id=?")) {
            // A null rejection code means success, stored as COMMITTED/OK. Otherwise the row
            // becomes REJECTED and stores the code.
            statement.setString(1, rejected == null ? "COMMITTED" : "REJECTED");
            statement.setString(2, rejected == null ? "OK" : rejected);
            bindFound(statement, 3, source); bindFound(statement, 6, recipient);
            statement.setLong(9, System.currentTimeMillis()); statement.setString(10, operation.toString());
            requireOne(statement.executeUpdate());
        }
    }

    private static void bindFound(PreparedStatement statement, int first, EconomyResult.Found found)
            throws SQLException {
        // A missing snapshot binds three NULLs. For the recipient slot that happens whenever the
        // request has no recipient.
        if (found == null) for (int i = 0; i < 3; i++) statement.setNull(first + i, Types.BIGINT);
        else { statement.setLong(first, found.book().minor());
            statement.setLong(first + 1, found.reserved().minor()); statement.setLong(first + 2, found.version()); }
    }

    private static EconomyResult.Found resultFound(ResultSet rows, int first) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what tells a stored zero balance apart
        // from no snapshot.
        long book = rows.getLong(first);
        return rows.wasNull() ? null : new EconomyResult.Found(new Money(book),
                new Money(rows.getLong(first + 1)), rows.getLong(first + 2));
    }

    private static EconomyResult.Mutation replay(Connection connection, EconomyRequest request,
            byte[] payload, byte[] hash) throws SQLException {
        // Matches by id or by origin and key, so one request can hit two different stored rows.
        // That case, like a payload or hash mismatch, is reported as IDEMPOTENCY_CONFLICT.
        try (var statement = connection.prepareStatement("SELECT operation_id,payload,payload_hash,"
                + "state,result_code,source_balance,source_reserved,source_version,recipient_balance,"
                + "recipient_reserved,recipient_version FROM allium_economy_operations WHERE operation_id=? "
                + "OR (origin=? AND request_key=?)")) {
            statement.setString(1, request.id().toString()); statement.setString(2, request.origin());
            statement.setString(3, request.key());
            try (var rows = statement.executeQuery()) {
                if (!rows.next()) return null; var id = UUID.fromString(rows.getString(1));
                if (!Arrays.equals(payload, rows.getBytes(2)) || !Arrays.equals(hash, rows.getBytes(3)))
                    return new EconomyResult.Rejected(request.id(), "IDEMPOTENCY_CONFLICT");
                // The replayed result carries the stored operation's id and snapshots, not the new
                // request's id. Committed results are marked as replays.
                var mutation = rows.getString(4).equals("REJECTED")
                        ? new EconomyResult.Rejected(id, rows.getString(5), resultFound(rows, 6), resultFound(rows, 9))
                        : new EconomyResult.Committed(id, resultFound(rows, 6), resultFound(rows, 9), true);
                if (rows.next()) return new EconomyResult.Rejected(request.id(), "IDEMPOTENCY_CONFLICT");
                return mutation;
            }
        }
    }

    /**
     * Uses one fixed savepoint name, "effect", created as soon as the record is built. A failure
     * there is wrapped as IllegalStateException, which transact's catch turns into Unavailable.
     */
    private record SqlSavepoint(Connection connection) {
        SqlSavepoint { try (var statement = connection.createStatement()) { statement.execute("SAVEPOINT effect"); }
        catch (SQLException e) { throw new IllegalStateException(e); } }
        void rollback() throws SQLException { try (var statement = connection.createStatement()) { statement.execute("ROLLBACK TO SAVEPOINT effect"); } }
        void release() throws SQLException { try (var statement = connection.createStatement()) { statement.execute("RELEASE SAVEPOINT effect"); } }
    }
}
