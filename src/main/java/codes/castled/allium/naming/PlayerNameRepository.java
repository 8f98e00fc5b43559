/*
 * Stores player names in SQL. One table holds each UUID's latest name and last sighting, and a
 * history table holds one row per distinct lowercase name a UUID has used, with its first and last
 * sighting. migrate creates both through SchemaMigrator under the COMPONENT key, and record
 * upserts one sighting into both tables on a single connection. The query methods rebuild
 * NameCache.Entry values, which revalidates every stored name. Upserts are written once for MySQL
 * and once, in ON CONFLICT form, for every other dialect.
 */
package codes.castled.allium.naming;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Durable local index of player names and the names each player has used.
 */
public final class PlayerNameRepository {
    public static final String COMPONENT = "player-names";
    public static final String TABLE = "allium_player_names";
    public static final String HISTORY_TABLE = "allium_player_name_history";

    /**
     * name_lower is stored beside name so lookups match case-insensitively through plain equality
     * on an indexed column. The width of 16 matches the longest name isValidName accepts.
     */
    private static final String CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                    + "name VARCHAR(16) NOT NULL, "
                    + "name_lower VARCHAR(16) NOT NULL, "
                    + "last_seen BIGINT NOT NULL)";
    /**
     * Not unique, because several UUIDs can share a lowercased name; that is why byName orders by
     * last_seen.
     */
    private static final String INDEX =
            "CREATE INDEX allium_player_names_by_name ON " + TABLE
                    + " (name_lower, last_seen)";
    /**
     * The composite key makes a name reused by the same player, in any letter case, update one row
     * instead of adding another.
     */
    private static final String CREATE_HISTORY =
            "CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE + " ("
                    + "uuid CHAR(36) NOT NULL, "
                    + "name VARCHAR(16) NOT NULL, "
                    + "name_lower VARCHAR(16) NOT NULL, "
                    + "first_seen BIGINT NOT NULL, "
                    + "last_seen BIGINT NOT NULL, "
                    + "PRIMARY KEY (uuid, name_lower))";
    private static final String HISTORY_INDEX =
            "CREATE INDEX allium_player_name_history_by_uuid ON " + HISTORY_TABLE
                    + " (uuid, last_seen)";
    /**
     * Seeds history from the names table. Each current name becomes a row whose first and last
     * sighting both equal its last_seen, and rows already present for that UUID and lowercase name
     * are skipped.
     */
    private static final String BACKFILL_HISTORY_SQLITE =
            "INSERT OR IGNORE INTO " + HISTORY_TABLE
                    + " (uuid, name, name_lower, first_seen, last_seen)"
                    + " SELECT uuid, name, name_lower, last_seen, last_seen FROM " + TABLE;
    private static final String BACKFILL_HISTORY_MYSQL =
            "INSERT IGNORE INTO " + HISTORY_TABLE
                    + " (uuid, name, name_lower, first_seen, last_seen)"
                    + " SELECT uuid, name, name_lower, last_seen, last_seen FROM " + TABLE;

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;

    public record NameHistoryEntry(String name, long firstSeen, long lastSeen) {}

    public PlayerNameRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    public int migrate() throws SQLException {
        List<String> nameIndex = List.of(CREATE, INDEX);
        List<String> historySqlite = List.of(CREATE_HISTORY, HISTORY_INDEX,
                BACKFILL_HISTORY_SQLITE);
        List<String> historyMysql = List.of(CREATE_HISTORY, HISTORY_INDEX,
                BACKFILL_HISTORY_MYSQL);
        // Version 1 runs the same statements on every dialect. Version 2 passes a separate list
        // per dialect because the backfill's ignore syntax differs between them.
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, List.of(
                Migration.of(1, "player name index", nameIndex, nameIndex),
                Migration.of(2, "player name history", historySqlite, historyMysql)));
    }

    public void record(UUID uuid, String name, long lastSeen) throws SQLException {
        try (Connection connection = connections.connection()) {
            record(connection, uuid, name, lastSeen);
        }
    }

