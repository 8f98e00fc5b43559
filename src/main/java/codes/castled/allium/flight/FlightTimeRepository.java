/*
 * Stores each player's banked flight seconds as one row keyed by UUID string, holding a balance
 * kept between zero and MAX_SECONDS and the clock time of its last write. migrate creates the
 * table through SchemaMigrator and must run before the other calls. add reads and writes inside
 * one transaction, while set performs a single upsert. Both write through a statement chosen by
 * SqlDialect.
 */
package codes.castled.allium.flight;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Banked timed-flight seconds, one durable row per player. */
public final class FlightTimeRepository {
    public static final String COMPONENT = "flight_time";
    /**
     * 10 × 365 × 24 × 60 × 60 = 315,360,000 seconds, ten 365-day years.
     */
    public static final long MAX_SECONDS = 10L * 365L * 24L * 60L * 60L;

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;

    public FlightTimeRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    public int migrate() throws SQLException {
        // The same CREATE TABLE IF NOT EXISTS text is given in both statement lists of the single
        // version-1 migration.
        String table = "CREATE TABLE IF NOT EXISTS allium_flight_time (uuid CHAR(36) NOT NULL PRIMARY KEY, seconds BIGINT NOT NULL, updated_at BIGINT NOT NULL)";
        return new SchemaMigrator(connections, dialect, clock)
                .migrate(FlightTimeRepository.COMPONENT, List.of(
                        Migration.of(1, "banked timed flight", List.of(table), List.of(table))));
    }

    /** One player's banked balance, zero when none is stored. */
    public long seconds(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection()) {
            // A player with no row reads as 0.
            return read(connection, uuid, false);
        }
    }

    /** Adds seconds (negative debits) and returns the clamped result. */
    public long add(UUID uuid, long delta) throws SQLException {
        try (Connection connection = connections.connection()) {
            boolean previous = connection.getAutoCommit();
            // Auto-commit is turned off so the read and the upsert commit or roll back together.
            connection.setAutoCommit(false);
            try {
                // Only the MYSQL dialect reads with FOR UPDATE; other dialects read without a row
                // lock. Example: a balance of 100 with delta -250 gives clamp(-150) = 0.
                long next = clamp(read(connection, uuid, dialect == SqlDialect.MYSQL) + delta);
                write(connection, uuid, next);
                connection.commit();
                return next;
            } catch (SQLException | RuntimeException exception) {
                // The failure is rethrown after rollback, and finally restores the connection's
                // earlier auto-commit setting.
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(previous);
            }
        }
    }

    /** Overwrites a balance, clamped into the valid range. */
    public long set(UUID uuid, long seconds) throws SQLException {
        // Clamped before writing, e.g. -5 stores 0 and 400,000,000 stores 315,360,000.
        long clamped = clamp(seconds);
        try (Connection connection = connections.connection()) {
            write(connection, uuid, clamped);
        }
        return clamped;
    }

    static long clamp(long seconds) {
        // Example: clamp(-5) is 0, clamp(42) is 42, and clamp(400,000,000) is 315,360,000.
        return Math.max(0, Math.min(MAX_SECONDS, seconds));
    }

    private static long read(Connection connection, UUID uuid, boolean lock) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT seconds FROM allium_flight_time WHERE uuid = ?" + (lock ? " FOR UPDATE" : ""))) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                // Zero when no row exists, so reads and the first add treat a new player as empty.
                return result.next() ? result.getLong(1) : 0L;
            }
        }
    }

    private void write(Connection connection, UUID uuid, long seconds) throws SQLException {
        // Both forms insert a new row or overwrite seconds and updated_at on the existing one,
        // using upsert syntax matched to the dialect.
        String sql = dialect == SqlDialect.MYSQL
                ? "INSERT INTO allium_flight_time (uuid, seconds, updated_at) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE seconds = VALUES(seconds), updated_at = VALUES(updated_at)"
                : "INSERT INTO allium_flight_time (uuid, seconds, updated_at) VALUES (?, ?, ?) "
                + "ON CONFLICT(uuid) DO UPDATE SET seconds = excluded.seconds, updated_at = excluded.updated_at";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setLong(2, seconds);
            // updated_at comes from the injected clock at write time.
            statement.setLong(3, clock.getAsLong());
            statement.executeUpdate();
        }
    }
}
