/*
 * Keeps one row per player uuid, holding the last name, a lowercased copy for case-insensitive
 * lookup, and three epoch-millis stamps. It works over MySQL or a dialect that uses ON CONFLICT.
 * migrate must run before the other methods so the table and index exist. Both record methods are
 * a single upsert statement, so repeated calls for the same uuid are merged by the database, not
 * by a read followed by a write. Every call opens and closes its own connection from the
 * ConnectionSource, and validateName bounds names to the column width.
 */
package codes.castled.allium.info;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Durable first-join and last-seen information per player. The table is created by {@link #migrate()}; uuid is
 * the primary key and {@code (name_lower, last_seen)} indexes name lookups.
 */
public final class PlayerInfoRepository {

    /**
     * The key under which SchemaMigrator tracks the migrations for this table.
     */
    public static final String COMPONENT = "player-info";
    public static final String TABLE = "allium_player_info";

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (uuid CHAR(36) NOT NULL PRIMARY KEY, last_name VARCHAR(16) NOT NULL,"
            + " name_lower VARCHAR(16) NOT NULL, first_join BIGINT NOT NULL,"
            + " last_join BIGINT NOT NULL, last_seen BIGINT NOT NULL)";

    /**
     * Column order matches findByName: filter on name_lower, then order by last_seen.
     */
    private static final String CREATE_INDEX = "CREATE INDEX " + TABLE + "_by_name ON " + TABLE
            + " (name_lower, last_seen)";

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    /**
     * Only migrate uses the clock, handing it to SchemaMigrator; none of the record or find
     * methods reads it.
     */
    private final LongSupplier clock;

    public PlayerInfoRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** Creates the player-info table and its name index through the shared schema migrator. */
    public int migrate() throws SQLException {
        List<String> statements = List.of(CREATE_TABLE, CREATE_INDEX);
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT,
                List.of(Migration.of(1, "player first-join and last-seen info", statements, statements)));
    }

    /**
     * Upsert a join for {@code uuid}/{@code name} at {@code joinedAt} epoch millis. The name and the newest join
     * are always refreshed; on an existing row {@code last_seen} is advanced only when {@code keepLastSeen} is
     * false. The first insert seeds {@code first_join}; later joins keep the earliest.
     */
    public void recordJoin(UUID uuid, String name, long joinedAt, boolean keepLastSeen) throws SQLException {
        Objects.requireNonNull(uuid, "uuid");
        String cleanName = validateName(name);
        // Locale.ROOT keeps the lowercased key independent of the server's locale, so the same
        // name always maps to the same stored value.
        String nameLower = cleanName.toLowerCase(Locale.ROOT);

        String insert = "INSERT INTO " + TABLE
                + " (uuid, last_name, name_lower, first_join, last_join, last_seen) VALUES (?, ?, ?, ?, ?, ?)";
        String onConflict;
        // MySQL refers to the incoming row with VALUES() and LEAST/GREATEST; the other branch uses
        // ON CONFLICT with the excluded row and two-argument MIN/MAX.
        if (dialect == SqlDialect.MYSQL) {
            onConflict = " ON DUPLICATE KEY UPDATE last_name = VALUES(last_name), name_lower = VALUES(name_lower),"
                    + " first_join = LEAST(first_join, VALUES(first_join)),"
                    + " last_join = GREATEST(last_join, VALUES(last_join))"
                    + (keepLastSeen ? "" : ", last_seen = GREATEST(last_seen, VALUES(last_seen))");
        } else {
            onConflict = " ON CONFLICT(uuid) DO UPDATE SET last_name = excluded.last_name,"
                    + " name_lower = excluded.name_lower,"
                    + " first_join = MIN(" + TABLE + ".first_join, excluded.first_join),"
                    + " last_join = MAX(" + TABLE + ".last_join, excluded.last_join)"
                    + (keepLastSeen ? "" : ", last_seen = MAX(" + TABLE + ".last_seen, excluded.last_seen)");
        }

        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(insert + onConflict)) {
            // All three stamps are bound to joinedAt: a new row starts with them equal, and on
            // conflict the update clauses decide which values survive.
            statement.setString(1, uuid.toString());
            statement.setString(2, cleanName);
            statement.setString(3, nameLower);
            statement.setLong(4, joinedAt);
            statement.setLong(5, joinedAt);
            statement.setLong(6, joinedAt);
            statement.executeUpdate();
        }
    }

    /**
     * Advance only {@code last_seen} for {@code uuid} at {@code seenAt} epoch millis, refreshing the cached name. A player
     * never seen before still gets a row, with {@code first_join}/{@code last_join} seeded to the same instant. Never
     * moves {@code last_seen} backward.
     */
    public void recordLastSeen(UUID uuid, String name, long seenAt) throws SQLException {
        Objects.requireNonNull(uuid, "uuid");
        String cleanName = validateName(name);
        String nameLower = cleanName.toLowerCase(Locale.ROOT);

        String insert = "INSERT INTO " + TABLE
                + " (uuid, last_name, name_lower, first_join, last_join, last_seen) VALUES (?, ?, ?, ?, ?, ?)";
        String onConflict;
        if (dialect == SqlDialect.MYSQL) {
            // first_join and last_join are not in the update, so an existing row keeps them and
            // only the name and last_seen move.
            onConflict = " ON DUPLICATE KEY UPDATE last_name = VALUES(last_name), name_lower = VALUES(name_lower),"
                    + " last_seen = GREATEST(last_seen, VALUES(last_seen))";
        } else {
            onConflict = " ON CONFLICT(uuid) DO UPDATE SET last_name = excluded.last_name,"
                    + " name_lower = excluded.name_lower,"
                    + " last_seen = MAX(" + TABLE + ".last_seen, excluded.last_seen)";
        }

        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(insert + onConflict)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, cleanName);
            statement.setString(3, nameLower);
            // These bind only for a new row, seeding first_join and last_join to seenAt; on
            // conflict they are ignored.
            statement.setLong(4, seenAt);
            statement.setLong(5, seenAt);
            statement.setLong(6, seenAt);
            statement.executeUpdate();
        }
    }

    /** The recorded info for {@code uuid}, or empty when no row exists. */
    public Optional<PlayerInfoRecord> findByUuid(UUID uuid) throws SQLException {
        Objects.requireNonNull(uuid, "uuid");
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT uuid, last_name, first_join, last_join, last_seen FROM " + TABLE + " WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                // uuid is the primary key, so there is at most one row and a single next() is
                // enough.
                return rows.next() ? Optional.of(mapRow(rows)) : Optional.empty();
            }
        }
    }

    /**
     * The most-recently-seen record whose lowercased name matches {@code name}, or empty. Ties (a name reused by
     * another account) resolve to whoever was seen most recently.
     */
    public Optional<PlayerInfoRecord> findByName(String name) throws SQLException {
        // A null or blank name gives empty instead of throwing, unlike the record methods.
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        // The name is trimmed and lowercased but not cut to 16 like stored names, so a query
        // longer than 16 characters finds nothing.
        String nameLower = name.trim().toLowerCase(Locale.ROOT);
        try (Connection connection = connections.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT uuid, last_name, first_join, last_join, last_seen FROM " + TABLE
                             + " WHERE name_lower = ? ORDER BY last_seen DESC LIMIT 1")) {
            statement.setString(1, nameLower);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(mapRow(rows)) : Optional.empty();
            }
        }
    }

    private static PlayerInfoRecord mapRow(ResultSet rows) throws SQLException {
        // Indexes follow both SELECT lists: uuid, last_name, first_join, last_join, last_seen.
        return new PlayerInfoRecord(UUID.fromString(rows.getString(1)), rows.getString(2),
                rows.getLong(3), rows.getLong(4), rows.getLong(5));
    }

    private static String validateName(String name) {
        // Writes reject a null or blank name outright, so every stored row has a name.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("player name must not be blank");
        }
        // A name of 20 characters keeps its first 16.
        String trimmed = name.trim();
        // The name columns hold at most 16 characters.
        return trimmed.length() > 16 ? trimmed.substring(0, 16) : trimmed;
    }
}
