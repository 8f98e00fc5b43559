/*
 * Records, in two SQL tables, each import run's start and finish and the payload hash, status and
 * run of every applied record, so a later import can compare hashes and skip unchanged records.
 * The run-level calls (startRun, finishRun, ran, hashes) each open and close their own connection.
 * hash and record instead use the caller's connection, so they join its transaction, normally the
 * one handed in by transaction. migrate must have created the tables before any other call, and
 * the clock supplies every stored timestamp.
 */
package codes.castled.allium.importer;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;

/** Ledger of import runs and the records each run applied. */
public final class ImportLedger {
    public static final String COMPONENT = "import";
    public static final String RUNS = "allium_import_runs";
    public static final String RECORDS = "allium_import_records";
    /**
     * run_id is the primary key, so starting the same run twice fails; finished_at and result stay
     * NULL until finishRun updates the row.
     */
    private static final String CREATE_RUNS =
            "CREATE TABLE IF NOT EXISTS allium_import_runs (" +
                    "run_id VARCHAR(64) NOT NULL PRIMARY KEY, source VARCHAR(64) NOT NULL, " +
                    "source_sha256 CHAR(64) NOT NULL, plan_sha256 CHAR(64) NOT NULL, " +
                    "started_at BIGINT NOT NULL, finished_at BIGINT NULL, result VARCHAR(255) NULL)";
    /**
     * The composite primary key keeps one row per source, domain and record key, which is why
     * hashes can key its map by domain and key for a single source.
     */
    private static final String CREATE_RECORDS =
            "CREATE TABLE IF NOT EXISTS allium_import_records (source VARCHAR(64) NOT NULL, " +
                    "domain VARCHAR(32) NOT NULL, record_key VARCHAR(191) NOT NULL, " +
                    "payload_sha256 CHAR(64) NOT NULL, status VARCHAR(16) NOT NULL, " +
                    "run_id VARCHAR(64) NOT NULL, applied_at BIGINT NOT NULL, " +
                    "PRIMARY KEY (source, domain, record_key))";
    /**
     * A single version-1 migration; the second statement list is the same DDL with an InnoDB
     * engine clause appended, and both use IF NOT EXISTS so rerunning them over existing tables
     * does nothing.
     */
    public static final List<Migration> MIGRATIONS = List.of(
            Migration.of(1, "import runs and records",
                    List.of(CREATE_RUNS, CREATE_RECORDS),
                    List.of(
                            CREATE_RUNS + " ENGINE=InnoDB",
                            CREATE_RECORDS + " ENGINE=InnoDB")));

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;

