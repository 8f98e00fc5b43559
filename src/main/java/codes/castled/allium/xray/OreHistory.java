/*
 * Records mining activity for tracked ores in two SQL tables, scoped to one server id, and reads
 * it back. One table holds running per-player, per-ore totals, and the other holds one row per
 * discovery event with its location. record() writes an event inside a single transaction: it
 * upserts the totals, inserts a discovery row when ores were found, and then sums recent
 * discoveries for that player and ore. stats(), log() and top() are read-only queries, and the
 * last two are paged. The tables are created only by migrate(), so it must run before any other
 * call.
 */
package codes.castled.allium.xray;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class OreHistory {
    /**
     * Rows per page. Paged queries ask the database for one row more than this so they can report
     * whether another page exists.
     */
    public static final int PAGE_SIZE = 8;

    private static final String TOTALS = "allium_xray_totals";
    private static final String DISCOVERIES = "allium_xray_discoveries";

    private final ConnectionSource source;
    private final SqlDialect dialect;
    /**
     * Bound as server_id in every statement, so several servers can share the same tables without
     * seeing each other's rows.
     */
    private final String server;

    /**
     * Block location used in discovery rows. For x=10, y=64, z=-3, coordinates() gives "10, 64,
     * -3".
     */
    public record Site(String world, int x, int y, int z) {

        public String coordinates() {
            return x + ", " + y + ", " + z;
        }
    }

    /**
     * One event to record: mined is how many tracked blocks were broken, and found is how many
     * vein blocks count as new discoveries.
     */
    public record Mining(UUID player, String name, String ore, int mined, int found, Site site, long time, boolean tnt) {
    }

    public record Discovery(String name, String ore, int found, Site site, long time, boolean tnt) {
    }

    public record Count(String ore, long mined, long found) {
    }

    public record Ranking(UUID player, String name, long count) {
    }

    /**
     * The more flag is true when at least one row exists beyond this page.
     */
    public record Page<T>(List<T> rows, boolean more) {
    }

    /**
     * Result of record(): found is the summed discoveries inside the time window, and firstAt is
     * the earliest observed_at among them.
     */
    public record Window(long found, long firstAt) {
    }

    /**
     * The column text is concatenated straight into the SQL built by top(), so each constant must
     * name a numeric column of the totals table.
     */
    public enum Metric {
        MINED("mined"),
        FOUND("found");

        private final String column;

        Metric(String column) {
            this.column = column;
        }
    }

    public OreHistory(ConnectionSource source, SqlDialect dialect, String server) {
        this.source = source;
        this.dialect = dialect;
        this.server = server;
    }

    /**
     * Registers a single migration under "xray". It carries two statement lists that differ only
     * in the id column type: SQLite's AUTOINCREMENT form and the AUTO_INCREMENT form.
     */
    public void migrate() throws SQLException {
        new SchemaMigrator(source, dialect, System::currentTimeMillis).migrate("xray", List.of(
                Migration.of(1, "Mining totals and vein discoveries",
                        schema("INTEGER PRIMARY KEY AUTOINCREMENT"),
                        schema("BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"))));
    }

    /**
     * The totals primary key (server_id, player_uuid, ore) is the conflict target that increment()
     * depends on. The discovery id grows with every insert, so ORDER BY id DESC in log() lists the
     * newest rows first. The indexes match log()'s three filter shapes and the range query in
     * window().
     */
    private static List<String> schema(String idType) {
        var columns = "server_id VARCHAR(64) NOT NULL, player_uuid CHAR(36) NOT NULL,"
                + " player_name VARCHAR(32) NOT NULL, ore VARCHAR(48) NOT NULL";
        return List.of(
                "CREATE TABLE IF NOT EXISTS " + TOTALS + " (" + columns
                        + ", mined BIGINT NOT NULL, found BIGINT NOT NULL,"
                        + " PRIMARY KEY (server_id, player_uuid, ore))",

                "CREATE TABLE IF NOT EXISTS " + DISCOVERIES + " (id " + idType + ", " + columns
                        + ", found INT NOT NULL, observed_at BIGINT NOT NULL, world VARCHAR(255) NOT NULL,"
                        + " block_x INT NOT NULL, block_y INT NOT NULL, block_z INT NOT NULL,"
                        + " tnt INT NOT NULL)",
                "CREATE INDEX allium_xray_log ON " + DISCOVERIES + " (server_id, id)",
                "CREATE INDEX allium_xray_log_player ON " + DISCOVERIES
                        + " (server_id, player_uuid, id)",
                "CREATE INDEX allium_xray_log_ore ON " + DISCOVERIES + " (server_id, ore, id)",
                "CREATE INDEX allium_xray_window ON " + DISCOVERIES
                        + " (server_id, player_uuid, ore, observed_at)");
    }

    /**
     * When nothing was found or windowSeconds is zero or less, the window query is skipped. For
     * example, found=0 returns Window(0, time) directly from the event.
     */
    public Window record(Mining mining, int windowSeconds) throws SQLException {
        try (var connection = source.connection()) {
            // With auto-commit off, the upsert, the insert and the window query commit or roll
            // back together. The window query also sees the discovery row just inserted, so its
            // sum includes the current event.
            connection.setAutoCommit(false);
            try {
                increment(connection, mining);
                if (mining.found() > 0) insertDiscovery(connection, mining);
                var window = mining.found() <= 0 || windowSeconds <= 0
                        ? new Window(mining.found(), mining.time()) : window(connection, mining, windowSeconds);
                connection.commit();
                return window;
            } catch (SQLException failure) {
                try {
                    connection.rollback();
                } catch (SQLException rollback) {
                    // A failure during rollback is attached as suppressed, so the original SQL
                    // error is the one thrown.
                    failure.addSuppressed(rollback);
                }
                throw failure;
            }
        }
    }

    /**
     * Creates the totals row or adds to it, and always replaces player_name with the latest name.
     * For example, a stored row of mined 5, found 3 plus an event of mined 1, found 4 becomes 6
     * and 7.
     */
    private void increment(Connection connection, Mining mining) throws SQLException {
        // SQLite refers to the incoming values through excluded.*, while the other dialect uses
        // VALUES(column).
        var upsert = dialect == SqlDialect.SQLITE
                ? " ON CONFLICT(server_id, player_uuid, ore) DO UPDATE SET player_name=excluded.player_name,"
                + " mined=mined+excluded.mined, found=found+excluded.found"
                : " ON DUPLICATE KEY UPDATE player_name=VALUES(player_name),"
                + " mined=mined+VALUES(mined), found=found+VALUES(found)";
        try (var statement = connection.prepareStatement("INSERT INTO " + TOTALS
                + " (server_id, player_uuid, player_name, ore, mined, found) VALUES (?, ?, ?, ?, ?, ?)"
                + upsert)) {
            bindIdentity(statement, mining);
            statement.setInt(5, mining.mined());
            statement.setInt(6, mining.found());
            statement.executeUpdate();
        }
    }

    private void insertDiscovery(Connection connection, Mining mining) throws SQLException {
        try (var statement = connection.prepareStatement("INSERT INTO " + DISCOVERIES
                + " (server_id, player_uuid, player_name, ore, found, observed_at, world,"
                + " block_x, block_y, block_z, tnt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            bindIdentity(statement, mining);
            statement.setInt(5, mining.found());
            statement.setLong(6, mining.time());
            statement.setString(7, mining.site().world());
            statement.setInt(8, mining.site().x());
            statement.setInt(9, mining.site().y());
            statement.setInt(10, mining.site().z());
            statement.setInt(11, mining.tnt() ? 1 : 0);
            statement.executeUpdate();
        }
    }

    /**
     * Fills parameters 1 to 4. Both inserts list server_id, player_uuid, player_name and ore first
     * so that these positions line up.
     */
    private void bindIdentity(PreparedStatement statement, Mining mining) throws SQLException {
        statement.setString(1, server);
        statement.setString(2, mining.player().toString());
        statement.setString(3, mining.name());
        statement.setString(4, mining.ore());
    }

    /**
     * Sums found for the same server, player and ore where observed_at lies in [time −
     * windowSeconds·1000, time], both ends included. For example, time 1,000,000 with 60 seconds
     * covers 940,000 to 1,000,000. The 1000L keeps the multiplication in long arithmetic.
     */
    private Window window(Connection connection, Mining mining, int windowSeconds) throws SQLException {
        try (var statement = connection.prepareStatement("SELECT SUM(found), MIN(observed_at) FROM "
                + DISCOVERIES + " WHERE server_id=? AND player_uuid=? AND ore=? AND observed_at BETWEEN ? AND ?")) {
            statement.setString(1, server);
            statement.setString(2, mining.player().toString());
            statement.setString(3, mining.ore());
            statement.setLong(4, mining.time() - windowSeconds * 1000L);
            statement.setLong(5, mining.time());
            try (var set = statement.executeQuery()) {
                // An aggregate query with no GROUP BY returns one row. If that row's SUM and MIN
                // are SQL NULL, getLong reads them as 0.
                return set.next() ? new Window(set.getLong(1), set.getLong(2)) : new Window(0, mining.time());
            }
        }
    }

    /**
     * Returns every ore for one player, with the most-mined ore first and ties ordered by ore
     * name. The returned list is immutable.
     */
    public List<Count> stats(UUID player) throws SQLException {
        try (var connection = source.connection();
             var statement = connection.prepareStatement("SELECT ore, mined, found FROM " + TOTALS
                     + " WHERE server_id=? AND player_uuid=? ORDER BY mined DESC, ore")) {
            statement.setString(1, server);
            statement.setString(2, player.toString());
            try (var set = statement.executeQuery()) {
                var rows = new ArrayList<Count>();
                while (set.next()) rows.add(new Count(set.getString(1), set.getLong(2), set.getLong(3)));
                return List.copyOf(rows);
            }
        }
    }

    public Page<Discovery> log(UUID player, String ore, int page) throws SQLException {
        // A null player or ore leaves that condition out entirely rather than matching NULL.
        var filter = (player == null ? "" : " AND player_uuid=?") + (ore == null ? "" : " AND ore=?");
        try (var connection = source.connection();
             var statement = connection.prepareStatement("SELECT player_name, ore, found, observed_at,"
                     + " world, block_x, block_y, block_z, tnt FROM " + DISCOVERIES + " WHERE server_id=?" + filter
                     + " ORDER BY id DESC LIMIT ? OFFSET ?")) {
            statement.setString(1, server);
            // Tracks the next parameter position, so the binds must follow the same order as the
            // filter text. For example, with no player and an ore given, ore is bound at 2, the
            // limit at 3 and the offset at 4.
            int index = 2;
            if (player != null) statement.setString(index++, player.toString());
            if (ore != null) statement.setString(index++, ore);
            bindPage(statement, index, page);
            try (var set = statement.executeQuery()) {
                var rows = new ArrayList<Discovery>();
                // Select columns and record fields are in different orders: observed_at is column
                // 4 but becomes the Discovery time, and tnt is stored as an integer where any
                // non-zero value means true.
                while (set.next()) rows.add(new Discovery(set.getString(1), set.getString(2), set.getInt(3),
                        new Site(set.getString(5), set.getInt(6), set.getInt(7), set.getInt(8)),
                        set.getLong(4), set.getInt(9) != 0));
                return page(rows);
            }
        }
    }

    /**
     * Totals are summed per player across every ore, or across only the given ore.
     * MAX(player_name) chooses a single name when rows carry different names. HAVING drops players
     * whose total is zero, and player_uuid breaks ties so that pages do not overlap.
     */
    public Page<Ranking> top(Metric metric, String ore, int page) throws SQLException {
        var total = "SUM(" + metric.column + ")";
        try (var connection = source.connection();
             var statement = connection.prepareStatement("SELECT player_uuid, MAX(player_name), " + total
                     + " AS amount FROM " + TOTALS + " WHERE server_id=?"
                     + (ore == null ? "" : " AND ore=?") + " GROUP BY player_uuid HAVING " + total
                     + ">0 ORDER BY amount DESC, player_uuid LIMIT ? OFFSET ?")) {
            statement.setString(1, server);
            int index = 2;
            if (ore != null) statement.setString(index++, ore);
            bindPage(statement, index, page);
            try (var set = statement.executeQuery()) {
                var rows = new ArrayList<Ranking>();
                while (set.next()) rows.add(new Ranking(UUID.fromString(set.getString(1)),
                        set.getString(2), set.getLong(3)));
                return page(rows);
            }
        }
    }

    // Fetches one row beyond the page so that page() can tell whether more follow.
    private static void bindPage(PreparedStatement statement, int index, int page) throws SQLException {
        // Page 1 binds offset 0, and page 3 binds limit 9 with offset 16. The (page - 1L) form
        // keeps the offset calculation from overflowing an int.
        if (page < 1) throw new IllegalArgumentException("page must be positive");
        statement.setInt(index, PAGE_SIZE + 1);
        statement.setLong(index + 1, (page - 1L) * PAGE_SIZE);
    }

    /**
     * Keeps at most PAGE_SIZE rows and sets more when the extra fetched row came back. For
     * example, 9 rows give 8 rows with more=true, and 5 rows give 5 rows with more=false.
     */
    private static <T> Page<T> page(List<T> rows) {
        return new Page<>(List.copyOf(rows.subList(0, Math.min(rows.size(), PAGE_SIZE))), rows.size() > PAGE_SIZE);
    }
}
