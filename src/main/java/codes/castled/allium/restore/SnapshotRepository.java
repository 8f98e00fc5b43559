/*
 * Stores inventory snapshots and a per-player queue of snapshots waiting to be applied, in two SQL
 * tables whose schema comes from a versioned migration list. migrate() must run before any other
 * call. Every other method opens its own connection from the shared source, runs one or a few
 * prepared statements, and closes it. Writes go through bindSnapshot, which fills the sixteen
 * snapshot columns in a fixed order and returns the next parameter index, so the queue insert can
 * add its own columns after them. Reads go back through snapshot(), which maps a row of either
 * table by column name, since both tables share the snapshot columns and a queued entry holds a
 * full copy rather than a reference.
 */
package codes.castled.allium.restore;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * The tables this module owns: recorded snapshots and the queue of
 * snapshots to apply on a player's next login. Their migrations are
 * journaled under their own component name.
 */
public final class SnapshotRepository {

    /** The migration-journal component name. */
    public static final String COMPONENT = "restore";

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    /**
     * Only passed to the schema migrator in migrate(); no query in this class reads it.
     */
    private final LongSupplier clock;

    /**
     * One recorded snapshot. The inventory blobs may be {@code null}.
     *
     * @param held the hotbar slot the player had selected, {@code -1} where
     *             it was missing or unknown
     */
    public record Snapshot(UUID id, UUID player, long createdAt, String reason,
                           String world, double x, double y, double z,
                           float yaw, float pitch, int level, float progress,
                           @Nullable String inventory, @Nullable String enderChest,
                           String createdBy, int held) {
    }

    /**
     * One snapshot queued to be applied when its player next logs in. The
     * boolean flags select which parts to apply.
     */
    public record Pending(UUID id, UUID player, Snapshot snapshot,
                          boolean inventory, boolean armor, boolean experience,
                          boolean enderChest, String queuedBy, long queuedAt) {
    }