    public ImportLedger(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Delegates to SchemaMigrator under the "import" component name and returns whatever count it
     * reports.
     */
    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, MIGRATIONS);
    }

    /**
     * Builds a map from "domain:record_key" to payload hash for one source, in the order the
     * database returns rows; domain "kit" and key "starter" become the key "kit:starter". A source
     * with no rows yields an empty map.
     */
    public Map<String, String> hashes(String source) throws SQLException {
        Map<String, String> mapped = new LinkedHashMap<>();
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT domain, record_key, payload_sha256 FROM " + RECORDS + " WHERE source = ?")) {
            statement.setString(1, source);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next())
                    mapped.put(rows.getString(1) + ':' + rows.getString(2), rows.getString(3));
            }
        }
        return mapped;
    }

    /**
     * Runs on the caller's connection and leaves it open; empty when no row matches the exact
     * source, domain and key.
     */
    public Optional<String> hash(Connection connection, String source, String domain, String key)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT payload_sha256 FROM " + RECORDS
                + " WHERE source = ? AND domain = ? AND record_key = ?")) {
            statement.setString(1, source); statement.setString(2, domain); statement.setString(3, key);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(rows.getString(1)) : Optional.empty();
            }
        }
    }

    /**
     * A plain insert with no upsert, so a second record for the same source, domain and key
     * violates the primary key and throws; applied_at comes from the clock at call time.
     */
    public void record(Connection connection, String source, String domain, String key, String hash,
                       String status, String runId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + RECORDS
                + " (source, domain, record_key, payload_sha256, status, run_id, applied_at) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, source); statement.setString(2, domain); statement.setString(3, key);
            statement.setString(4, hash); statement.setString(5, status); statement.setString(6, runId);
            statement.setLong(7, clock.getAsLong());
            statement.executeUpdate();
        }
    }

    public void startRun(String runId, String source, String sourceHash, String planHash)
            throws SQLException {
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO " + RUNS
                     + " (run_id, source, source_sha256, plan_sha256, started_at) VALUES (?, ?, ?, ?, ?)")) {
            statement.setString(1, runId);
            statement.setString(2, source);
            statement.setString(3, sourceHash);
            statement.setString(4, planHash);
            statement.setLong(5, clock.getAsLong());
            statement.executeUpdate();
        }
    }

    /**
     * Stamps finished_at and cuts result to its first 255 characters to fit the column; a null
     * result throws NullPointerException, and an unknown runId updates no row without any error.
     */
    public void finishRun(String runId, String result) throws SQLException {
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + RUNS + " SET finished_at = ?, result = ? WHERE run_id = ?")) {
            statement.setLong(1, clock.getAsLong());
            statement.setString(2, result.length() > 255 ? result.substring(0, 255) : result);
            statement.setString(3, runId);
            statement.executeUpdate();
        }
    }

    /** Whether a run with this id has been started. */
    public boolean ran(String runId) throws SQLException {
        try (Connection connection = connections.connection();
             PreparedStatement statement =
                     connection.prepareStatement("SELECT 1 FROM " + RUNS + " WHERE run_id = ?")) {
            statement.setString(1, runId);
            try (ResultSet rows = statement.executeQuery()) { return rows.next(); }
        }
    }

    /**
     * Work may run up to six times, each time on a fresh connection, so it must not have effects
     * outside that connection.
     */
    @FunctionalInterface public interface Work<T> { T run(Connection connection) throws SQLException; }
    /** Retries only lock, deadlock and busy failures; every failure rolls back. */
    public <T> T transaction(Work<T> work) throws SQLException {
        SQLException lastFailure = null;
        // After each retryable failure the thread sleeps a random time from 5 ms up to, but not
        // including, 25 × (attempt + 1) ms: under 25 ms after the first try, under 150 ms after
        // the sixth.
        for (int attempt = 0; attempt < 6; attempt++) {
            try (Connection connection = connections.connection()) {
                boolean previousAutoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                // settled marks that the connection ended in a commit or rollback; auto-commit is
                // restored only then, so a connection whose rollback failed is closed as it is.
                boolean settled = false;
                try {
                    T result = work.run(connection);
                    connection.commit();
                    settled = true;
                    return result;
                } catch (SQLException | RuntimeException failure) {
                    try {
                        connection.rollback();
                        settled = true;
                    } catch (SQLException rollbackFailure) {
                        // If the rollback itself fails, the original failure is rethrown at once
                        // with the rollback error attached, and no retry follows.
                        failure.addSuppressed(rollbackFailure);
                        throw failure;
                    }
                    // Runtime exceptions and non-retryable SQL errors propagate after the
                    // rollback; only retryable ones fall through to the pause and the next
                    // attempt.
                    if (!(failure instanceof SQLException sql) || !retryable(sql)) throw failure;
                    lastFailure = sql;
                } finally {
                    if (settled) connection.setAutoCommit(previousAutoCommit);
                }
            }
            try {
                Thread.sleep(ThreadLocalRandom.current().nextLong(5, 25L * (attempt + 1)));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new SQLException("interrupted waiting for the database", interrupted);
            }
        }
        // Reached only after six retryable failures, so lastFailure is set and the last of them is
        // rethrown.
        throw Objects.requireNonNull(lastFailure);
    }

    /**
     * Walks the cause chain and returns true when any SQLException in it matches the current
     * dialect's retryable codes; non-SQL causes are skipped.
     */
    private boolean retryable(SQLException failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (!(cause instanceof SQLException sql)) continue;
            boolean retryable = switch (dialect) {
                case MYSQL -> "40001".equals(sql.getSQLState())
                        || sql.getErrorCode() == 1213 || sql.getErrorCode() == 1205;
                // Masking with 0xff keeps the low byte of the error code, so extended codes whose
                // low byte is 5 or 6 also count.
                case SQLITE -> (sql.getErrorCode() & 0xff) == 5
                        || (sql.getErrorCode() & 0xff) == 6;
            };
            if (retryable) return true;
        }
        return false;
    }
}
