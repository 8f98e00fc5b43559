/*
 * Reads and writes one row per player UUID in the allium_preferences table, where each nullable
 * column is a stored override and a NULL column means no override. The schema is built by four
 * numbered migrations run through SchemaMigrator under the "preferences" component. A write first
 * tries an UPDATE and falls back to an INSERT when no row matched, then reads the row back so
 * callers get the new version. The version column starts at 1 on insert and goes up by one on each
 * update. Self-committing writes can be routed through an EconomyCoordinator that is set after
 * construction.
 */
package codes.castled.allium.preference;

import codes.castled.allium.economy.EconomyCoordinator;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Data access for the allium_preferences table.
 */
public final class PreferenceRepository {

    public static final String COMPONENT = "preferences";
    public static final String TABLE = "allium_preferences";

    private static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
            + "accept_messages BOOLEAN NULL, "
            + "accept_payments BOOLEAN NULL, "
            + "accept_teleport_requests BOOLEAN NULL, "
            + "message_sound_volume DOUBLE NULL, "
            + "message_sound_restore DOUBLE NULL, "
            + "version BIGINT NOT NULL, "
            + "updated_at BIGINT NOT NULL)";

    /**
     * The SELECT in load reads social_spy, pay_confirm, tp_auto and pvp_enabled, so it depends on
     * migrations 2 to 4 having run. Each migration passes the same statements in both lists.
     */
    public static final List<Migration> MIGRATIONS = List.of(
            Migration.of(1, "create " + TABLE, List.of(CREATE), List.of(CREATE)),
            Migration.of(2, "add social spy preference", java.util.List.of(
                    "ALTER TABLE " + TABLE + " ADD COLUMN social_spy BOOLEAN NULL"
            ), java.util.List.of(
                    "ALTER TABLE " + TABLE + " ADD COLUMN social_spy BOOLEAN NULL"
            )),
            Migration.of(3, "add pay confirm and tp auto preferences", java.util.List.of(
                    "ALTER TABLE " + TABLE + " ADD COLUMN pay_confirm BOOLEAN NULL",
                    "ALTER TABLE " + TABLE + " ADD COLUMN tp_auto BOOLEAN NULL"
            ), java.util.List.of(
                    "ALTER TABLE " + TABLE + " ADD COLUMN pay_confirm BOOLEAN NULL",
                    "ALTER TABLE " + TABLE + " ADD COLUMN tp_auto BOOLEAN NULL"
            )),
            Migration.of(4, "add pvp enabled preference", java.util.List.of(
                    "ALTER TABLE " + TABLE + " ADD COLUMN pvp_enabled BOOLEAN NULL"
            ), java.util.List.of(
                    "ALTER TABLE " + TABLE + " ADD COLUMN pvp_enabled BOOLEAN NULL"
            )));

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;

    /**
     * Stays null until coordinateWritesWith is called. It is volatile so a coordinator set on one
     * thread is seen by writers on other threads.
     */
    private volatile codes.castled.allium.economy.EconomyCoordinator economyCoordinator;

    /** Routes self-committing writes through the given coordinator. */
    public void coordinateWritesWith(codes.castled.allium.economy.EconomyCoordinator coordinator) {
        this.economyCoordinator = coordinator;
    }

