/*
 * Persists one nickname row and one channel preference row per player UUID, creating both tables
 * through a single version 1 migration of the chat schema. Writes are upserts that start a row at
 * version 1 and add 1 on each change, using SQLite or non-SQLite syntax chosen by the dialect.
 * Read channels are stored as a sorted, comma-separated list of validated IDs.
 */
package codes.castled.allium.chat;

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

/** Stores per-player nicknames and chat channel preferences in schema-versioned tables. */
public final class ChatRepository {
    private final ConnectionSource source; private final SqlDialect dialect;
    /**
     * version holds the nickname row's version; the preference row's version is not read.
     */
    public record State(java.util.UUID uuid, String nickname, String writeChannel,
                        Set<String> reads, long version) {
        /**
         * Set.copyOf makes reads immutable and rejects null IDs.
         */
        public State { reads = Set.copyOf(reads); }
    }

    public ChatRepository(ConnectionSource source, SqlDialect dialect) {
        this.source = source; this.dialect = dialect;
    }
    public void migrate() throws SQLException {
        String nicknames = "CREATE TABLE IF NOT EXISTS allium_nicknames (uuid CHAR(36) NOT NULL PRIMARY KEY, "
                + "raw_text VARCHAR(512) NULL, format_version INT NOT NULL, version BIGINT NOT NULL, updated_at BIGINT NOT NULL)";
        String preferences = "CREATE TABLE IF NOT EXISTS allium_chat_preferences (uuid CHAR(36) NOT NULL PRIMARY KEY, "
                + "write_channel VARCHAR(32) NOT NULL, read_channels TEXT NOT NULL, version BIGINT NOT NULL, updated_at BIGINT NOT NULL)";
        // Both statements use CREATE TABLE IF NOT EXISTS, so running them against existing tables
        // changes nothing.
        new codes.castled.allium.storage.SchemaMigrator(source, dialect, System::currentTimeMillis).migrate("chat", List.of(
                codes.castled.allium.storage.Migration.of(1, "nickname and channel preferences", List.of(nicknames, preferences),
                        List.of(nicknames, preferences))));
    }
    public State load(java.util.UUID uuid) throws SQLException {
        try (Connection connection = source.connection()) { return load(connection, uuid); }
    }
    public State load(Connection connection, java.util.UUID uuid) throws SQLException {
        // These are the results for a player with no rows: no nickname, an empty write channel, no
        // read channels and version 0.
        String nickname = null, channel = ""; Set<String> reads = Set.of(); long version = 0;
        try (PreparedStatement s = connection.prepareStatement(
                "SELECT raw_text,format_version,version FROM allium_nicknames WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            try (ResultSet r = s.executeQuery()) { if (r.next()) {
                // Only format_version 1 rows are accepted; any other value fails the whole load.
                if (r.getInt(2) != 1) throw new SQLException("unsupported nickname format");
                nickname = r.getString(1); version = r.getLong(3); } }
        }
        try (PreparedStatement s = connection.prepareStatement(
                "SELECT write_channel,read_channels FROM allium_chat_preferences WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            try (ResultSet r = s.executeQuery()) { if (r.next()) { channel = r.getString(1);
                reads = decodeReads(r.getString(2)); } }
        }
        return new State(uuid, nickname, channel, reads, version);
    }
    /** Stores raw nickname text of at most 512 characters. */
    public void nickname(java.util.UUID uuid, String value) throws SQLException {
        try (Connection c = source.connection()) { nickname(c, uuid, value); }
    }
    /**
     * Upserts by uuid: a new row starts at version 1, and each later write adds 1 and refreshes
     * updated_at. A null value stores a null nickname.
     */
    public void nickname(Connection connection, java.util.UUID uuid, String value) throws SQLException {
        // The 512-character limit matches the VARCHAR(512) column.
        if (value != null && value.length() > 512) throw new IllegalArgumentException("nickname too long");
        try (PreparedStatement s = connection.prepareStatement(dialect == SqlDialect.SQLITE
                ? "INSERT INTO allium_nicknames VALUES(?,?,1,1,?) ON CONFLICT(uuid) DO UPDATE SET "
                    + "raw_text=excluded.raw_text,version=allium_nicknames.version+1,updated_at=excluded.updated_at"
                : "INSERT INTO allium_nicknames VALUES(?,?,1,1,?) ON DUPLICATE KEY UPDATE "
                    + "raw_text=VALUES(raw_text),version=version+1,updated_at=VALUES(updated_at)")) {
            s.setString(1, uuid.toString()); s.setString(2, value);
            s.setLong(3, System.currentTimeMillis()); s.executeUpdate();
        }
    }
    public void channels(java.util.UUID uuid, String write, Set<String> reads) throws SQLException {
        // Validates the write channel and encodes the reads before opening a connection, so
        // invalid input writes nothing.
        channel(write); String encoded = encodeReads(reads);
        String sql = dialect == SqlDialect.SQLITE
                ? "INSERT INTO allium_chat_preferences VALUES(?,?,?,1,?) ON CONFLICT(uuid) DO UPDATE SET "
                    + "write_channel=excluded.write_channel,read_channels=excluded.read_channels,version=allium_chat_preferences.version+1,updated_at=excluded.updated_at"
                : "INSERT INTO allium_chat_preferences VALUES(?,?,?,1,?) ON DUPLICATE KEY UPDATE "
                    + "write_channel=VALUES(write_channel),read_channels=VALUES(read_channels),version=version+1,updated_at=VALUES(updated_at)";
        try (Connection c = source.connection(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, uuid.toString()); s.setString(2, write); s.setString(3, encoded);
            s.setLong(4, System.currentTimeMillis()); s.executeUpdate();
        }
    }
    /**
     * A channel ID is 1 to 32 lowercase letters, digits, _ or -, which fits the VARCHAR(32)
     * column; the value is returned unchanged.
     */
    public static String channel(String value) {
        if (value == null || !value.matches("[a-z0-9_-]{1,32}"))
            throw new IllegalArgumentException("invalid channel ID");
        return value;
    }
    public static String encodeReads(Set<String> reads) {
        // Allows at most 64 IDs, each validated and then sorted so the same set always encodes the
        // same way: {b, a} becomes a,b.
        if (reads.size() > 64) throw new IllegalArgumentException("too many channels");
        return String.join(",", reads.stream().map(ChatRepository::channel).sorted().toList());
    }
    public static Set<String> decodeReads(String encoded) {
        // An empty string is the encoding of no channels.
        if (encoded.isEmpty()) return Set.of();
        Set<String> result = new LinkedHashSet<>();
        // Splitting with -1 keeps empty pieces, so a,,b or a trailing comma fails validation;
        // duplicate IDs collapse into one.
        for (String id : encoded.split(",", -1)) result.add(channel(id));
        // Re-encoding applies the 64-ID limit to stored data as well.
        encodeReads(result); return Set.copyOf(result);
    }
}
