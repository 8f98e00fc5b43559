/*
 * Stores which account was seen on which address, and when, along with staff exemptions from alt
 * flagging, in two SQL tables created by one versioned migration. Every method opens its own
 * connection from the source and closes it, so calls do not share a connection. record keeps one
 * row per account and address pair with its first and last sighting times. isAlt and
 * linkedAccounts join that table to itself on the address. Sighting and exemption times come from
 * the caller; the clock is passed only to the schema migrator.
 */
package codes.castled.allium.alts;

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
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Persistent IP history and staff exemptions for alt detection. */
public final class AltRepository {

    /**
     * The component name under which the schema migrator tracks this schema's version.
     */
    public static final String COMPONENT = "alts";

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    private final LongSupplier clock;

    public AltRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    static List<Migration> migrations() {
        // The index on ip then first_seen serves the self-joins that match other accounts on the
        // same address.
        List<String> up = List.of(
                "CREATE TABLE IF NOT EXISTS allium_ip_history (uuid CHAR(36) NOT NULL, ip VARCHAR(64) NOT NULL, first_seen BIGINT NOT NULL, last_seen BIGINT NOT NULL, PRIMARY KEY (uuid, ip))",
                "CREATE INDEX allium_ip_history_by_ip ON allium_ip_history (ip, first_seen)",
                "CREATE TABLE IF NOT EXISTS allium_alt_exemptions (uuid CHAR(36) NOT NULL PRIMARY KEY, actor VARCHAR(64) NOT NULL, reason VARCHAR(255) NOT NULL, created_at BIGINT NOT NULL)");
        return List.of(Migration.of(1, "IP history and alt exemptions", up, up));
    }

    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, migrations());
    }

    /**
     * Records a sighting of an account on an address. Updating last_seen only for strictly
     * newer sightings keeps the ordering insensitive to joins arriving out of order.
     */
    public void record(UUID player, String ip, long at) throws SQLException {
        try (Connection connection = connections.connection()) {
            // Insert-if-absent is spelled differently for MySQL and for the other dialect. Both
            // leave an existing (uuid, ip) row untouched and report zero affected rows.
            try (PreparedStatement insert = connection.prepareStatement(dialect == SqlDialect.MYSQL
                    ? "INSERT IGNORE INTO allium_ip_history (uuid, ip, first_seen, last_seen) VALUES (?, ?, ?, ?)"
                    : "INSERT OR IGNORE INTO allium_ip_history (uuid, ip, first_seen, last_seen) VALUES (?, ?, ?, ?)")) {
                insert.setString(1, player.toString());
                insert.setString(2, ip);
                insert.setLong(3, at);
                insert.setLong(4, at);
                // One affected row means this is the first sighting of the pair, so first_seen and
                // last_seen are both at and the update is skipped.
                if (insert.executeUpdate() == 1) {
                    return;
                }
            }
            // For an existing pair, last_seen only moves forward. A row with last_seen 500 becomes
            // 700 for at=700 but stays 500 for a late at=300. first_seen is never changed after
            // the insert.
            try (PreparedStatement refresh = connection.prepareStatement(
                    "UPDATE allium_ip_history SET last_seen = ? WHERE uuid = ? AND ip = ? AND last_seen < ?")) {
                refresh.setLong(1, at);
                refresh.setString(2, player.toString());
                refresh.setString(3, ip);
                refresh.setLong(4, at);
                refresh.executeUpdate();
            }
        }
    }

    /**
     * An account is an alt when its address had already been seen on another account before
     * it. The account that established an address is not an alt.
     */
    public boolean isAlt(UUID player, String ip) throws SQLException {
        // Matches when another account's row on the same address has a strictly earlier
        // first_seen. If A was first seen at 100 and B at 200 on one address, B is an alt and A is
        // not. With equal times, neither is flagged.
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT 1 FROM allium_ip_history mine JOIN allium_ip_history other"
                                + " ON other.ip = mine.ip AND other.uuid <> mine.uuid"
                                + " AND other.first_seen < mine.first_seen"
                                + " WHERE mine.uuid = ? AND mine.ip = ? LIMIT 1")) {
            statement.setString(1, player.toString());
            statement.setString(2, ip);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    /** The other accounts that have been seen on any of the given account's addresses. */
    public List<UUID> linkedAccounts(UUID player, int limit) throws SQLException {
        // Groups by the other account across all of the player's addresses and ranks each by its
        // latest sighting, newest first. An account sharing two addresses still appears once.
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT other.uuid, MAX(other.last_seen) AS seen FROM allium_ip_history mine"
                                + " JOIN allium_ip_history other ON other.ip = mine.ip"
                                + " AND other.uuid <> mine.uuid"
                                + " WHERE mine.uuid = ? GROUP BY other.uuid ORDER BY seen DESC LIMIT ?")) {
            statement.setString(1, player.toString());
            // A limit of zero or below is raised to 1.
            statement.setInt(2, Math.max(1, limit));
            List<UUID> others = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    others.add(UUID.fromString(rows.getString(1)));
                }
            }
            return others;
        }
    }

    /** The most recently seen address of an account. */
    public Optional<String> lastIp(UUID player) throws SQLException {
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT ip FROM allium_ip_history WHERE uuid = ? ORDER BY last_seen DESC LIMIT 1")) {
            statement.setString(1, player.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(rows.getString(1)) : Optional.empty();
            }
        }
    }

    public record Exemption(UUID uuid, String actor, String reason, long createdAt) {}

    public Optional<Exemption> exemption(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT actor, reason, created_at FROM allium_alt_exemptions WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next()
                        ? Optional.of(new Exemption(uuid, rows.getString(1), rows.getString(2), rows.getLong(3)))
                        : Optional.empty();
            }
        }
    }

    /**
     * Deleting first lets an existing exemption be replaced without a primary-key clash on uuid.
     */
    public void exempt(UUID uuid, String actor, String reason, long at) throws SQLException {
        try (Connection connection = connections.connection()) {
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM allium_alt_exemptions WHERE uuid = ?")) {
                delete.setString(1, uuid.toString());
                delete.executeUpdate();
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO allium_alt_exemptions (uuid, actor, reason, created_at) VALUES (?, ?, ?, ?)")) {
                insert.setString(1, uuid.toString());
                // Actor and reason are cut to the column widths, 64 and 255 characters, so a long
                // reason is stored truncated rather than rejected.
                insert.setString(2, actor.length() > 64 ? actor.substring(0, 64) : actor);
                insert.setString(3, reason.length() > 255 ? reason.substring(0, 255) : reason);
                insert.setLong(4, at);
                insert.executeUpdate();
            }
        }
    }

    public boolean unexempt(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM allium_alt_exemptions WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            // True only when an exemption row existed and was removed.
            return statement.executeUpdate() == 1;
        }
    }

}