    public PreferenceRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    public SqlDialect dialect() {
        return dialect;
    }

    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, MIGRATIONS);
    }

    /** Loads a player's stored overrides; empty when they have never saved a preference. */
    public Optional<StoredPreferences> load(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection()) {
            return load(connection, uuid);
        }
    }

    /**
     * Only SELECTs on the given connection and never commits, so inside a caller's transaction it
     * sees that transaction's uncommitted writes. Columns 1 to 9 are nullable and go through bool
     * or dbl so that SQL NULL stays null instead of becoming false or 0.0.
     */
    private static Optional<StoredPreferences> load(Connection connection, UUID uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT accept_messages, accept_payments, accept_teleport_requests, "
                        + "message_sound_volume, message_sound_restore, social_spy, pay_confirm, tp_auto, pvp_enabled, version "
                        + "FROM " + TABLE + " WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    return Optional.empty();
                }
                return Optional.of(new StoredPreferences(
                        uuid,
                        bool(rows, 1),
                        bool(rows, 2),
                        bool(rows, 3),
                        dbl(rows, 4),
                        dbl(rows, 5),
                        bool(rows, 6),
                        bool(rows, 7),
                        bool(rows, 8),
                        bool(rows, 9),
                        rows.getLong(10)));
            }
        }
    }

    /**
     * Applies the change on the caller's connection and returns the resulting row, creating
     * the row when needed.
     */
    public StoredPreferences apply(Connection connection, UUID uuid, PreferenceChange change)
            throws SQLException {
        // Applies no change and leaves the connection untouched except for the read.
        if (change.isEmpty()) {
            return load(connection, uuid).orElse(StoredPreferences.empty(uuid));
        }
        // The entries are copied once into a list so the column list and the bound values follow
        // the same order in both the UPDATE and the INSERT.
        List<Map.Entry<PreferenceKey, Optional<Object>>> entries = new ArrayList<>(change.entries().entrySet());
        // Zero updated rows means the player has no row yet. Nothing is committed or rolled back
        // here; the caller owns the transaction.
        if (update(connection, uuid, entries) == 0) {
            insert(connection, uuid, entries);
        }
        return load(connection, uuid).orElseThrow(() -> new SQLException("row vanished after write"));
    }

    /**
     * Self-committing write: runs through the economy coordinator when one is set, otherwise
     * directly.
     */
    public StoredPreferences apply(UUID uuid, PreferenceChange change) throws SQLException {
        // The field is read once into a local, so a concurrent coordinateWritesWith cannot swap it
        // between the null check and the call.
        codes.castled.allium.economy.EconomyCoordinator coordinator = economyCoordinator;
        if (coordinator == null) {
            return applyDirect(uuid, change);
        }
        return coordinator.call(() -> applyDirect(uuid, change));
    }

    private StoredPreferences applyDirect(UUID uuid, PreferenceChange change) throws SQLException {
        // An empty change writes nothing and returns the current row, or empty preferences.
        if (change.isEmpty()) {
            return load(uuid).orElse(StoredPreferences.empty(uuid));
        }
        List<Map.Entry<PreferenceKey, Optional<Object>>> entries = new ArrayList<>(change.entries().entrySet());
        // The connection's auto-commit setting is saved, and restored in the finally block, so the
        // update, insert and read-back run as a single transaction.
        try (Connection connection = connections.connection()) {
            boolean auto = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                if (update(connection, uuid, entries) == 0) {
                    // An insert can fail because another writer created the row after this update
                    // matched nothing. The rollback gives the retried update a clean transaction.
                    // The original insert error is rethrown only if that second update still finds
                    // no row.
                    try {
                        insert(connection, uuid, entries);
                    } catch (SQLException raced) {
                        connection.rollback();
                        if (update(connection, uuid, entries) == 0) {
                            throw raced;
                        }
                    }
                }
                // The row is read back inside the same transaction and committed only once it
                // exists. If the read-back fails, the catch below rolls the write back.
                Optional<StoredPreferences> reloaded = load(connection, uuid);
                StoredPreferences result = reloaded
                        .orElseThrow(() -> new SQLException("row vanished after write"));
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException writeFailure) {
                connection.rollback();
                throw writeFailure;
            } finally {
                connection.setAutoCommit(auto);
            }
        }
    }

    /**
     * With two entries whose columns are a and b, it builds "UPDATE allium_preferences SET a = ?,
     * b = ?, version = version + 1, updated_at = ? WHERE uuid = ?". It binds a at 1, b at 2, the
     * clock at 3 and the uuid at 4. It returns the number of matched rows.
     */
    private int update(Connection connection, UUID uuid, List<Map.Entry<PreferenceKey, Optional<Object>>> entries)
            throws SQLException {
        StringBuilder sql = new StringBuilder("UPDATE ").append(TABLE).append(" SET ");
        for (Map.Entry<PreferenceKey, Optional<Object>> entry : entries) {
            sql.append(entry.getKey().column()).append(" = ?, ");
        }
        sql.append("version = version + 1, updated_at = ? WHERE uuid = ?");
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            int index = 1;
            for (Map.Entry<PreferenceKey, Optional<Object>> entry : entries) {
                // An empty Optional becomes null, which bind writes as SQL NULL and so clears that
                // override.
                bind(statement, index++, entry.getKey(), entry.getValue().orElse(null));
            }
            statement.setLong(index++, clock.getAsLong());
            statement.setString(index, uuid.toString());
            return statement.executeUpdate();
        }
    }

    /**
     * With one entry whose column is a, it builds "INSERT INTO allium_preferences (uuid, a,
     * version, updated_at) VALUES (?, ?, 1, ?)". Columns not named in the change stay NULL.
     */
    private void insert(Connection connection, UUID uuid, List<Map.Entry<PreferenceKey, Optional<Object>>> entries)
            throws SQLException {
        StringBuilder columns = new StringBuilder("uuid");
        StringBuilder values = new StringBuilder("?");
        for (Map.Entry<PreferenceKey, Optional<Object>> entry : entries) {
            columns.append(", ").append(entry.getKey().column());
            values.append(", ?");
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + TABLE + " (" + columns + ", version, updated_at) VALUES ("
                        + values + ", 1, ?)")) {
            int index = 1;
            statement.setString(index++, uuid.toString());
            for (Map.Entry<PreferenceKey, Optional<Object>> entry : entries) {
                bind(statement, index++, entry.getKey(), entry.getValue().orElse(null));
            }
            statement.setLong(index, clock.getAsLong());
            statement.executeUpdate();
        }
    }

    /**
     * The key's kind picks the SQL type: BOOLEAN keys bind as booleans and every other kind binds
     * as a double. A value of the wrong Java type for its key fails the cast with
     * ClassCastException.
     */
    private static void bind(PreparedStatement statement, int index, PreferenceKey key, Object value)
            throws SQLException {
        if (key.kind() == PreferenceKey.Kind.BOOLEAN) {
            if (value == null) {
                statement.setNull(index, java.sql.Types.BOOLEAN);
            } else {
                statement.setBoolean(index, (Boolean) value);
            }
        } else if (value == null) {
            statement.setNull(index, java.sql.Types.DOUBLE);
        } else {
            statement.setDouble(index, (Double) value);
        }
    }

    /**
     * getBoolean returns false for SQL NULL, so wasNull is what tells "no override" apart from a
     * stored false.
     */
    private static Boolean bool(ResultSet rows, int column) throws SQLException {
        boolean value = rows.getBoolean(column);
        return rows.wasNull() ? null : value;
    }

    /**
     * Like bool: getDouble returns 0.0 for NULL, and wasNull maps that case back to null.
     */
    private static Double dbl(ResultSet rows, int column) throws SQLException {
        double value = rows.getDouble(column);
        return rows.wasNull() ? null : value;
    }
}
