/*
 * Persists, per player and action, the long time at which that action's cooldown ends, compared
 * against a now value the caller supplies. The schema is created through the shared migrator, save
 * upserts one row per player and action, loadActive reads only rows still in the future, and
 * purgeExpired deletes the rest. loadActive treats expires_at > now as active and the purge
 * deletes expires_at <= now, so the two split exactly at the boundary.
 */
package codes.castled.allium.economy;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Durable expiry stamps for successful convenience-command actions, keyed by player and action.
 */
public final class CommandCooldownRepository {
    /**
     * Component name passed to the migrator along with the version-1 migration.
     */
    public static final String COMPONENT = "command_cooldowns";
    public static final String TABLE = "allium_command_cooldowns";

    /**
     * player_uuid holds the 36-character UUID text; action is capped at 32 characters, which save
     * enforces before writing.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS allium_command_cooldowns ("
            + "player_uuid CHAR(36) NOT NULL, action VARCHAR(32) NOT NULL, "
            + "expires_at BIGINT NOT NULL, PRIMARY KEY (player_uuid, action))";

    private final ConnectionSource source;
    private final SqlDialect dialect;
    /**
     * Used only by the schema migrator; lookups and purges take their time as a parameter.
     */
    private final LongSupplier clock;

    public CommandCooldownRepository(ConnectionSource source, SqlDialect dialect, LongSupplier clock) {
        this.source = Objects.requireNonNull(source, "source");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** Applies the baseline schema idempotently. */
    public int migrate() throws SQLException {
        // The single version-1 migration is a CREATE TABLE IF NOT EXISTS, so running it against an
        // existing table is harmless.
        return new SchemaMigrator(source, dialect, clock).migrate(COMPONENT,
                List.of(Migration.of(1, "persistent convenience command cooldowns",
                        List.of(CREATE_TABLE), List.of(CREATE_TABLE))));
    }

    /** Loads all actions still active at {@code now}; expired stamps are not returned. */
    public Map<String, Long> loadActive(UUID playerUuid, long now) throws SQLException {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Map<String, Long> active = new HashMap<>();
        try (Connection connection = source.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT action, expires_at FROM " + TABLE
                             + " WHERE player_uuid = ? AND expires_at > ?")) {
            statement.setString(1, playerUuid.toString());
            statement.setLong(2, now);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) active.put(rows.getString(1), rows.getLong(2));
            }
        }
        // Returns an unmodifiable copy keyed by the stored, already normalised action name.
        return Map.copyOf(active);
    }

    /** Inserts or overwrites one successful action stamp. */
    public void save(UUID playerUuid, String action, long expiresAtMillis) throws SQLException {
        Objects.requireNonNull(playerUuid, "playerUuid");
        // Keys are normalised the same way as policy lookups, so "Heal " and "heal" share one row;
        // empty keys and keys over 32 characters are rejected before a connection is opened.
        String key = CommandActionPolicy.normalizeKey(action);
        if (key.isEmpty() || key.length() > 32) {
            throw new IllegalArgumentException("invalid cooldown action: " + action);
        }
        // MySQL uses ON DUPLICATE KEY UPDATE and every other dialect uses ON CONFLICT on the
        // primary key; either way a second save for the same player and action replaces the expiry
        // instead of adding a row.
        String sql = dialect == SqlDialect.MYSQL
                ? "INSERT INTO " + TABLE + " (player_uuid, action, expires_at) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE expires_at = VALUES(expires_at)"
                : "INSERT INTO " + TABLE + " (player_uuid, action, expires_at) VALUES (?, ?, ?) "
                + "ON CONFLICT(player_uuid, action) DO UPDATE SET expires_at = excluded.expires_at";
        try (Connection connection = source.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setString(2, key);
            statement.setLong(3, expiresAtMillis);
            // The expiry is written as given, even when it is earlier than the stored one.
            statement.executeUpdate();
        }
    }

    /** Deletes stamps expired at or before {@code now} and returns the number removed. */
    public int purgeExpired(long now) throws SQLException {
        try (Connection connection = source.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + TABLE + " WHERE expires_at <= ?")) {
            statement.setLong(1, now);
            // Returns the deleted row count across all players.
            return statement.executeUpdate();
        }
    }
}