    /**
     * Creates the repository; run {@link #migrate()} before first use.
     *
     * @param connections the shared database connection source
     * @param dialect     the active backend's dialect
     * @param clock       time supplier handed to the schema migrator
     */
    public SnapshotRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
        this.connections = connections;
        this.dialect = dialect;
        this.clock = clock;
    }

    /**
     * Returns the full ordered migration list that migrate() hands to the migrator under
     * COMPONENT. Version 1 is built separately by v1 for each dialect. Version 2 passes the same
     * ALTER statements for both dialects because they need no dialect-specific changes.
     */
    static List<Migration> migrations() {
        // v1 predates the hotbar-slot column; v2 adds it to both tables.
        // Rows recorded before that carry NULL there, which reads as -1.
        var slotAlter = List.of(
                "ALTER TABLE allium_inventory_snapshots ADD COLUMN held_slot INT NULL",
                "ALTER TABLE allium_restore_pending ADD COLUMN held_slot INT NULL");
        return List.of(
                Migration.of(1, "inventory snapshots and pending restores",
                        v1(SqlDialect.SQLITE), v1(SqlDialect.MYSQL)),
                Migration.of(2, "the selected hotbar slot", slotAlter, slotAlter));
    }

    /**
     * Builds the version-1 DDL for one dialect. The only difference between dialects is the blob
     * type: MEDIUMTEXT on MySQL, whose plain TEXT holds at most 64 KiB, and TEXT otherwise.
     */
    private static List<String> v1(SqlDialect dialect) {
        var blob = dialect == SqlDialect.MYSQL ? "MEDIUMTEXT" : "TEXT";
        // Both tables use this column list, so a queued row has the same snapshot columns as a
        // recorded one and snapshot() can read either. held_slot is not part of it; version 2 adds
        // it.
        var snapshotColumns = "player CHAR(36) NOT NULL, created_at BIGINT NOT NULL, "
                + "reason VARCHAR(64) NOT NULL, world VARCHAR(128) NOT NULL, "
                + "x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, "
                + "yaw FLOAT NOT NULL, pitch FLOAT NOT NULL, level INT NOT NULL, "
                + "progress FLOAT NOT NULL, inventory " + blob + " NULL, "
                + "ender_chest " + blob + " NULL, "
                + "created_by VARCHAR(64) NOT NULL";
        // The player-and-time indexes match the per-player ordered queries in save, page and
        // pending. The age index matches purge's created_at cutoff.
        return List.of(
                "CREATE TABLE IF NOT EXISTS allium_inventory_snapshots ("
                        + "id CHAR(36) NOT NULL PRIMARY KEY, "
                        + snapshotColumns + ")",
                "CREATE INDEX allium_inventory_snapshots_by_player "
                        + "ON allium_inventory_snapshots (player, created_at)",
                "CREATE INDEX allium_inventory_snapshots_by_age "
                        + "ON allium_inventory_snapshots (created_at)",
                "CREATE TABLE IF NOT EXISTS allium_restore_pending ("
                        + "id CHAR(36) NOT NULL PRIMARY KEY, "
                        + snapshotColumns + ", "
                        + "restore_inventory BOOLEAN NOT NULL, "
                        + "restore_armor BOOLEAN NOT NULL, "
                        + "restore_experience BOOLEAN NOT NULL, "
                        + "restore_ender_chest BOOLEAN NOT NULL, "
                        + "queued_by VARCHAR(64) NOT NULL, queued_at BIGINT NOT NULL)",
                "CREATE INDEX allium_restore_pending_by_player "
                        + "ON allium_restore_pending (player, queued_at)");
    }

    /**
     * Applies pending migrations under this component's journal.
     *
     * @return the migrator's result
     * @throws SQLException if migration fails
     */
    public int migrate() throws SQLException {
        // Builds a fresh migrator on each call from the same connection source, dialect and clock.
        return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, migrations());
    }

    /**
     * Records a snapshot and caps the player's retained set, deleting the
     * oldest beyond {@code keep}.
     *
     * @param snapshot the capture to store
     * @param keep     how many to retain per player; {@code <= 0} keeps all
     * @throws SQLException on database failure
     */
    public void save(Snapshot snapshot, int keep) throws SQLException {
        // The insert, the ranking select and the deletes all share this one connection.
        try (var connection = connections.connection()) {
            try (var insert = connection.prepareStatement(
                    "INSERT INTO allium_inventory_snapshots (id, player, created_at, reason, world, "
                            + "x, y, z, yaw, pitch, level, progress, inventory, ender_chest, "
                            + "created_by, held_slot) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                bindSnapshot(insert, 1, snapshot);
                insert.executeUpdate();
            }
            // A non-positive keep skips trimming entirely, so the new row and every older one
            // stay.
            if (keep <= 0) {
                return;
            }
            var stale = new ArrayList<String>();
            // Ranks the player's rows newest first, including the row just inserted. id breaks
            // ties between equal timestamps so the ranking is deterministic. With keep 3 and five
            // rows, the rows ranked 4 and 5 are collected as stale.
            try (var select = connection.prepareStatement(
                    "SELECT id FROM allium_inventory_snapshots WHERE player = ? "
                            + "ORDER BY created_at DESC, id DESC")) {
                select.setString(1, snapshot.player().toString());
                try (var rows = select.executeQuery()) {
                    int rank = 0;
                    while (rows.next()) {
                        if (++rank > keep) {
                            stale.add(rows.getString(1));
                        }
                    }
                }
            }
            // The deletes run only after the result set is closed, with one statement per stale
            // id.
            for (var id : stale) {
                try (var delete = connection.prepareStatement(
                        "DELETE FROM allium_inventory_snapshots WHERE id = ?")) {
                    delete.setString(1, id);
                    delete.executeUpdate();
                }
            }
        }
    }

    /**
     * Pages a player's snapshots, newest first.
     *
     * @param player the player whose history to read
     * @param offset rows to skip
     * @param limit  maximum rows to return
     * @return the page, most recent first
     * @throws SQLException on database failure
     */
    public List<Snapshot> page(UUID player, int offset, int limit) throws SQLException {
        // LIMIT and OFFSET apply after the newest-first ordering. For example, offset 20 with
        // limit 10 returns the player's 21st to 30th most recent snapshots, and a page past the
        // end returns an empty list.
        try (var connection = connections.connection();
             var statement = connection.prepareStatement(
                     "SELECT * FROM allium_inventory_snapshots WHERE player = ? "
                             + "ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?")) {
            statement.setString(1, player.toString());
            statement.setInt(2, limit);
            statement.setInt(3, offset);
            var out = new ArrayList<Snapshot>();
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    out.add(snapshot(rows));
                }
            }
            return out;
        }
    }

    /**
     * Counts a player's stored snapshots.
     *
     * @param player the player to count for
     * @return the snapshot count
     * @throws SQLException on database failure
     */
    public int count(UUID player) throws SQLException {
        try (var connection = connections.connection();
             var statement = connection.prepareStatement(
                     "SELECT COUNT(*) FROM allium_inventory_snapshots WHERE player = ?")) {
            statement.setString(1, player.toString());
            try (var rows = statement.executeQuery()) {
                // COUNT(*) always yields exactly one row, so the result of next() is not checked.
                // A player with no snapshots gives 0.
                rows.next();
                return rows.getInt(1);
            }
        }
    }

    /**
     * Loads one snapshot by id.
     *
     * @param id the snapshot id
     * @return the snapshot, or empty when it doesn't exist
     * @throws SQLException on database failure
     */
    public Optional<Snapshot> find(UUID id) throws SQLException {
        try (var connection = connections.connection();
             var statement = connection.prepareStatement(
                     "SELECT * FROM allium_inventory_snapshots WHERE id = ?")) {
            statement.setString(1, id.toString());
            try (var rows = statement.executeQuery()) {
                // id is the primary key, so at most one row can match.
                return rows.next() ? Optional.of(snapshot(rows)) : Optional.empty();
            }
        }
    }

    /**
     * Deletes snapshots recorded before a cutoff.
     *
     * @param cutoffEpochMillis snapshots older than this are removed
     * @return the number of snapshots purged
     * @throws SQLException on database failure
     */
    public int purge(long cutoffEpochMillis) throws SQLException {
        // The comparison is strict, so a snapshot created exactly at the cutoff is kept.
        try (var connection = connections.connection();
             var statement = connection.prepareStatement(
                     "DELETE FROM allium_inventory_snapshots WHERE created_at < ?")) {
            statement.setLong(1, cutoffEpochMillis);
            return statement.executeUpdate();
        }
    }

    /**
     * Queues a snapshot for application on the player's next login.
     *
     * @param pending the snapshot plus the selected parts
     * @throws SQLException on database failure
     */
    public void queue(Pending pending) throws SQLException {
        try (var connection = connections.connection();
             var statement = connection.prepareStatement(
                     "INSERT INTO allium_restore_pending (id, player, created_at, reason, world, "
                             + "x, y, z, yaw, pitch, level, progress, inventory, ender_chest, "
                             + "created_by, held_slot, restore_inventory, restore_armor, "
                             + "restore_experience, restore_ender_chest, queued_by, queued_at) "
                             + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            var snapshot = pending.snapshot();
            // Rebuilds the snapshot with the queue entry's own id and player, so the row's id
            // column holds the pending id and the captured snapshot's id is not stored.
            // bindSnapshot fills parameters 1 to 16 and returns 17, where the restore flags begin.
            int index = bindSnapshot(statement, 1, new Snapshot(
                    pending.id(), pending.player(), snapshot.createdAt(), snapshot.reason(),
                    snapshot.world(), snapshot.x(), snapshot.y(), snapshot.z(),
                    snapshot.yaw(), snapshot.pitch(), snapshot.level(), snapshot.progress(),
                    snapshot.inventory(), snapshot.enderChest(), snapshot.createdBy(),
                    snapshot.held()));
            statement.setBoolean(index++, pending.inventory());
            statement.setBoolean(index++, pending.armor());
            statement.setBoolean(index++, pending.experience());
            statement.setBoolean(index++, pending.enderChest());
            statement.setString(index++, pending.queuedBy());
            // This is the last of the 22 parameters, so the index is not advanced.
            statement.setLong(index, pending.queuedAt());
            statement.executeUpdate();
        }
    }

    /**
     * Loads a player's queued restores, oldest first.
     *
     * @param player the player's uuid
     * @return the queue in application order
     * @throws SQLException on database failure
     */
    public List<Pending> pending(UUID player) throws SQLException {
        try (var connection = connections.connection();
             var statement = connection.prepareStatement(
                     "SELECT * FROM allium_restore_pending WHERE player = ? ORDER BY queued_at, id")) {
            statement.setString(1, player.toString());
            var out = new ArrayList<Pending>();
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    // snapshot(rows) reads the same id and player columns, so the returned
                    // Pending's snapshot carries the queue entry's id, as queue wrote it.
                    out.add(new Pending(UUID.fromString(rows.getString("id")),
                            UUID.fromString(rows.getString("player")), snapshot(rows),
                            rows.getBoolean("restore_inventory"),
                            rows.getBoolean("restore_armor"),
                            rows.getBoolean("restore_experience"),
                            rows.getBoolean("restore_ender_chest"),
                            rows.getString("queued_by"), rows.getLong("queued_at")));
                }
            }
            return out;
        }
    }

    /**
     * Removes one queued restore.
     *
     * @param id the queued entry's id
     * @return true when exactly one row was removed
     * @throws SQLException on database failure
     */
    public boolean finish(UUID id) throws SQLException {
        try (var connection = connections.connection();
             var statement = connection.prepareStatement(
                     "DELETE FROM allium_restore_pending WHERE id = ?")) {
            statement.setString(1, id.toString());
            // An unknown or already removed id deletes nothing and returns false.
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Binds the sixteen snapshot columns starting at parameter i, in the column order both INSERT
     * statements list, and returns the index after the last one bound.
     */
    private static int bindSnapshot(PreparedStatement statement, int i, Snapshot s)
            throws SQLException {
        statement.setString(i++, s.id().toString());
        statement.setString(i++, s.player().toString());
        statement.setLong(i++, s.createdAt());
        // Text values are cut to their column widths first. For example, a 70-character reason is
        // stored as its first 64 characters.
        statement.setString(i++, truncate(s.reason(), 64));
        statement.setString(i++, truncate(s.world(), 128));
        statement.setDouble(i++, s.x());
        statement.setDouble(i++, s.y());
        statement.setDouble(i++, s.z());
        statement.setFloat(i++, s.yaw());
        statement.setFloat(i++, s.pitch());
        statement.setInt(i++, s.level());
        statement.setFloat(i++, s.progress());
        // Null blobs pass straight through to the nullable columns.
        statement.setString(i++, s.inventory());
        statement.setString(i++, s.enderChest());
        statement.setString(i++, truncate(s.createdBy(), 64));
        // A slot outside the hotbar range 0..8 is stored as NULL.
        if (s.held() >= 0 && s.held() <= 8) {
            statement.setInt(i++, s.held());
        } else {
            statement.setNull(i++, java.sql.Types.INTEGER);
        }
        return i;
    }

    private static Snapshot snapshot(ResultSet rows) throws SQLException {
        return new Snapshot(UUID.fromString(rows.getString("id")),
                UUID.fromString(rows.getString("player")),
                rows.getLong("created_at"),
                rows.getString("reason"),
                rows.getString("world"),
                rows.getDouble("x"), rows.getDouble("y"), rows.getDouble("z"),
                rows.getFloat("yaw"), rows.getFloat("pitch"),
                rows.getInt("level"), rows.getFloat("progress"),
                rows.getString("inventory"), rows.getString("ender_chest"),
                rows.getString("created_by"),
                // NULL means "not recorded" — read .wasNull() to tell
                // it from a stored slot 0, which getInt would alone conflate.
                heldSlot(rows));
    }

    /**
     * Any stored value outside 0..8 also reads as -1, matching the write side. Traced: NULL gives
     * -1, 9 gives -1, and 0 gives 0.
     */
    private static int heldSlot(ResultSet rows) throws SQLException {
        int slot = rows.getInt("held_slot");
        return rows.wasNull() || slot < 0 || slot > 8 ? -1 : slot;
    }

    private static String truncate(String value, int max) {
        return value.length() > max ? value.substring(0, max) : value;
    }
}