    /**
     * Taking the connection lets a caller run both upserts on a connection it manages, for example
     * inside its own transaction. The overload above opens and closes one connection per call.
     */
    public void record(Connection connection, UUID uuid, String name, long lastSeen)
            throws SQLException {
        // The entry is built only for its checks: a null UUID or name, or a name failing
        // isValidName, throws before any SQL runs.
        new NameCache.Entry(uuid, name, lastSeen);
        String lower = name.toLowerCase(Locale.ROOT);
        String insert = "INSERT INTO " + TABLE
                + " (uuid, name, name_lower, last_seen) VALUES (?, ?, ?, ?)";
        // Both branches keep the newest sighting. With the row at last_seen 200 named "Alex",
        // recording "alex_2" at 150 leaves name and last_seen unchanged, while recording at 250
        // replaces both. MySQL guards each column with IF and GREATEST; other dialects skip the
        // whole update through the WHERE clause.
        String update = dialect == SqlDialect.MYSQL
                ? " ON DUPLICATE KEY UPDATE"
                + " name = IF(VALUES(last_seen) >= last_seen, VALUES(name), name),"
                + " name_lower = IF(VALUES(last_seen) >= last_seen, VALUES(name_lower), name_lower),"
                + " last_seen = GREATEST(last_seen, VALUES(last_seen))"
                : " ON CONFLICT(uuid) DO UPDATE SET "
                + "name = excluded.name, name_lower = excluded.name_lower,"
                + " last_seen = excluded.last_seen"
                + " WHERE excluded.last_seen >= " + TABLE + ".last_seen";
        try (PreparedStatement statement = connection.prepareStatement(insert + update)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setString(3, lower);
            statement.setLong(4, lastSeen);
            statement.executeUpdate();
        }

        String historyInsert = "INSERT INTO " + HISTORY_TABLE
                + " (uuid, name, name_lower, first_seen, last_seen) VALUES (?, ?, ?, ?, ?)";
        // History rows widen their time span instead of replacing it. A row "Steve" spanning 100
        // to 300 that receives "steve" at 50 ends up spanning 50 to 300 and keeps the casing
        // "Steve", because casing is taken only from a sighting at least as new as last_seen.
        String historyUpdate = dialect == SqlDialect.MYSQL
                ? " ON DUPLICATE KEY UPDATE"
                + " name = IF(VALUES(last_seen) >= last_seen, VALUES(name), name),"
                + " first_seen = LEAST(first_seen, VALUES(first_seen)),"
                + " last_seen = GREATEST(last_seen, VALUES(last_seen))"
                : " ON CONFLICT(uuid, name_lower) DO UPDATE SET"
                + " name = CASE WHEN excluded.last_seen >= " + HISTORY_TABLE
                + ".last_seen THEN excluded.name ELSE " + HISTORY_TABLE + ".name END,"
                + " first_seen = MIN(" + HISTORY_TABLE + ".first_seen, excluded.first_seen),"
                + " last_seen = MAX(" + HISTORY_TABLE + ".last_seen, excluded.last_seen)";
        try (PreparedStatement statement = connection.prepareStatement(historyInsert + historyUpdate)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setString(3, lower);
            // The same time fills first_seen and last_seen, so a newly seen name starts as a
            // single moment.
            statement.setLong(4, lastSeen);
            statement.setLong(5, lastSeen);
            statement.executeUpdate();
        }
    }

    public Optional<NameCache.Entry> byName(String name) throws SQLException {
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT uuid, name, last_seen FROM " + TABLE
                             + " WHERE name_lower = ? ORDER BY last_seen DESC LIMIT 1")) {
            statement.setString(1, name.toLowerCase(Locale.ROOT));
            try (ResultSet rows = statement.executeQuery()) {
                // Only the first row is read, so a name shared by several UUIDs resolves to the
                // one seen most recently. A stored name that fails isValidName throws
                // IllegalArgumentException when the entry is rebuilt.
                return rows.next()
                        ? Optional.of(new NameCache.Entry(UUID.fromString(rows.getString(1)),
                        rows.getString(2), rows.getLong(3)))
                        : Optional.empty();
            }
        }
    }

    public Optional<NameCache.Entry> byUuid(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection()) {
            return byUuid(connection, uuid);
        }
    }

    public Optional<NameCache.Entry> byUuid(Connection connection, UUID uuid)
            throws SQLException {
        // uuid is the primary key, so at most one row can match.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT uuid, name, last_seen FROM " + TABLE + " WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next()
                        ? Optional.of(new NameCache.Entry(UUID.fromString(rows.getString(1)),
                        rows.getString(2), rows.getLong(3)))
                        : Optional.empty();
            }
        }
    }

    /** Names this player has used, most recently seen first. */
    public List<NameHistoryEntry> nameHistory(UUID uuid) throws SQLException {
        // Ties on last_seen fall back to ascending name, which keeps the order stable between
        // calls.
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT name, first_seen, last_seen FROM " + HISTORY_TABLE
                             + " WHERE uuid = ? ORDER BY last_seen DESC, name ASC")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                List<NameHistoryEntry> entries = new ArrayList<>();
                while (rows.next()) {
                    entries.add(new NameHistoryEntry(rows.getString(1),
                            rows.getLong(2), rows.getLong(3)));
                }
                return List.copyOf(entries);
            }
        }
    }

    /** Most recently seen rows, returned oldest first. */
    public List<NameCache.Entry> recent(int limit) throws SQLException {
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT uuid, name, last_seen FROM " + TABLE
                             + " ORDER BY last_seen DESC LIMIT ?")) {
            // LIMIT keeps the newest rows, and the list is then reversed. With limit 3 and rows at
            // 10, 20, 30 and 40, the result is the entries at 20, 30 and 40 in that order.
            statement.setInt(1, limit);
            try (ResultSet rows = statement.executeQuery()) {
                List<NameCache.Entry> entries = new ArrayList<>();
                while (rows.next()) {
                    entries.add(new NameCache.Entry(UUID.fromString(rows.getString(1)),
                            rows.getString(2), rows.getLong(3)));
                }
                Collections.reverse(entries);
                return entries;
            }
        }
    }
}
