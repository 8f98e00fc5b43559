/*
 * Stores per-owner ignore entries in one SQL table where each (owner, ignored) pair of UUIDs, kept
 * as text, is a row. migrate creates the table as version 1 of this component through
 * SchemaMigrator. load reads one owner's entries oldest first. add and remove each write a single
 * row and report whether a row changed, optionally handing the work to a coordinator set after
 * construction.
 */
package codes.castled.allium.messaging;

import codes.castled.allium.economy.EconomyCoordinator;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Table {@code allium_ignores(owner, ignored, created_at, PK(owner, ignored))}.
 */
public final class IgnoreRepository {
    /**
     * Passed to SchemaMigrator as the component key that the migration list below is registered
     * under.
     */
    public static final String COMPONENT = "ignores";
    public static final String TABLE = "allium_ignores";

    /**
     * UUIDs are stored as their 36-character text form. The composite primary key is what makes a
     * repeated pair a no-op for the insert-or-ignore statements below.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS allium_ignores (owner CHAR(36) NOT NULL, ignored CHAR(36) NOT NULL, created_at BIGINT NOT NULL, PRIMARY KEY (owner, ignored))";

    private final ConnectionSource source;
    private final SqlDialect dialect;
    /**
     * Supplies created_at for each insert and is also handed to SchemaMigrator. load orders by the
     * values it produced.
     */
    private final LongSupplier clock;
    /**
     * Volatile so that a coordinator set on one thread is seen by writers on others. While null,
     * writes open their own connection directly.
     */
    private volatile EconomyCoordinator economyCoordinator;

    /** Routes writes through the given economy coordinator. */
    public void coordinateWritesWith(EconomyCoordinator coordinator) {
        this.economyCoordinator = coordinator;
    }

    public IgnoreRepository(ConnectionSource source, SqlDialect dialect, LongSupplier clock) {
        this.source = source;
        this.dialect = dialect;
        this.clock = clock;
    }

    /**
     * A single version-1 migration whose two statement lists both hold CREATE. The return value is
     * whatever SchemaMigrator.migrate reports.
     */
    public int migrate() throws SQLException {
        return new SchemaMigrator(source, dialect, clock).migrate(COMPONENT, List.of(
                Migration.of(1, "ignore lists", List.of(CREATE), List.of(CREATE))));
    }

    public Set<UUID> load(UUID owner) throws SQLException {
        // LinkedHashSet keeps the query order: oldest entry first, with ties broken by the ignored
        // UUID's text.
        Set<UUID> ignored = new LinkedHashSet<>();
        try (Connection connection = source.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT ignored FROM " + TABLE + " WHERE owner = ? ORDER BY created_at, ignored")) {
            statement.setString(1, owner.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // A malformed stored value makes UUID.fromString throw
                    // IllegalArgumentException, which aborts the whole load.
                    ignored.add(UUID.fromString(rows.getString(1)));
                }
            }
        }
        // The set is empty when the owner has no rows.
        return ignored;
    }

    /**
     * Insert-if-absent. Returns true when a row was inserted, false when it
     * was already present.
     */
    public boolean add(UUID owner, UUID ignored) throws SQLException {
        // The volatile field is read once, so the null check and the call use the same coordinator
        // even if it is replaced meanwhile.
        var barrier = economyCoordinator;
        if (barrier == null) return addDirect(owner, ignored);
        return barrier.call(() -> addDirect(owner, ignored));
    }

    private boolean addDirect(UUID owner, UUID ignored) throws SQLException {
        try (Connection connection = source.connection()) {
            // The overload below does the insert. This wrapper only owns and closes the connection
            // it opened.
            return add(connection, owner, ignored);
        }
    }

    /**
     * Insert on a caller-owned connection; the connection is left open.
     */
    public boolean add(Connection connection, UUID owner, UUID ignored) throws SQLException {
        // MySQL gets INSERT IGNORE and every other dialect gets INSERT OR IGNORE. Either way an
        // existing pair affects 0 rows instead of throwing a key violation.
        String insert = dialect == SqlDialect.MYSQL ? "INSERT IGNORE INTO " : "INSERT OR IGNORE INTO ";
        try (PreparedStatement statement = connection.prepareStatement(
                insert + TABLE + " (owner, ignored, created_at) VALUES (?, ?, ?)")) {
            statement.setString(1, owner.toString());
            statement.setString(2, ignored.toString());
            // When the pair already exists the row is ignored, so the original created_at and its
            // place in load order are kept.
            statement.setLong(3, clock.getAsLong());
            // One affected row gives true; an ignored duplicate gives 0 and false.
            return statement.executeUpdate() > 0;
        }
    }

    /** Returns true when a row was deleted. */
    public boolean remove(UUID owner, UUID ignored) throws SQLException {
        // Same single read of the coordinator field as in add.
        var barrier = economyCoordinator;
        if (barrier == null) return removeDirect(owner, ignored);
        return barrier.call(() -> removeDirect(owner, ignored));
    }

    private boolean removeDirect(UUID owner, UUID ignored) throws SQLException {
        try (Connection connection = source.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + TABLE + " WHERE owner = ? AND ignored = ?")) {
            statement.setString(1, owner.toString());
            statement.setString(2, ignored.toString());
            // Deleting a pair that was never stored affects 0 rows and returns false.
            return statement.executeUpdate() > 0;
        }
    }
}
