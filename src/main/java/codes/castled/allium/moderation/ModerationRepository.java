/*
 * Stores the moderation state in SQL tables created by one versioned migration of the moderation
 * schema: bans (one row per UUID, IP bans carry the address), freezes, jails and jailed players,
 * warnings and notes (one history table with a kind column and numeric ids), mutes, vanish and an
 * audit log. Every method opens its own connection from the source and closes it. Discipline
 * writes that take an actor name record their audit row in the same transaction; mute and vanish
 * writes leave auditing to the caller's recordAudit. The clock gives "now" for active-row reads and
 * audit times, and is passed on to the schema migrator. The static normalizers are shared by the
 * moderation records' constructors.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.teleport.SavedLocation;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/** Persistent bans, freezes, jails, warnings, notes, mutes, vanish and moderation audit. */
public final class ModerationRepository {

    /** The component name under which the schema migrator tracks this schema's version. */
    public static final String COMPONENT = "moderation";

    /**
     * Matches a jail name after trimming and lower-casing: 1 to 32 characters, the same limit as
     * the VARCHAR(32) name columns, so "Cell_1" is stored as "cell_1" and "cell 1" is rejected.
     */
    private static final Pattern JAIL_NAME = Pattern.compile("[a-z0-9_-]{1,32}");
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * Only a loose pre-check of characters and length (up to 45, the longest textual IPv6 form
     * with an embedded IPv4 tail); isLiteralIp leaves the real parsing to InetAddress.
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]{2,45}");

    /**
     * Values of the kind column in allium_moderation_history, which keeps warnings and notes in
     * one table and one id sequence.
     */
    private static final String WARNING = "WARNING";
    private static final String NOTE = "NOTE";

    /**
     * Each public method borrows a fresh connection from this source and closes it before
     * returning; no connection is held between calls.
     */
    private final ConnectionSource connections;
    private final SqlDialect dialect;
    /**
     * Milliseconds used as "now" for the expiry filters, jail and vanish timestamps, history
     * entries and every audit row.
     */
    private final LongSupplier clock;

    /** How a note removal ended; removed holds the deleted note only for REMOVED. */
    public enum NoteRemovalStatus { REMOVED, NOT_FOUND, NOT_OWNER }

    /**
     * The status says how removeNote ended; removed is null for NOT_FOUND and NOT_OWNER.
     */
    public record NoteRemovalResult(NoteRemovalStatus status, HistoryEntry removed) {}

    public ModerationRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    /**
     * Builds schema version 1 for the given dialect; only the id column and the audit detail type
     * differ between MySQL and the other dialect.
     */
    static List<Migration> migrations(SqlDialect dialect) {
        // Auto-increment ids let history and audit rows be inserted without a key, which
        // addHistory reads back through generated keys.
        String id = dialect == SqlDialect.MYSQL
                ? "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
                : "id INTEGER PRIMARY KEY AUTOINCREMENT";
        String text = dialect == SqlDialect.MYSQL ? "MEDIUMTEXT" : "TEXT";
        // Seven columns in the order location and setLocation read and write them: world id, world
        // name, x, y, z, yaw, pitch.
        String location = "world_id CHAR(36) NOT NULL, world_name VARCHAR(64) NOT NULL, x DOUBLE NOT NULL,"
                + " y DOUBLE NOT NULL, z DOUBLE NOT NULL, yaw FLOAT NOT NULL, pitch FLOAT NOT NULL";
        // The same seven columns with a return_ prefix, so a jailed row holds where the player
        // goes back to when released.
        String returnLocation = "return_world_id CHAR(36) NOT NULL, return_world_name VARCHAR(64) NOT NULL,"
                + " return_x DOUBLE NOT NULL, return_y DOUBLE NOT NULL, return_z DOUBLE NOT NULL,"
                + " return_yaw FLOAT NOT NULL, return_pitch FLOAT NOT NULL";
        // Tables come before their indexes; the CREATE INDEX statements refer to tables created
        // earlier in this list.
        List<String> up = List.of(
                "CREATE TABLE IF NOT EXISTS allium_bans (player_uuid CHAR(36) NOT NULL PRIMARY KEY,"
                        + " player_name VARCHAR(64) NOT NULL, actor_name VARCHAR(64) NOT NULL,"
                        + " reason VARCHAR(256) NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NULL,"
                        + " ip_address VARCHAR(64) NULL)",
                "CREATE INDEX allium_bans_by_ip ON allium_bans (ip_address)",
                "CREATE TABLE IF NOT EXISTS allium_freezes (player_uuid CHAR(36) NOT NULL PRIMARY KEY,"
                        + " player_name VARCHAR(64) NOT NULL, actor_name VARCHAR(64) NOT NULL,"
                        + " reason VARCHAR(256) NOT NULL, created_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS allium_jails (name VARCHAR(32) NOT NULL PRIMARY KEY, "
                        + location + ", created_by VARCHAR(64) NOT NULL, created_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS allium_jailed (player_uuid CHAR(36) NOT NULL PRIMARY KEY,"
                        + " player_name VARCHAR(64) NOT NULL, actor_name VARCHAR(64) NOT NULL,"
                        + " reason VARCHAR(256) NOT NULL, created_at BIGINT NOT NULL,"
                        + " jail_name VARCHAR(32) NOT NULL, " + returnLocation + ", expires_at BIGINT NULL)",
                "CREATE TABLE IF NOT EXISTS allium_moderation_history (" + id + ","
                        + " kind VARCHAR(16) NOT NULL, player_uuid CHAR(36) NOT NULL,"
                        + " player_name VARCHAR(64) NOT NULL, actor_name VARCHAR(64) NOT NULL,"
                        + " reason VARCHAR(256) NOT NULL, created_at BIGINT NOT NULL)",
                "CREATE INDEX allium_moderation_history_by_player ON allium_moderation_history (player_uuid, kind, created_at)",
                "CREATE TABLE IF NOT EXISTS allium_mutes (player_uuid CHAR(36) NOT NULL PRIMARY KEY,"
                        + " player_name VARCHAR(64) NOT NULL, actor_name VARCHAR(64) NOT NULL,"
                        + " reason VARCHAR(256) NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NULL)",
                "CREATE TABLE IF NOT EXISTS allium_vanished (player_uuid CHAR(36) NOT NULL PRIMARY KEY,"
                        + " actor_name VARCHAR(64) NOT NULL, updated_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS allium_moderation_audit (" + id + ", created_at BIGINT NOT NULL,"
                        + " action VARCHAR(64) NOT NULL, actor_name VARCHAR(64) NOT NULL, target_uuid CHAR(36) NULL,"
                        + " target_name VARCHAR(64) NULL, detail " + text + " NOT NULL)",
                "CREATE INDEX allium_moderation_audit_by_time ON allium_moderation_audit (created_at)");
        // The same statements serve both dialects once the id and text columns match the dialect.
        return List.of(Migration.of(1, "bans, freezes, jails, history, mutes, vanish and audit", up, up));
    }

    /**
     * A new migrator is built on each call with this repository's connection source, dialect and
     * clock, and is given this component's name and migration list.
     */
    public int migrate() throws SQLException {
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, migrations(dialect));
    }

    // ---- normalizers shared by the records ----

    /** A blank name falls back to the UUID text; a null UUID throws. */
    public static String playerName(UUID playerUuid, String playerName) {
        // Checked before the name so a missing UUID fails even when a name is given.
        Objects.requireNonNull(playerUuid, "playerUuid");
        // Example: a null or "  " name becomes the 36-character UUID text, and " Steve " becomes
        // "Steve".
        String name = playerName == null || playerName.isBlank() ? playerUuid.toString() : playerName.trim();
        // Cut to 64 characters to fit the VARCHAR(64) name columns.
        return name.length() > 64 ? name.substring(0, 64) : name;
    }

    /** A blank actor is the console. */
    public static String actorName(String actorName) {
        // Null, empty or whitespace-only input all record the actor as "Console".
        String name = actorName == null || actorName.isBlank() ? "Console" : actorName.trim();
        return name.length() > 64 ? name.substring(0, 64) : name;
    }

    /** A blank address is no address; others are trimmed and lower-cased (IPv6 hex). */
    public static String ipAddress(String ipAddress) {
        // Returning null here makes callers such as loadBanByIp and removeBansByIp treat a blank
        // address as no address and return early.
        if (ipAddress == null || ipAddress.isBlank()) return null;
        // Lower-casing makes the exact-match queries on ip_address find "FE80::1" and "fe80::1" as
        // one address.
        String address = ipAddress.trim().toLowerCase(Locale.ROOT);
        // The ip_address column is VARCHAR(64), so a longer value throws instead of being cut.
        if (address.length() > 64) throw new IllegalArgumentException("ip address too long");
        return address;
    }

    /** Jail names are lower case letters, digits, '_' and '-', 1 to 32 long; others throw. */
    public static String jailName(String name) {
        // Null throws rather than normalizing, unlike the name helpers, because a jail row cannot
        // exist without a name.
        if (name == null) throw new IllegalArgumentException("jail name missing");
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        // The pattern is matched against the normalized text, so upper-case input passes but inner
        // spaces or symbols throw with the text as it was given.
        if (!JAIL_NAME.matcher(normalized).matches()) {
            throw new IllegalArgumentException("invalid jail name: " + name);
        }
        return normalized;
    }

    /** A location must be present with finite coordinates and a world name that fits storage. */
    public static void validateLocation(SavedLocation location) {
        if (location == null) throw new IllegalArgumentException("location missing");
        // NaN or infinite coordinates or angles throw before anything reaches the DOUBLE and FLOAT
        // columns.
        if (!Double.isFinite(location.x()) || !Double.isFinite(location.y()) || !Double.isFinite(location.z())
                || !Float.isFinite(location.yaw()) || !Float.isFinite(location.pitch())) {
            throw new IllegalArgumentException("location is not finite");
        }
        // The world name must fit the VARCHAR(64) world_name columns and cannot be blank.
        if (location.worldName().isBlank() || location.worldName().length() > 64) {
            throw new IllegalArgumentException("invalid world name");
        }
    }

    /** True for a literal IPv4 or IPv6 address; never resolves a host name. */
    public static boolean isLiteralIp(String raw) {
        // A null is simply not an address; no exception is raised.
        if (raw == null) return false;
        String value = raw.trim();
        // IPv4 is decided by the pattern alone, with no parsing call.
        if (IPV4.matcher(value).matches()) return true;
        // Text without a colon cannot be IPv6, so a plain word never reaches InetAddress.
        if (!value.contains(":") || !IPV6.matcher(value).matches()) return false;
        try {
            // Only hex digits, ':' and '.' reach here, so no name lookup happens.
            java.net.InetAddress.getByName(value);
            // Parsing succeeded, so the text is a well-formed IPv6 literal such as "::1".
            return true;
        } catch (java.net.UnknownHostException e) {
            // Characters that pass the loose pattern but are not a valid IPv6 form, such as ":::",
            // land here.
            return false;
        }
    }

    /** The stable key an address-only ban is stored under. */
    public static UUID ipBanUuid(String address) {
        return UUID.nameUUIDFromBytes(("allium-ipban:" + ipAddress(address)).getBytes(StandardCharsets.UTF_8));
    }

    // ---- bans ----

    public List<BanRecord> loadActiveBans() throws SQLException {
        // All active bans: an open-ended row or one whose expiry is still ahead; expired rows stay
        // in the table but are filtered out.
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT player_uuid, player_name, actor_name, reason, created_at, expires_at, ip_address"
                                + " FROM allium_bans WHERE expires_at IS NULL OR expires_at > ?")) {
            // The comparison is strict, so a ban whose expires_at equals now already counts as
            // expired.
            statement.setLong(1, clock.getAsLong());
            List<BanRecord> bans = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) bans.add(ban(rows));
            }
            return bans;
        }
    }

    /**
     * The active ban stored under this UUID, or empty when none exists or it has expired.
     */
    public Optional<BanRecord> loadActiveBan(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT player_uuid, player_name, actor_name, reason, created_at, expires_at, ip_address"
                                + " FROM allium_bans WHERE player_uuid = ? AND (expires_at IS NULL OR expires_at > ?)")) {
            statement.setString(1, uuid.toString());
            statement.setLong(2, clock.getAsLong());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(ban(rows)) : Optional.empty();
            }
        }
    }

    /** The newest active ban recorded with this exact address. */
    public Optional<BanRecord> loadBanByIp(String address) throws SQLException {
        // Normalized the same way as on save so the equality match succeeds regardless of case or
        // surrounding spaces.
        String normalized = ipAddress(address);
        if (normalized == null) return Optional.empty();
        // Several UUIDs can carry the same address, so the newest by created_at wins and LIMIT 1
        // keeps one row.
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT player_uuid, player_name, actor_name, reason, created_at, expires_at, ip_address"
                                + " FROM allium_bans WHERE ip_address = ? AND (expires_at IS NULL OR expires_at > ?)"
                                + " ORDER BY created_at DESC LIMIT 1")) {
            statement.setString(1, normalized);
            statement.setLong(2, clock.getAsLong());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(ban(rows)) : Optional.empty();
            }
        }
    }

    /** Replaces the UUID's ban and audits it as BAN, TEMPBAN, IPBAN or TEMPBANIP. */
    public void saveBan(BanRecord ban) throws SQLException {
        // One UUID keeps at most one ban; the delete and insert run in one transaction so a
        // failure leaves the old ban in place.
        try (Connection connection = connections.connection()) {
            transaction(connection, () -> {
                // Delete-then-insert replaces any earlier ban, expired or not, without
                // dialect-specific upsert syntax.
                delete(connection, "DELETE FROM allium_bans WHERE player_uuid = ?", ban.playerUuid().toString());
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO allium_bans (player_uuid, player_name, actor_name, reason, created_at, expires_at, ip_address)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    insert.setString(1, ban.playerUuid().toString());
                    insert.setString(2, ban.playerName());
                    insert.setString(3, ban.actorName());
                    insert.setString(4, ban.reason());
                    insert.setLong(5, ban.createdAt());
                    // A null expiry is stored as SQL NULL, which the active-ban queries read as
                    // permanent.
                    setNullableLong(insert, 6, ban.expiresAt());
                    insert.setString(7, ban.ipAddress());
                    insert.executeUpdate();
                }
                // Worked cases: permanent without address gives "BAN", temporary without address
                // "TEMPBAN", temporary with address "TEMPBANIP", and the next line turns a
                // permanent one with an address into "IPBAN".
                String action = (ban.isPermanent() ? "" : "TEMP") + (ban.ipAddress() == null ? "BAN" : "BANIP");
                // The audit insert shares the transaction, so a failed audit also rolls back the
                // ban.
                audit(connection, ban.isPermanent() && ban.ipAddress() != null ? "IPBAN" : action,
                        ban.actorName(), ban.playerUuid(), ban.playerName(),
                        "reason=" + ban.reason() + (ban.expiresAt() == null ? "" : " expires=" + ban.expiresAt()));
            });
        }
    }

    /** Lifts the UUID's ban; true when a ban row existed. */
    public boolean removeBan(UUID uuid, String actorName) throws SQLException {
        // The lookup, delete and audit share one transaction and one connection.
        try (Connection connection = connections.connection()) {
            return transaction(connection, () -> {
                // Read before deleting so the audit can name the player; loadBan ignores expiry,
                // so an expired row still supplies its name.
                Optional<BanRecord> existing = loadBan(connection, uuid);
                // Any row counts, including an expired one, so lifting an already expired ban
                // still returns true and is audited.
                int removed = delete(connection, "DELETE FROM allium_bans WHERE player_uuid = ?", uuid.toString());
                if (removed > 0) {
                    audit(connection, "UNBAN", actorName(actorName), uuid,
                            existing.map(BanRecord::playerName).orElse(uuid.toString()), "");
                }
                return removed > 0;
            });
        }
    }

    /** Lifts every ban recorded with the address, player bans included; returns how many. */
    public int removeBansByIp(String address, String actorName) throws SQLException {
        // A blank address removes nothing and returns 0 without opening a connection.
        String normalized = ipAddress(address);
        if (normalized == null) return 0;
        try (Connection connection = connections.connection()) {
            return transaction(connection, () -> {
                // Matches every row with this address, whether it was an address-only ban keyed by
                // ipBanUuid or a player ban that recorded the address.
                int removed = delete(connection, "DELETE FROM allium_bans WHERE ip_address = ?", normalized);
                if (removed > 0) {
                    // The audit has no target UUID; the address stands in as the target name and
                    // the detail counts the rows removed.
                    audit(connection, "UNBANIP", actorName(actorName), null, normalized, "removed=" + removed);
                }
                return removed;
            });
        }
    }

    /**
     * Runs on the caller's connection so it joins the caller's transaction; unlike loadActiveBan
     * it applies no expiry filter.
     */
    private Optional<BanRecord> loadBan(Connection connection, UUID uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT player_uuid, player_name, actor_name, reason, created_at, expires_at, ip_address"
                        + " FROM allium_bans WHERE player_uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(ban(rows)) : Optional.empty();
            }
        }
    }

    /**
     * Column positions follow the SELECT lists above: uuid, name, actor, reason, created_at,
     * expires_at, ip_address.
     */
    private static BanRecord ban(ResultSet rows) throws SQLException {
        return new BanRecord(UUID.fromString(rows.getString(1)), rows.getString(2), rows.getString(3),
                rows.getString(4), rows.getLong(5), nullableLong(rows, 6), rows.getString(7));
    }

    // ---- freezes ----

    public List<FreezeRecord> loadFrozenPlayers() throws SQLException {
        // Freezes have no expiry, so every stored row is returned.
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT player_uuid, player_name, actor_name, reason, created_at FROM allium_freezes")) {
            List<FreezeRecord> frozen = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) frozen.add(freeze(rows));
            }
            return frozen;
        }
    }

    public Optional<FreezeRecord> loadFrozen(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT player_uuid, player_name, actor_name, reason, created_at FROM allium_freezes"
                                + " WHERE player_uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(freeze(rows)) : Optional.empty();
            }
        }
    }

    /**
     * Same replace-and-audit pattern as saveBan: one freeze row per UUID, replaced inside one
     * transaction together with its FREEZE audit.
     */
    public void setFrozen(FreezeRecord record) throws SQLException {
        try (Connection connection = connections.connection()) {
            transaction(connection, () -> {
                delete(connection, "DELETE FROM allium_freezes WHERE player_uuid = ?", record.playerUuid().toString());
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO allium_freezes (player_uuid, player_name, actor_name, reason, created_at)"
                                + " VALUES (?, ?, ?, ?, ?)")) {
                    insert.setString(1, record.playerUuid().toString());
                    insert.setString(2, record.playerName());
                    insert.setString(3, record.actorName());
                    insert.setString(4, record.reason());
                    insert.setLong(5, record.createdAt());
                    insert.executeUpdate();
                }
                audit(connection, "FREEZE", record.actorName(), record.playerUuid(), record.playerName(),
                        "reason=" + record.reason());
            });
        }
    }

    /**
     * The deleted row's name is not read first, so the UNFREEZE audit carries the UUID text as the
     * target name.
     */
    public boolean removeFrozen(UUID uuid, String actorName) throws SQLException {
        try (Connection connection = connections.connection()) {
            return transaction(connection, () -> {
                int removed = delete(connection, "DELETE FROM allium_freezes WHERE player_uuid = ?", uuid.toString());
                // Nothing is audited when no freeze existed.
                if (removed > 0) audit(connection, "UNFREEZE", actorName(actorName), uuid, uuid.toString(), "");
                return removed > 0;
            });
        }
    }

    private static FreezeRecord freeze(ResultSet rows) throws SQLException {
        return new FreezeRecord(UUID.fromString(rows.getString(1)), rows.getString(2), rows.getString(3),
                rows.getString(4), rows.getLong(5));
    }

    // ---- jails ----

    public List<JailRecord> loadJails() throws SQLException {
        // Sorted by name so listings come out in a stable order.
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT name, world_id, world_name, x, y, z, yaw, pitch FROM allium_jails ORDER BY name")) {
            List<JailRecord> jails = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // The location starts at column 2 and takes seven columns, matching the SELECT
                    // list.
                    jails.add(new JailRecord(rows.getString(1), location(rows, 2)));
                }
            }
            return jails;
        }
    }

    /** Creates or moves a jail. */
    public void saveJail(JailRecord record, String actorName) throws SQLException {
        // Replacing by name moves an existing jail and also rewrites created_by and created_at
        // with the current actor and clock.
        try (Connection connection = connections.connection()) {
            transaction(connection, () -> {
                // record.name() is used as given here, while deleteJail normalizes its argument
                // through jailName first.
                delete(connection, "DELETE FROM allium_jails WHERE name = ?", record.name());
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO allium_jails (name, world_id, world_name, x, y, z, yaw, pitch, created_by, created_at)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    insert.setString(1, record.name());
                    setLocation(insert, 2, record.location());
                    insert.setString(9, actorName(actorName));
                    insert.setLong(10, clock.getAsLong());
                    insert.executeUpdate();
                }
                // A jail has no player, so the target UUID is null and the jail name is stored as
                // the target name.
                audit(connection, "SETJAIL", actorName(actorName), null, record.name(),
                        "world=" + record.location().worldName());
            });
        }
    }

    /** Deletes a jail; true when it existed. */
    public boolean deleteJail(String name, String actorName) throws SQLException {
        // Normalizing before the connection opens means an invalid name throws without touching
        // the database.
        String normalized = jailName(name);
        try (Connection connection = connections.connection()) {
            return transaction(connection, () -> {
                int removed = delete(connection, "DELETE FROM allium_jails WHERE name = ?", normalized);
                if (removed > 0) audit(connection, "DELJAIL", actorName(actorName), null, normalized, "");
                return removed > 0;
            });
        }
    }

    /**
     * Jail assignments carry their expiry but no filter is applied here; every stored row is
     * returned.
     */
    public List<JailAssignment> loadJailedPlayers() throws SQLException {
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(JAILED_COLUMNS)) {
            List<JailAssignment> jailed = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) jailed.add(jailed(rows));
            }
            return jailed;
        }
    }

    /**
     * JAILED_COLUMNS ends at the FROM clause so the WHERE clause can be appended.
     */
    public Optional<JailAssignment> loadJailed(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(JAILED_COLUMNS + " WHERE player_uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(jailed(rows)) : Optional.empty();
            }
        }
    }

    /** Stores the assignment; false (nothing written) when its jail no longer exists. */
    public boolean setJailed(JailAssignment assignment) throws SQLException {
        // The jail check and the write share one transaction, so the jail is looked up on the same
        // connection just before the assignment is written.
        try (Connection connection = connections.connection()) {
            return transaction(connection, () -> {
                try (PreparedStatement jail = connection.prepareStatement(
                        "SELECT 1 FROM allium_jails WHERE name = ?")) {
                    jail.setString(1, assignment.jailName());
                    try (ResultSet rows = jail.executeQuery()) {
                        // Returns before the delete, so a player's existing assignment is kept
                        // when the new jail is missing.
                        if (!rows.next()) return false;
                    }
                }
                delete(connection, "DELETE FROM allium_jailed WHERE player_uuid = ?", assignment.playerUuid().toString());
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO allium_jailed (player_uuid, player_name, actor_name, reason, created_at, jail_name,"
                                + " return_world_id, return_world_name, return_x, return_y, return_z, return_yaw,"
                                + " return_pitch, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    insert.setString(1, assignment.playerUuid().toString());
                    insert.setString(2, assignment.playerName());
                    insert.setString(3, assignment.actorName());
                    insert.setString(4, assignment.reason());
                    insert.setLong(5, assignment.createdAt());
                    insert.setString(6, assignment.jailName());
                    // The return location fills columns 7 to 13, leaving 14 for expires_at.
                    setLocation(insert, 7, assignment.returnLocation());
                    setNullableLong(insert, 14, assignment.expiresAt());
                    insert.executeUpdate();
                }
                audit(connection, "JAIL", assignment.actorName(), assignment.playerUuid(), assignment.playerName(),
                        "jail=" + assignment.jailName() + " reason=" + assignment.reason()
                                + (assignment.expiresAt() == null ? "" : " expires=" + assignment.expiresAt()));
                return true;
            });
        }
    }

    /** Releases a jailed player; true when an assignment existed. */
    public boolean removeJailed(UUID uuid, String actorName) throws SQLException {
        try (Connection connection = connections.connection()) {
            return transaction(connection, () -> {
                int removed = delete(connection, "DELETE FROM allium_jailed WHERE player_uuid = ?", uuid.toString());
                // As with freezes, the audit names the target by UUID text because the row is not
                // read first.
                if (removed > 0) audit(connection, "UNJAIL", actorName(actorName), uuid, uuid.toString(), "");
                return removed > 0;
            });
        }
    }

    /**
     * Column order shared by both jailed queries and jailed(), which reads positions 1 to 14.
     */
    private static final String JAILED_COLUMNS = "SELECT player_uuid, player_name, actor_name, reason, created_at,"
            + " jail_name, return_world_id, return_world_name, return_x, return_y, return_z, return_yaw, return_pitch,"
            + " expires_at FROM allium_jailed";

    private static JailAssignment jailed(ResultSet rows) throws SQLException {
        return new JailAssignment(UUID.fromString(rows.getString(1)), rows.getString(2), rows.getString(3),
                rows.getString(4), rows.getLong(5), rows.getString(6), location(rows, 7), nullableLong(rows, 14));
    }

    /**
     * Reads seven consecutive columns starting at first; the order must match setLocation and the
     * CREATE TABLE column lists.
     */
    private static SavedLocation location(ResultSet rows, int first) throws SQLException {
        return new SavedLocation(UUID.fromString(rows.getString(first)), rows.getString(first + 1),
                rows.getDouble(first + 2), rows.getDouble(first + 3), rows.getDouble(first + 4),
                rows.getFloat(first + 5), rows.getFloat(first + 6));
    }

    /**
     * Writes positions first to first + 6, mirroring location().
     */
    private static void setLocation(PreparedStatement statement, int first, SavedLocation location)
            throws SQLException {
        statement.setString(first, location.worldId().toString());
        statement.setString(first + 1, location.worldName());
        statement.setDouble(first + 2, location.x());
        statement.setDouble(first + 3, location.y());
        statement.setDouble(first + 4, location.z());
        statement.setFloat(first + 5, location.yaw());
        statement.setFloat(first + 6, location.pitch());
    }

    // ---- warnings and notes ----

    public HistoryEntry addWarning(UUID uuid, String playerName, String actorName, String reason) throws SQLException {
        return addHistory(WARNING, uuid, playerName, actorName, reason);
    }

    public HistoryEntry addNote(UUID uuid, String playerName, String actorName, String reason) throws SQLException {
        return addHistory(NOTE, uuid, playerName, actorName, reason);
    }

    /**
     * The entry is built with id 0 first; the real id comes from the database's generated key.
     */
    private HistoryEntry addHistory(String kind, UUID uuid, String playerName, String actorName, String reason)
            throws SQLException {
        // Normalized through the record first so the row holds exactly what is returned.
        HistoryEntry draft = new HistoryEntry(0, uuid, playerName, actorName, reason, clock.getAsLong());
        // The insert, key read and audit share one transaction, so a missing key or failed audit
        // leaves no history row.
        try (Connection connection = connections.connection()) {
            return transaction(connection, () -> {
                long id;
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO allium_moderation_history (kind, player_uuid, player_name, actor_name, reason, created_at)"
                                + " VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    insert.setString(1, kind);
                    insert.setString(2, uuid.toString());
                    insert.setString(3, draft.targetName());
                    insert.setString(4, draft.actorName());
                    insert.setString(5, draft.reason());
                    insert.setLong(6, draft.createdAt());
                    insert.executeUpdate();
                    try (ResultSet keys = insert.getGeneratedKeys()) {
                        // Throwing here rolls the insert back through transaction().
                        if (!keys.next()) throw new SQLException("no id generated for " + kind);
                        id = keys.getLong(1);
                    }
                }
                // Warnings audit as "WARN" and notes as "NOTE"; the detail carries the new id so
                // the audit row can be tied to the entry.
                audit(connection, kind.equals(WARNING) ? "WARN" : "NOTE", draft.actorName(), uuid, draft.targetName(),
                        "id=" + id + " reason=" + draft.reason());
                // The returned entry holds the same values written to the row plus the generated
                // id.
                return new HistoryEntry(id, uuid, draft.targetName(), draft.actorName(), draft.reason(),
                        draft.createdAt());
            });
        }
    }

    /** Newest first, at most limit entries. */
    public List<HistoryEntry> listWarnings(UUID uuid, int limit) throws SQLException {
        return listHistory(WARNING, uuid, limit);
    }

    /** Newest first, at most limit entries. */
    public List<HistoryEntry> listNotes(UUID uuid, int limit) throws SQLException {
        return listHistory(NOTE, uuid, limit);
    }

    /**
     * Ties on created_at are broken by id, so two entries made in the same millisecond still come
     * out newest first.
     */
    private List<HistoryEntry> listHistory(String kind, UUID uuid, int limit) throws SQLException {
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT id, player_uuid, player_name, actor_name, reason, created_at FROM allium_moderation_history"
                                + " WHERE kind = ? AND player_uuid = ? ORDER BY created_at DESC, id DESC LIMIT ?")) {
            statement.setString(1, kind);
            statement.setString(2, uuid.toString());
            // A zero or negative limit is raised to 1, so at least one entry is returned when any
            // exist.
            statement.setInt(3, Math.max(1, limit));
            List<HistoryEntry> entries = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) entries.add(history(rows));
            }
            return entries;
        }
    }

    /**
     * Reads with its own connection; removeNote uses findNote inside its transaction instead.
     */
    public Optional<HistoryEntry> findNoteById(long id) throws SQLException {
        try (Connection connection = connections.connection()) {
            return findNote(connection, id);
        }
    }

    /**
     * Filtering on kind keeps a warning with the same numeric id from being found as a note.
     */
    private static Optional<HistoryEntry> findNote(Connection connection, long id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, player_uuid, player_name, actor_name, reason, created_at FROM allium_moderation_history"
                        + " WHERE id = ? AND kind = ?")) {
            statement.setLong(1, id);
            statement.setString(2, NOTE);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(history(rows)) : Optional.empty();
            }
        }
    }

    /**
     * Removes a note of the expected player. A note of another player reads as NOT_FOUND; a
     * non-privileged actor may remove only notes they wrote.
     */
    public NoteRemovalResult removeNote(long id, String actorName, UUID expectedTarget, boolean privileged)
            throws SQLException {
        // Normalized so a blank actor compares as "Console" against stored actor names.
        String actor = actorName(actorName);
        try (Connection connection = connections.connection()) {
            return transaction(connection, () -> {
                Optional<HistoryEntry> found = findNote(connection, id);
                // A null expectedTarget accepts a note of any player; a mismatch reads as
                // NOT_FOUND so the note's existence is not revealed.
                if (found.isEmpty() || (expectedTarget != null && !expectedTarget.equals(found.get().playerUuid()))) {
                    return new NoteRemovalResult(NoteRemovalStatus.NOT_FOUND, null);
                }
                HistoryEntry note = found.get();
                // The ownership match ignores case, so "steve" may remove a note written by
                // "Steve".
                if (!privileged && !note.actorName().equalsIgnoreCase(actor)) {
                    return new NoteRemovalResult(NoteRemovalStatus.NOT_OWNER, null);
                }
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM allium_moderation_history WHERE id = ? AND kind = ?")) {
                    delete.setLong(1, id);
                    delete.setString(2, NOTE);
                    // Zero rows means the note went away after the lookup, reported as NOT_FOUND.
                    if (delete.executeUpdate() == 0) return new NoteRemovalResult(NoteRemovalStatus.NOT_FOUND, null);
                }
                // The audit records the reason of the deleted note, which the table no longer
                // holds after this transaction.
                audit(connection, "UNNOTE", actor, note.playerUuid(), note.targetName(),
                        "id=" + id + " reason=" + note.reason());
                return new NoteRemovalResult(NoteRemovalStatus.REMOVED, note);
            });
        }
    }

    /**
     * Column order: id, uuid, name, actor, reason, created_at.
     */
    private static HistoryEntry history(ResultSet rows) throws SQLException {
        return new HistoryEntry(rows.getLong(1), UUID.fromString(rows.getString(2)), rows.getString(3),
                rows.getString(4), rows.getString(5), rows.getLong(6));
    }

    // ---- mutes ----

    public List<MuteRecord> loadActiveMutes() throws SQLException {
        // Same strict expiry rule as bans: a mute expiring exactly now is not returned.
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT player_uuid, player_name, actor_name, reason, created_at, expires_at FROM allium_mutes"
                                + " WHERE expires_at IS NULL OR expires_at > ?")) {
            statement.setLong(1, clock.getAsLong());
            List<MuteRecord> mutes = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) mutes.add(mute(rows));
            }
            return mutes;
        }
    }

    public Optional<MuteRecord> loadActiveMute(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT player_uuid, player_name, actor_name, reason, created_at, expires_at FROM allium_mutes"
                                + " WHERE player_uuid = ? AND (expires_at IS NULL OR expires_at > ?)")) {
            statement.setString(1, uuid.toString());
            statement.setLong(2, clock.getAsLong());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(mute(rows)) : Optional.empty();
            }
        }
    }

    /**
     * Unlike the other discipline writes, no audit row is written here; the caller records it
     * through recordAudit.
     */
    public void saveMute(MuteRecord record) throws SQLException {
        try (Connection connection = connections.connection()) {
            transaction(connection, () -> {
                delete(connection, "DELETE FROM allium_mutes WHERE player_uuid = ?", record.playerUuid().toString());
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO allium_mutes (player_uuid, player_name, actor_name, reason, created_at, expires_at)"
                                + " VALUES (?, ?, ?, ?, ?, ?)")) {
                    insert.setString(1, record.playerUuid().toString());
                    // Names are truncated here rather than normalized, so a blank name is written
                    // as it is.
                    insert.setString(2, truncate(record.playerName(), 64));
                    insert.setString(3, truncate(record.actorName(), 64));
                    insert.setString(4, record.reason());
                    insert.setLong(5, record.createdAt());
                    setNullableLong(insert, 6, record.expiresAt());
                    insert.executeUpdate();
                }
            });
        }
    }

    /**
     * A single delete in auto-commit mode; expired rows also count, so the result is true whenever
     * any row existed.
     */
    public boolean removeMute(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection()) {
            return delete(connection, "DELETE FROM allium_mutes WHERE player_uuid = ?", uuid.toString()) > 0;
        }
    }

    private static MuteRecord mute(ResultSet rows) throws SQLException {
        return new MuteRecord(UUID.fromString(rows.getString(1)), rows.getString(2), rows.getString(3),
                rows.getString(4), rows.getLong(5), nullableLong(rows, 6));
    }

    // ---- vanish ----

    public Set<UUID> loadVanishedPlayers() throws SQLException {
        // Only the UUIDs are returned; who vanished the player and when are not read.
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement("SELECT player_uuid FROM allium_vanished")) {
            Set<UUID> vanished = new HashSet<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) vanished.add(UUID.fromString(rows.getString(1)));
            }
            return vanished;
        }
    }

    public boolean loadVanished(UUID uuid) throws SQLException {
        try (Connection connection = connections.connection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT 1 FROM allium_vanished WHERE player_uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    /**
     * Deleting first makes the call idempotent: true leaves exactly one row with a fresh actor and
     * time, false leaves none. Nothing is audited here.
     */
    public void setVanished(UUID uuid, boolean vanished, String actorName) throws SQLException {
        try (Connection connection = connections.connection()) {
            transaction(connection, () -> {
                delete(connection, "DELETE FROM allium_vanished WHERE player_uuid = ?", uuid.toString());
                if (vanished) {
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO allium_vanished (player_uuid, actor_name, updated_at) VALUES (?, ?, ?)")) {
                        insert.setString(1, uuid.toString());
                        insert.setString(2, actorName(actorName));
                        insert.setLong(3, clock.getAsLong());
                        insert.executeUpdate();
                    }
                }
            });
        }
    }

    // ---- audit ----

    public void recordAudit(String action, String actorName, UUID targetUuid, String targetName, String detail)
            throws SQLException {
        // Runs without an explicit transaction, so the row is committed on its own under the
        // connection's auto-commit setting.
        try (Connection connection = connections.connection()) {
            audit(connection, action, actorName(actorName), targetUuid, targetName, detail);
        }
    }

    /**
     * Writes on the caller's connection so discipline changes and their audit commit or roll back
     * together.
     */
    private void audit(Connection connection, String action, String actorName, UUID targetUuid, String targetName,
                       String detail) throws SQLException {
        // The id 0 is a placeholder; the table assigns the real id, which is not read back.
        ModerationAuditRecord record = new ModerationAuditRecord(0, clock.getAsLong(), action, actorName,
                targetUuid, targetName, detail);
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO allium_moderation_audit (created_at, action, actor_name, target_uuid, target_name, detail)"
                        + " VALUES (?, ?, ?, ?, ?, ?)")) {
            insert.setLong(1, record.createdAt());
            // Action, actor and target name are cut to their VARCHAR(64) columns; detail is stored
            // whole in the TEXT or MEDIUMTEXT column.
            insert.setString(2, truncate(record.action(), 64));
            insert.setString(3, truncate(record.actorName(), 64));
            insert.setString(4, record.targetUuid() == null ? null : record.targetUuid().toString());
            insert.setString(5, truncate(record.targetName(), 64));
            insert.setString(6, record.detail());
            insert.executeUpdate();
        }
    }

    // ---- holds ----

    /**
     * True while changes for the player's stored data wait to be applied at their next join: a
     * queued inventory restore or an undelivered kit. Tables of modules that never ran count as
     * empty.
     */
    public boolean hasPendingWorkflowHold(UUID uuid) throws SQLException {
        // The restore table is queried first; the kit table is checked only when no restore is
        // pending.
        try (Connection connection = connections.connection()) {
            // The two tables name their player column differently, player and player_uuid, so each
            // carries its own query.
            return pending(connection, "allium_restore_pending",
                    "SELECT 1 FROM allium_restore_pending WHERE player = ? LIMIT 1", uuid)
                    || pending(connection, "allium_kit_deliveries",
                    "SELECT 1 FROM allium_kit_deliveries WHERE player_uuid = ? LIMIT 1", uuid);
        }
    }

    private static boolean pending(Connection connection, String table, String sql, UUID uuid) throws SQLException {
        // A table absent from the database counts as no pending work instead of raising an error.
        if (!tableExists(connection, table)) return false;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    private static boolean tableExists(Connection connection, String table) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        // Tries the name as given and in upper case, for databases whose metadata reports unquoted
        // identifiers in upper case.
        for (String name : new String[] {table, table.toUpperCase(Locale.ROOT)}) {
            try (ResultSet rows = meta.getTables(connection.getCatalog(), null, name, new String[] {"TABLE"})) {
                if (rows.next()) return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    @FunctionalInterface
    private interface Work<T> { T run() throws SQLException; }

    /**
     * Work and VoidWork let lambdas throw SQLException, which Supplier and Runnable cannot; a
     * lambda that returns a value matches Work, one that only runs statements matches VoidWork.
     */
    @FunctionalInterface
    private interface VoidWork { void run() throws SQLException; }

    /** Runs the work in one transaction on the connection, rolling back on any failure. */
    private static <T> T transaction(Connection connection, Work<T> work) throws SQLException {
        // The earlier setting is saved so the finally block can restore it whatever happens.
        boolean auto = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            T result = work.run();
            // Commits only when the work finished without throwing; a value returned early, such
            // as false from setJailed, still commits.
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            // Rolls back before rethrowing, so the caller sees the original exception with no
            // partial writes kept.
            connection.rollback();
            throw e;
        } finally {
            // Restored even after commit or rollback, leaving the connection as it was handed in.
            connection.setAutoCommit(auto);
        }
    }

    /**
     * Adapts statement-only work to the value-returning form by returning null.
     */
    private static void transaction(Connection connection, VoidWork work) throws SQLException {
        transaction(connection, () -> {
            work.run();
            return null;
        });
    }

    /**
     * Returns the number of rows deleted, which the remove methods turn into their true or 0
     * results.
     */
    private static int delete(Connection connection, String sql, String key) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement(sql)) {
            delete.setString(1, key);
            return delete.executeUpdate();
        }
    }

    private static void setNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        // Typed as BIGINT so the NULL matches the expires_at columns in both dialects.
        if (value == null) statement.setNull(index, Types.BIGINT);
        else statement.setLong(index, value);
    }

    private static Long nullableLong(ResultSet rows, int index) throws SQLException {
        // getLong gives 0 for SQL NULL, so wasNull is what tells a missing expiry apart from a
        // real value of 0.
        long value = rows.getLong(index);
        return rows.wasNull() ? null : value;
    }

    private static String truncate(String value, int max) {
        // A null passes through unchanged, and strings of max characters or fewer are returned as
        // they are.
        return value == null || value.length() <= max ? value : value.substring(0, max);
    }
}
