/*
 * Builds one LegacyAlliumSnapshot by probing which tables and columns exist through JDBC metadata,
 * then running one ordered query per known surface. A missing surface is skipped or described in
 * notes. Metadata names are uppercased once in tables and columns, so every later contains check
 * uses uppercase literals while the SQL itself uses lowercase names. The notes list gathers
 * readable remarks that travel inside the snapshot beside the rows. Every query runs on the
 * caller's connection, which this code never commits or closes.
 */
package codes.castled.allium.importer.legacy;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads a legacy Allium database into a plain-data snapshot.
 *
 * Large tables are streamed with fetch size 1000 and capped at
 * {@value #ROW_LIMIT} rows. Table and column capabilities are read from JDBC
 * metadata and matched case-insensitively. Duplicate HOME rows for the same
 * owner and name keep the newest row (the larger row id breaks identical
 * timestamps); the others are reported as superseded.
 */
public final class LegacyAlliumReader {

    /**
     * Counted separately for each streamed query. The first row beyond the limit throws, which
     * abandons the whole read, so no partial snapshot is returned. Warps and max-homes reads have
     * no cap.
     */
    static final long ROW_LIMIT = 5_000_000;

    private LegacyAlliumReader() {
    }

    public static LegacyAlliumSnapshot read(Connection connection) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        // Product name and version are joined with a single space, purely for display.
        String productVersion = metadata.getDatabaseProductName() + " " + metadata.getDatabaseProductVersion();
        Set<String> tables = tables(metadata);
        List<String> notes = new ArrayList<>();
        // schemaVersion never throws; a failed read shows up in the note as "unreadable".
        if (tables.contains("DATABASE_VERSION")) {
            notes.add("legacy schema version " + schemaVersion(connection));
        }

        List<LegacyAlliumSnapshot.HomeRow> homes = new ArrayList<>();
        List<LegacyAlliumSnapshot.SupersededHome> superseded = new ArrayList<>();
        // Counts HOME rows with no name. These are neither deduplicated nor returned.
        long unnamedHomes = 0;
        List<LegacyAlliumSnapshot.LogoutRow> logouts = new ArrayList<>();
        // One count for each LOGOUT row beyond the first per owner.
        long supersededLogouts = 0;
        // TreeMap keeps the location types sorted in the snapshot.
        Map<String, Long> homeLike = new TreeMap<>();
        if (!tables.contains("PLAYER_LOCATIONS")) {
            notes.add("no player_locations table: no homes or logout positions");
        } else {
            Set<String> columns = columns(metadata, "PLAYER_LOCATIONS");
            boolean hasName = columns.contains("HOME_NAME");
            if (!hasName) {
                notes.add("player_locations has no home_name column: its HOME rows cannot be named");
            }
            // Counts location types other than HOME and LOGOUT.
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(
                         "SELECT location_type, COUNT(*) FROM player_locations"
                                 + " GROUP BY location_type")) {
                while (rows.next()) {
                    // String.valueOf turns a NULL type into "null", so those rows are counted
                    // under "NULL". Uppercasing means a lowercase "home" is also left out of this
                    // map.
                    String type = String.valueOf(rows.getString(1)).toUpperCase(Locale.ROOT);
                    if (!type.equals("HOME") && !type.equals("LOGOUT")) {
                        homeLike.put(type, rows.getLong(2));
                    }
                }
            }
            // Without a home_name column the query selects NULL in its place, so every HOME row
            // counts as unnamed and none is imported.
            String sql = "SELECT id, player_uuid, " + (hasName ? "home_name" : "NULL") + " AS home_name,"
                    + " world, x, y, z, yaw, pitch, timestamp FROM player_locations"
                    + " WHERE location_type = 'HOME' ORDER BY id";
            // Keyed by owner plus name. Insertion order follows rows sorted by id, so homes come
            // out in order of the smallest id in each group.
            Map<String, LegacyAlliumSnapshot.HomeRow> activeWinners = new LinkedHashMap<>();
            Map<String, List<LegacyAlliumSnapshot.HomeRow>> supersededByWinner = new LinkedHashMap<>();
            long seen = 0;
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setFetchSize(1000);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // Pre-increment: the 5,000,001st row throws before it is read.
                        if (++seen > ROW_LIMIT) {
                            throw new SQLException("more than " + ROW_LIMIT + " HOME rows");
                        }
                        String name = rows.getString("home_name");
                        if (name == null) {
                            unnamedHomes++;
                            continue;
                        }
                        LegacyAlliumSnapshot.HomeRow row = new LegacyAlliumSnapshot.HomeRow(
                                rows.getLong("id"),
                                rows.getString("player_uuid"),
                                name,
                                point(rows),
                                rows.getLong("timestamp")
                        );
                        // The NUL separator keeps owner "ab" with name "c" apart from owner "a"
                        // with name "bc".
                        String duplicateKey = row.owner() + '\0' + name;
                        LegacyAlliumSnapshot.HomeRow winner = activeWinners.get(duplicateKey);
                        if (winner == null) {
                            activeWinners.put(duplicateKey, row);
                        } else if (newer(row.timestamp(), row.id(), winner.timestamp(), winner.id())) {
                            supersededByWinner.computeIfAbsent(duplicateKey, ignored -> new ArrayList<>()).add(winner);
                            activeWinners.put(duplicateKey, row);
                        } else {
                            supersededByWinner.computeIfAbsent(duplicateKey, ignored -> new ArrayList<>()).add(row);
                        }
                    }
                }
            }
            homes.addAll(activeWinners.values());
            // The winner is looked up only after the scan, so every loser reports the final
            // winner. Example: ids 1, 2 and 3 with rising timestamps both record 3 as the winner
            // for 1 and 2, even though 1 lost to 2 at the time.
            supersededByWinner.forEach((duplicateKey, rows) -> {
                LegacyAlliumSnapshot.HomeRow winner = activeWinners.get(duplicateKey);
                for (LegacyAlliumSnapshot.HomeRow row : rows) {
                    superseded.add(new LegacyAlliumSnapshot.SupersededHome(
                            row.id(), row.owner(), row.name(), winner.id()));
                }
            });

            // Only the newest logout per owner is kept, ordered by each owner's first row.
            Map<String, LegacyAlliumSnapshot.LogoutRow> latestLogout = new LinkedHashMap<>();
            // The limit counter restarts, so LOGOUT rows get their own cap.
            seen = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, player_uuid, world, x, y, z, yaw, pitch, timestamp"
                            + " FROM player_locations WHERE location_type = 'LOGOUT' ORDER BY id")) {
                statement.setFetchSize(1000);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        if (++seen > ROW_LIMIT) {
                            throw new SQLException("more than " + ROW_LIMIT + " LOGOUT rows");
                        }
                        var row = new LegacyAlliumSnapshot.LogoutRow(
                                rows.getLong("id"), rows.getString("player_uuid"), point(rows), rows.getLong("timestamp"));
                        var current = latestLogout.get(row.owner());
                        if (current == null) {
                            latestLogout.put(row.owner(), row);
                        } else {
                            // Counted whether or not the new row wins. Three rows for one owner
                            // give 2.
                            supersededLogouts++;
                            if (newer(row.timestamp(), row.id(), current.timestamp(), current.id())) {
                                latestLogout.put(row.owner(), row);
                            }
                        }
                    }
                }
            }
            logouts.addAll(latestLogout.values());
        }

        List<LegacyAlliumSnapshot.WarpRow> warps = new ArrayList<>();
        if (!tables.contains("WARPS")) {
            notes.add("no warps table");
        } else {
            Set<String> columns = columns(metadata, "WARPS");
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT * FROM warps ORDER BY name")) {
                while (rows.next()) {
                    warps.add(new LegacyAlliumSnapshot.WarpRow(rows.getString("name"), point(rows),
                            columns.contains("CREATOR_UUID") ? rows.getString("creator_uuid") : null,
                            columns.contains("CREATOR_NAME") ? rows.getString("creator_name") : null,
                            columns.contains("IS_PUBLIC") ? rows.getObject("is_public", Boolean.class) : null));
                }
            }
        }

        List<LegacyAlliumSnapshot.MaxHomesRow> maxHomes = new ArrayList<>();
        // When this table is absent, nothing is added to notes, unlike warps.
        if (tables.contains("PLAYER_MAX_HOMES")) {
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(
                         "SELECT uuid, max_homes FROM player_max_homes ORDER BY uuid")) {
                while (rows.next()) {
                    // A NULL max_homes reads as 0 through getInt.
                    maxHomes.add(new LegacyAlliumSnapshot.MaxHomesRow(rows.getString(1), rows.getInt(2)));
                }
            }
        }

        List<LegacyAlliumSnapshot.BalanceRow> storedBalances = new ArrayList<>();
        if (tables.contains("PLAYER_BALANCES")) {
            long seen = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT uuid, balance FROM player_balances ORDER BY uuid")) {
                statement.setFetchSize(1000);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        if (++seen > ROW_LIMIT) {
                            throw new SQLException("more than " + ROW_LIMIT + " PLAYER_BALANCES rows");
                        }
                        // The balance is kept as trimmed text in whatever form the driver renders
                        // it. NULL becomes the empty string, and nothing is parsed here.
                        Object raw = rows.getObject(2);
                        storedBalances.add(new LegacyAlliumSnapshot.BalanceRow(
                                rows.getString(1), raw == null ? "" : raw.toString().trim()));
                    }
                }
            }
        }

        List<LegacyAlliumSnapshot.NoteRow> playerNotes = new ArrayList<>();
        if (tables.contains("PLAYER_NOTES")) {
            long seen = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, player_uuid, staff_uuid, note, created_at FROM player_notes ORDER BY id")) {
                statement.setFetchSize(1000);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        if (++seen > ROW_LIMIT) {
                            throw new SQLException("more than " + ROW_LIMIT + " PLAYER_NOTES rows");
                        }
                        // created_at may be a timestamp or a number; timestampMillis accepts
                        // either and gives 0 for NULL.
                        playerNotes.add(new LegacyAlliumSnapshot.NoteRow(
                                rows.getLong(1), rows.getString(2), rows.getString(3),
                                rows.getString(4), timestampMillis(rows, 5)));
                    }
                }
            }
        }

        List<LegacyAlliumSnapshot.MailRow> mailRows = new ArrayList<>();
        if (tables.contains("MAIL_MESSAGES")) {
            long seen = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, recipient, sender, sender_name, message, sent_time, is_read"
                            + " FROM mail_messages ORDER BY id")) {
                statement.setFetchSize(1000);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        if (++seen > ROW_LIMIT) {
                            throw new SQLException("more than " + ROW_LIMIT + " MAIL_MESSAGES rows");
                        }
                        // A NULL is_read reads as false through getBoolean.
                        mailRows.add(new LegacyAlliumSnapshot.MailRow(
                                rows.getLong(1), rows.getString(2), rows.getString(3),
                                rows.getString(4), rows.getString(5),
                                timestampMillis(rows, 6), rows.getBoolean(7)));
                    }
                }
            }
        }

        // Item gifts and inventory tables are only counted (when non-zero), never imported.
        Map<String, Long> droppedSurfaces = new TreeMap<>();
        if (tables.contains("MAIL_GIFTS")) {
            // countTable returns 0 on any SQL error, so a query that fails, such as one naming a
            // column the table lacks, just leaves that entry out.
            long mailGifts = countTable(connection, "SELECT COUNT(*) FROM mail_gifts");
            long giftsUnclaimed = countTable(connection, "SELECT COUNT(*) FROM mail_gifts WHERE is_claimed = FALSE");
            if (mailGifts > 0) {
                droppedSurfaces.put("mail_gifts_total", mailGifts);
            }
            if (giftsUnclaimed > 0) {
                droppedSurfaces.put("mail_gifts_unclaimed", giftsUnclaimed);
            }
        }
        // The names are lowercase for the SQL and are uppercased only to look them up in tables.
        for (String inventoryTable : List.of(
                "player_inventories", "inventory_snapshots",
                "offline_inventory_state", "offline_inventory_overrides")) {
            if (tables.contains(inventoryTable.toUpperCase(Locale.ROOT))) {
                long inventoryRows = countTable(connection, "SELECT COUNT(*) FROM " + inventoryTable);
                if (inventoryRows > 0) {
                    droppedSurfaces.put(inventoryTable, inventoryRows);
                }
            }
        }
        // The map renders in key order, for example {mail_gifts_total=3, player_inventories=12}.
        if (!droppedSurfaces.isEmpty()) {
            notes.add("Serialized item gifts and historical inventory tables ("
                    + droppedSurfaces + ") are inspected read-only and never auto-imported.");
        }

        // PvP preferences; a NULL value carries no choice and is skipped.
        List<LegacyAlliumSnapshot.PvpRow> pvpPreferences = new ArrayList<>();
        // Reading pvp preferences requires both the table and a PVP_ENABLED column. NULL values
        // are filtered in SQL, so they never reach the cap or the list.
        if (tables.contains("PLAYER_DATA")
                && columns(metadata, "PLAYER_DATA").contains("PVP_ENABLED")) {
            long seen = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT uuid, pvp_enabled FROM player_data"
                            + " WHERE pvp_enabled IS NOT NULL ORDER BY uuid")) {
                statement.setFetchSize(1000);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        if (++seen > ROW_LIMIT) {
                            throw new SQLException("more than " + ROW_LIMIT + " PLAYER_DATA rows");
                        }
                        pvpPreferences.add(
                                new LegacyAlliumSnapshot.PvpRow(rows.getString(1), rows.getBoolean(2)));
                    }
                }
            }
        }
        // Player names; rows without a name are excluded, and LAST_SEEN_DATE is
        // read only when the column exists.
        List<LegacyAlliumSnapshot.NameRow> playerDataNames = new ArrayList<>();
        if (tables.contains("PLAYER_DATA") && columns(metadata, "PLAYER_DATA").contains("NAME")) {
            // Without LAST_SEEN_DATE the query selects NULL, and the value is set to 0 directly
            // rather than read.
            boolean hasLastSeen = columns(metadata, "PLAYER_DATA").contains("LAST_SEEN_DATE");
            long seen = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT uuid, name, " + (hasLastSeen ? "last_seen_date" : "NULL")
                            + " FROM player_data WHERE name IS NOT NULL ORDER BY uuid")) {
                statement.setFetchSize(1000);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        if (++seen > ROW_LIMIT) {
                            throw new SQLException("more than " + ROW_LIMIT + " PLAYER_DATA rows");
                        }
                        playerDataNames.add(new LegacyAlliumSnapshot.NameRow(
                                rows.getString(1), rows.getString(2),
                                hasLastSeen ? timestampMillis(rows, 3) : 0L));
                    }
                }
            }
        }
        // The arguments are positional, so this order must match the snapshot constructor exactly.
        return new LegacyAlliumSnapshot(productVersion, homes, superseded, unnamedHomes, logouts,
                supersededLogouts, warps, maxHomes, homeLike, notes, storedBalances, playerNotes,
                mailRows, droppedSurfaces, pvpPreferences, playerDataNames);
    }

    /** COUNT(*) read that degrades to 0 on any SQL error. */
    private static long countTable(Connection connection, String sql) {
        // A query that returns no row also gives 0.
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(sql)) {
            return rows.next() ? rows.getLong(1) : 0L;
        } catch (SQLException missing) {
            return 0L;
        }
    }

    /** Reads a column as a timestamp, falling back to a numeric epoch-millis value. */
    private static long timestampMillis(ResultSet rows, int column) {
        // The timestamp read is tried first. A NULL or a conversion error falls through to
        // getLong, where NULL or a second error gives 0, so this method never throws.
        try {
            Timestamp timestamp = rows.getTimestamp(column);
            if (timestamp != null) {
                return timestamp.getTime();
            }
        } catch (SQLException expected) {
            // fall through to the numeric read
        }
        try {
            long value = rows.getLong(column);
            return rows.wasNull() ? 0L : value;
        } catch (SQLException neither) {
            return 0L;
        }
    }

    /**
     * Newer means a later timestamp, or an equal timestamp with a larger id. Example: (100, 9) is
     * newer than (100, 4), and (99, 50) is not newer than (100, 4).
     */
    private static boolean newer(long candidateTimestamp,
                                 long candidateId,
                                 long currentTimestamp,
                                 long currentId) {
        return candidateTimestamp > currentTimestamp
                || candidateTimestamp == currentTimestamp && candidateId > currentId;
    }

    /**
     * Reads by column name, so any query passed in must select all six location columns. NULL
     * coordinates read as 0.
     */
    private static LegacyAlliumSnapshot.Point point(ResultSet rows) throws SQLException {
        return new LegacyAlliumSnapshot.Point(rows.getString("world"),
                rows.getDouble("x"), rows.getDouble("y"), rows.getDouble("z"),
                rows.getFloat("yaw"), rows.getFloat("pitch"));
    }

    private static Set<String> tables(DatabaseMetaData metadata) throws SQLException {
        Set<String> names = new HashSet<>();
        // Both table type labels are requested so that drivers using either one are covered.
        try (ResultSet rows = metadata.getTables(null, null, "%", new String[]{"TABLE", "BASE TABLE"})) {
            while (rows.next()) {
                String schema = rows.getString("TABLE_SCHEM");
                // A null schema, from drivers without schemas, is accepted. Otherwise only PUBLIC,
                // in any case, is kept, and tables in other schemas are ignored.
                if (schema != null && !schema.equalsIgnoreCase("PUBLIC")) {
                    continue;
                }
                names.add(rows.getString("TABLE_NAME").toUpperCase(Locale.ROOT));
            }
        }
        return names;
    }

    private static Set<String> columns(DatabaseMetaData metadata, String table) throws SQLException {
        Set<String> names = new HashSet<>();
        // Returns an empty set when nothing matches, so every optional column is then treated as
        // absent.
        String pattern = metadata.storesLowerCaseIdentifiers() ? table.toLowerCase(Locale.ROOT) : table;
        try (ResultSet rows = metadata.getColumns(null, null, pattern, "%")) {
            while (rows.next()) {
                names.add(rows.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
            }
        }
        return names;
    }

    private static String schemaVersion(Connection connection) {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT MAX(version) FROM database_version")) {
            // MAX over an empty table returns NULL, which String.valueOf renders as "null".
            // "unknown" appears only if no row comes back at all.
            return rows.next() ? String.valueOf(rows.getObject(1)) : "unknown";
        } catch (SQLException unreadable) {
            return "unreadable";
        }
    }
}
