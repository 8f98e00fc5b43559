/*
 * Persists player homes, server warps and per-player home-limit grants in SQLite or MySQL, with
 * optimistic revisions on every stored destination. Each write first creates or reads a counter
 * row for its scope: the owner UUID for homes, the warp name for warps. It reads and advances that
 * counter inside one transaction and stamps the new value on the row it writes, so callers pass
 * back the revision they last saw and get STALE when the row changed since. Reads run on a plain
 * connection. Writes go through a retrying transaction helper. The import methods run on a
 * connection the caller supplies.
 */
package codes.castled.allium.travel;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.teleport.SavedLocation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;

/** Durable player-home and warp store with per-destination compare-and-swap revisions. */
public final class TravelRepository {
    /**
     * Component key handed to the schema migrator, which groups both migrations below under it.
     */
    public static final String COMPONENT = "travel";
    private static final String HOMES = "allium_travel_homes";
    private static final String OWNERS = "allium_travel_home_owners";
    private static final String WARPS = "allium_travel_warps";
    private static final String WARP_NAMES = "allium_travel_warp_names";
    private static final String LIMITS = "allium_travel_home_limits";
    /**
     * Column order here must match the bind order in bindLocation, because insert appends these
     * columns and then binds them through that method.
     */
    private static final String LOCATION_COLUMNS = """
        world_id, world_name, x, y, z, yaw, pitch""";

    private final ConnectionSource connections;
    private final SqlDialect dialect;
    /**
     * Supplies timestamps to the migrator and the updated_at value written by
     * setHomeLimitOverride.
     */
    private final LongSupplier clock;

    /**
     * CREATED, EXISTS and LIMIT come from creates. UPDATED and DELETED mean the guarded statement
     * touched exactly one row. STALE means the revision check failed. MISSING means no row has the
     * name.
     */
    public enum MutationResult { CREATED, EXISTS, LIMIT, UPDATED, DELETED, STALE, MISSING }

    public TravelRepository(
            final ConnectionSource connections,
            final SqlDialect dialect,
            final LongSupplier clock
    ) {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Registers version 1, with the destination and counter tables, and version 2, with the limits
     * table; each carries a SQLite and a MySQL statement list built by the helpers below.
     */
    public int migrate() throws SQLException {
        final SchemaMigrator migrator = new SchemaMigrator(connections, dialect, clock);
        return migrator.migrate(COMPONENT, List.of(
            Migration.of(1, "homes, warps and durable revision locks",
                schema(SqlDialect.SQLITE), schema(SqlDialect.MYSQL)),
            Migration.of(2, "staff home limit overrides",
                limitsSchema(SqlDialect.SQLITE), limitsSchema(SqlDialect.MYSQL))));
    }

    /**
     * MySQL gets an InnoDB engine suffix, and SQLite gets the bare statement.
     */
    private static List<String> limitsSchema(final SqlDialect dialect) {
        return List.of(
            "CREATE TABLE IF NOT EXISTS " + LIMITS + " ("
                + "owner CHAR(36) NOT NULL PRIMARY KEY, "
                + "max_homes INT NOT NULL, "
                + "updated_at BIGINT NOT NULL)"
                + (dialect == SqlDialect.MYSQL ? " ENGINE=InnoDB" : ""));
    }

    /**
     * The OWNERS and WARP_NAMES tables hold only a key and a revision counter; they exist so a
     * scope has a row to lock and advance even when it has no destinations yet.
     */
    private static List<String> schema(final SqlDialect dialect) {
        final String engine = dialect == SqlDialect.MYSQL ? " ENGINE=InnoDB" : "";
        // Shared column block for homes and warps; revision here is the per-row stamp that the
        // expectedRevision arguments are compared against.
        final String location = "world_id CHAR(36) NOT NULL, world_name VARCHAR(255) NOT NULL, "
            + "x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, "
            + "yaw FLOAT NOT NULL, pitch FLOAT NOT NULL, revision BIGINT NOT NULL";
        return List.of(
            "CREATE TABLE IF NOT EXISTS " + OWNERS + " (owner CHAR(36) NOT NULL PRIMARY KEY, "
                + "revision BIGINT NOT NULL)" + engine,
            "CREATE TABLE IF NOT EXISTS " + HOMES + " (owner CHAR(36) NOT NULL, "
                + "name VARCHAR(32) NOT NULL, " + location + ", PRIMARY KEY (owner, name))"
                + engine,
            "CREATE TABLE IF NOT EXISTS " + WARP_NAMES + " (name VARCHAR(32) NOT NULL PRIMARY KEY, "
                + "revision BIGINT NOT NULL)" + engine,
            "CREATE TABLE IF NOT EXISTS " + WARPS + " (name VARCHAR(32) NOT NULL PRIMARY KEY, "
                + location + ")" + engine);
    }

    /**
     * Lookups use the normalized name, so stored names and requested names meet in the same form.
     */
    public Optional<StoredDestination> home(final UUID owner, final String requestedName)
            throws SQLException {
        final UUID ownerId = Objects.requireNonNull(owner, "owner");
        final String name = TravelNames.normalize(requestedName);
        return plain(connection -> find(connection, HOMES, ownerId, name));
    }

    public Optional<StoredDestination> warp(final String requestedName) throws SQLException {
        final String name = TravelNames.normalize(requestedName);
        // A null owner makes find drop the owner predicate, which is how the single find serves
        // the unkeyed warp table.
        return plain(connection -> find(connection, WARPS, null, name));
    }

    public MutationResult createHome(
            final UUID owner,
            final String requestedName,
            final SavedLocation location,
            final int maxHomes
    ) throws SQLException {
        final UUID ownerId = Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(location, "location");
        final String name = TravelNames.normalize(requestedName);
        // The count check below compares against this bounded value, not the raw argument.
        final int bounded = HomePolicy.bounded(maxHomes);
        return transaction(connection -> {
            // Locking the owner counter before the existence and count checks makes two concurrent
            // creates for one owner run one after the other, so both cannot pass the limit check.
            // The returned value is the counter before this write.
            final long ownerRevision = lock(connection, OWNERS, "owner", ownerId.toString());
            if (find(connection, HOMES, ownerId, name).isPresent()) return MutationResult.EXISTS;
            // The limit is reached when the existing count is at or above the bound; with a bound
            // of 3 and 3 homes stored, the result is LIMIT and nothing is inserted.
            if (countHomes(connection, ownerId) >= bounded) return MutationResult.LIMIT;
            // The new home takes counter+1. For a fresh owner, lock inserts the counter at 0, so
            // the first home gets revision 1 and the second gets 2.
            insert(connection, HOMES, ownerId, name, location,
                nextRevision(connection, OWNERS, "owner", ownerId.toString(), ownerRevision));
            return MutationResult.CREATED;
        });
    }

    public MutationResult overwriteHome(
            final UUID owner,
            final String requestedName,
            final long expectedRevision,
            final SavedLocation location
    ) throws SQLException {
        // For homes the lock key is the owner UUID string, while owner itself is passed as well so
        // mutate adds the owner predicate to its SQL.
        return mutate(HOMES, OWNERS, "owner", Objects.requireNonNull(owner, "owner").toString(),
            owner, requestedName, expectedRevision, Objects.requireNonNull(location, "location"));
    }

    public MutationResult deleteHome(
            final UUID owner,
            final String requestedName,
            final long expectedRevision
    ) throws SQLException {
        // A null location selects mutate's delete branch. Deletes do not advance the owner
        // counter.
        return mutate(HOMES, OWNERS, "owner", Objects.requireNonNull(owner, "owner").toString(),
            owner, requestedName, expectedRevision, null);
    }

    /**
     * Atomically re-keys one home. {@code expectedRevision} pins the source row (a concurrent
     * update loses as {@link MutationResult#STALE}), the move takes a fresh owner revision, and
     * an occupied target resolves to {@link MutationResult#EXISTS} before anything changes.
     */
    public MutationResult renameHome(
            final UUID owner,
            final String requestedFrom,
            final String requestedTo,
            final long expectedRevision
    ) throws SQLException {
        // Validation happens before any connection is opened, so a bad revision fails without
        // touching the database.
        final UUID ownerId = Objects.requireNonNull(owner, "owner");
        final String from = TravelNames.normalize(requestedFrom);
        final String to = TravelNames.normalize(requestedTo);
        // Revisions start at 1 because the counter begins at 0 and is incremented before first
        // use, so zero or negative values can never match a row.
        if (expectedRevision < 1) {
            throw new IllegalArgumentException("expectedRevision must be positive");
        }
        // Renaming to the same normalized name returns EXISTS at once, without checking that the
        // source exists or that its revision matches.
        if (from.equals(to)) return MutationResult.EXISTS;
        return transaction(connection -> {
            final long ownerRevision = lock(connection, OWNERS, "owner", ownerId.toString());
            final Optional<StoredDestination> source = find(connection, HOMES, ownerId, from);
            if (source.isEmpty()) return MutationResult.MISSING;
            if (source.get().revision() != expectedRevision) return MutationResult.STALE;
            // The target check comes after the revision check, so a stale caller sees STALE even
            // when the target is also taken.
            if (find(connection, HOMES, ownerId, to).isPresent()) return MutationResult.EXISTS;
            final long revision = nextRevision(connection, OWNERS, "owner", ownerId.toString(),
                ownerRevision);
            // The WHERE clause repeats the revision guard, so the row is moved only if it still
            // carries expectedRevision. Anything other than one affected row reports STALE.
            try (PreparedStatement move = connection.prepareStatement(
                    "UPDATE " + HOMES
                        + " SET name = ?, revision = ? WHERE owner = ? AND name = ? AND revision = ?")) {
                move.setString(1, to);
                move.setLong(2, revision);
                move.setString(3, ownerId.toString());
                move.setString(4, from);
                move.setLong(5, expectedRevision);
                return move.executeUpdate() == 1 ? MutationResult.UPDATED : MutationResult.STALE;
            }
        });
    }

    /** The staff-granted home allowance for one player, or empty when they use the default. */
    public OptionalInt homeLimitOverride(final UUID owner) throws SQLException {
        final UUID ownerId = Objects.requireNonNull(owner, "owner");
        return plain(connection -> {
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT max_homes FROM " + LIMITS + " WHERE owner = ?")) {
                select.setString(1, ownerId.toString());
                try (ResultSet rows = select.executeQuery()) {
                    return rows.next()
                        ? OptionalInt.of(rows.getInt(1))
                        : OptionalInt.empty();
                }
            }
        });
    }

    /** Grants a per-player {@code maxHomes}, or clears the grant when it is negative. */
    public void setHomeLimitOverride(final UUID owner, final int maxHomes) throws SQLException {
        final UUID ownerId = Objects.requireNonNull(owner, "owner");
        // Only the upper bound is rejected here; negative values are valid and mean clear, and 0
        // through 1000 are stored.
        if (maxHomes > 1000) {
            throw new IllegalArgumentException("maxHomes exceeds hard cap 1000");
        }
        transaction(connection -> {
            if (maxHomes < 0) {
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM " + LIMITS + " WHERE owner = ?")) {
                    delete.setString(1, ownerId.toString());
                    delete.executeUpdate();
                }
            } else {
                // Both forms replace an existing grant for the owner. With MySQL the row is
                // updated in place, and with SQLite it is replaced whole; in both cases max_homes
                // and updated_at end up as given.
                final String upsert = dialect == SqlDialect.MYSQL
                    ? "INSERT INTO " + LIMITS + " (owner, max_homes, updated_at) VALUES (?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE max_homes = VALUES(max_homes), "
                        + "updated_at = VALUES(updated_at)"
                    : "INSERT OR REPLACE INTO " + LIMITS
                        + " (owner, max_homes, updated_at) VALUES (?, ?, ?)";
                try (PreparedStatement write = connection.prepareStatement(upsert)) {
                    write.setString(1, ownerId.toString());
                    write.setInt(2, maxHomes);
                    write.setLong(3, clock.getAsLong());
                    write.executeUpdate();
                }
            }
            // The transaction helper needs a value; null stands for no result.
            return null;
        });
    }

    public int homeCount(final UUID owner) throws SQLException {
        final UUID ownerId = Objects.requireNonNull(owner, "owner");
        // COUNT(*) is read as a long and narrowed to int here.
        return plain(connection -> (int) countHomes(connection, ownerId));
    }

    public MutationResult createWarp(final String requestedName, final SavedLocation location)
            throws SQLException {
        Objects.requireNonNull(location, "location");
        final String name = TravelNames.normalize(requestedName);
        return transaction(connection -> {
            // Warps lock on their own name, so writes to different warps never contend for the
            // same counter row.
            final long warpRevision = lock(connection, WARP_NAMES, "name", name);
            if (find(connection, WARPS, null, name).isPresent()) return MutationResult.EXISTS;
            insert(connection, WARPS, null, name, location,
                nextRevision(connection, WARP_NAMES, "name", name, warpRevision));
            return MutationResult.CREATED;
        });
    }

    public MutationResult overwriteWarp(
            final String requestedName,
            final long expectedRevision,
            final SavedLocation location
    ) throws SQLException {
        final String name = TravelNames.normalize(requestedName);
        // The normalized name serves as both the counter key and the row name, and the null owner
        // drops the owner predicate.
        return mutate(WARPS, WARP_NAMES, "name", name, null, name, expectedRevision,
            Objects.requireNonNull(location, "location"));
    }

    public MutationResult deleteWarp(final String requestedName, final long expectedRevision)
            throws SQLException {
        final String name = TravelNames.normalize(requestedName);
        return mutate(WARPS, WARP_NAMES, "name", name, null, name, expectedRevision, null);
    }

    /**
     * Callback run against a connection by plain or transaction, which own opening and closing it.
     */
    @FunctionalInterface
    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Outcomes of a one-time import insert; re-runs are idempotent, not errors. */
    public enum ImportResult {
        CREATED,
        PRESENT,
        CONFLICT,
        LIMIT
    }

    /**
     * Inserts an imported home when the owner/name slot is free, never overwriting. Equal
     * content is treated as already imported; differing content is a conflict.
     */
    public ImportResult importHome(
        final Connection connection, final UUID owner, final String requestedName,
        final SavedLocation location
    ) throws SQLException {
        final UUID ownerId = Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(location, "location");
        final String name = TravelNames.normalize(requestedName);
        final long ownerRevision = lock(connection, OWNERS, "owner", ownerId.toString());
        final Optional<StoredDestination> existing = find(connection, HOMES, ownerId, name);
        if (existing.isPresent()) {
            // Comparison is by SavedLocation equality, so running the same import again yields
            // PRESENT rather than a duplicate or an error.
            return existing.get().location().equals(location)
                ? ImportResult.PRESENT : ImportResult.CONFLICT;
        }
        // The import cap is a fixed 1000 per owner, checked without HomePolicy or any stored
        // override.
        if (countHomes(connection, ownerId) >= 1000L) {
            return ImportResult.LIMIT;
        }
        insert(connection, HOMES, ownerId, name, location,
            nextRevision(connection, OWNERS, "owner", ownerId.toString(), ownerRevision));
        return ImportResult.CREATED;
    }

    /** Inserts an imported warp when the name slot is free; same contract as {@link #importHome}. */
    public ImportResult importWarp(
        final Connection connection, final String requestedName, final SavedLocation location
    ) throws SQLException {
        Objects.requireNonNull(location, "location");
        final String name = TravelNames.normalize(requestedName);
        // The lock value is the counter before this write; nextRevision below advances it only
        // when an insert actually happens.
        final long revision = lock(connection, WARP_NAMES, "name", name);
        final Optional<StoredDestination> existing = find(connection, WARPS, null, name);
        if (existing.isPresent()) {
            return existing.get().location().equals(location)
                ? ImportResult.PRESENT : ImportResult.CONFLICT;
        }
        insert(connection, WARPS, null, name, location,
            nextRevision(connection, WARP_NAMES, "name", name, revision));
        return ImportResult.CREATED;
    }

    /** Every stored home, grouped per owner. */
    public Map<UUID, Map<String, SavedLocation>> allHomes() throws SQLException {
        // Rows are read in owner, then name order, and the LinkedHashMaps keep that order for the
        // owner keys and for each owner's names.
        return plain(connection -> {
            final Map<UUID, Map<String, SavedLocation>> result = new LinkedHashMap<>();
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT * FROM " + HOMES + " ORDER BY owner, name");
                 ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    result.computeIfAbsent(UUID.fromString(rows.getString("owner")),
                        owner -> new LinkedHashMap<>())
                        .put(rows.getString("name"), location(rows));
                }
            }
            return result;
        });
    }

    /** {@code name → location} per scope, without revisions. */
    public Map<String, SavedLocation> homes(final UUID owner) throws SQLException {
        final UUID ownerId = Objects.requireNonNull(owner, "owner");
        return plain(connection -> locations(connection,
            "SELECT * FROM " + HOMES + " WHERE owner = ? ORDER BY name", ownerId.toString()));
    }

    public Map<String, SavedLocation> warps() throws SQLException {
        return plain(connection -> locations(connection,
            "SELECT * FROM " + WARPS + " ORDER BY name"));
    }

    /**
     * Unlike warps, this keeps each revision, so callers can pass it straight to overwriteWarp or
     * deleteWarp. The returned map cannot be modified.
     */
    public Map<String, StoredDestination> warpEntries() throws SQLException {
        return plain(connection -> {
            final Map<String, StoredDestination> result = new LinkedHashMap<>();
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT * FROM " + WARPS + " ORDER BY name");
                 ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    final StoredDestination destination = new StoredDestination(
                        rows.getString("name"), location(rows), rows.getLong("revision"));
                    result.put(destination.name(), destination);
                }
            }
            return Collections.unmodifiableMap(result);
        });
    }

    /**
     * Shared overwrite and delete path for both scopes: a null owner means the warp table, and a
     * null location means delete. ownerTable, ownerColumn and ownerKey name the counter row to
     * lock and advance.
     */
    private MutationResult mutate(
            final String table,
            final String ownerTable,
            final String ownerColumn,
            final String ownerKey,
            final UUID owner,
            final String requestedName,
            final long expectedRevision,
            final SavedLocation location
    ) throws SQLException {
        final String name = TravelNames.normalize(requestedName);
        // Checked before the transaction opens, so a bad argument is never retried.
        if (expectedRevision < 1) throw new IllegalArgumentException("expectedRevision must be positive");
        return transaction(connection -> {
            // The counter is locked even for deletes, which do not advance it, so that the read
            // below and the guarded write run one after the other with other writers in the same
            // scope.
            final long ownerRevision = lock(connection, ownerTable, ownerColumn, ownerKey);
            final Optional<StoredDestination> current = find(connection, table, owner, name);
            if (current.isEmpty()) return MutationResult.MISSING;
            // The row is read under the scope lock to tell MISSING apart from STALE. The WHERE
            // clause below repeats the revision test as a second guard.
            if (current.get().revision() != expectedRevision) return MutationResult.STALE;
            // The predicate's placeholder order, owner first and then name and then revision,
            // matches what bindKey binds followed by the revision bind.
            final String ownerPredicate = owner == null ? "" : "owner = ? AND ";
            final String predicate = ownerPredicate + "name = ? AND revision = ?";
            if (location == null) {
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM " + table + " WHERE " + predicate)) {
                    int index = bindKey(delete, 1, owner, name);
                    delete.setLong(index, expectedRevision);
                    return delete.executeUpdate() == 1 ? MutationResult.DELETED : MutationResult.STALE;
                }
            }
            // Taken only on the update path. For example, an owner whose counter is at 2
            // overwriting a home at revision 1 stores revision 3 on that home.
            final long revision = nextRevision(connection, ownerTable, ownerColumn, ownerKey,
                ownerRevision);
            try (PreparedStatement update = connection.prepareStatement("UPDATE " + table
                    + " SET world_id = ?, world_name = ?, x = ?, y = ?, z = ?, yaw = ?, pitch = ?, "
                    + "revision = ? WHERE " + predicate)) {
                // Placeholders 1 to 7 take the location and 8 the new revision. For homes 9 is the
                // owner, 10 the name and 11 the expected revision; for warps, with no owner, 9 is
                // the name and 10 the expected revision.
                int index = bindLocation(update, 1, location);
                update.setLong(index++, revision);
                index = bindKey(update, index, owner, name);
                update.setLong(index, expectedRevision);
                return update.executeUpdate() == 1 ? MutationResult.UPDATED : MutationResult.STALE;
            }
        });
    }

    /**
     * Creates the counter row at 0 if absent, then reads its current value. With MySQL the read
     * uses FOR UPDATE, so the row stays locked until the surrounding transaction ends; no such
     * clause is added for SQLite.
     */
    private long lock(
            final Connection connection,
            final String table,
            final String column,
            final String key
    ) throws SQLException {
        // The MySQL duplicate-key branch assigns the column to itself, so an existing counter
        // keeps its revision; SQLite's INSERT OR IGNORE leaves it unchanged the same way.
        final String upsert = dialect == SqlDialect.MYSQL
            ? "INSERT INTO " + table + " (" + column + ", revision) VALUES (?, 0) "
                + "ON DUPLICATE KEY UPDATE " + column + " = " + column
            : "INSERT OR IGNORE INTO " + table + " (" + column + ", revision) VALUES (?, 0)";
        try (PreparedStatement row = connection.prepareStatement(upsert)) {
            row.setString(1, key);
            row.executeUpdate();
        }
        final String lock = dialect == SqlDialect.MYSQL ? " FOR UPDATE" : "";
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT revision FROM " + table + " WHERE " + column + " = ?" + lock)) {
            select.setString(1, key);
            try (ResultSet rows = select.executeQuery()) {
                // The row was inserted or already present just above, so an empty result is
                // reported as an SQLException rather than treated as revision 0.
                if (!rows.next()) throw new SQLException("missing travel lock row");
                return rows.getLong(1);
            }
        }
    }

    /**
     * Writes currentRevision+1 to the counter and returns it. The caller must pass the value lock
     * just read, in the same transaction, or the counter could move backwards.
     */
    private static long nextRevision(
            final Connection connection,
            final String table,
            final String column,
            final String key,
            final long currentRevision
    ) throws SQLException {
        // Refuses to increment past Long.MAX_VALUE, where +1 would wrap to a negative revision.
        if (currentRevision == Long.MAX_VALUE) throw new SQLException("travel revision exhausted");
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE " + table + " SET revision = ? WHERE " + column + " = ?")) {
            update.setLong(1, currentRevision + 1L);
            update.setString(2, key);
            if (update.executeUpdate() != 1) {
                throw new SQLException("missing travel lock row");
            }
        }
        return currentRevision + 1L;
    }

    private static long countHomes(final Connection connection, final UUID owner)
            throws SQLException {
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT COUNT(*) FROM " + HOMES + " WHERE owner = ?")) {
            select.setString(1, owner.toString());
            try (ResultSet rows = select.executeQuery()) {
                // COUNT(*) always yields exactly one row, so the result of next is not checked.
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    /**
     * A null owner leaves out both the owner column and its placeholder. The fixed nine
     * placeholders cover the name, seven location columns and revision.
     */
    private static void insert(
            final Connection connection,
            final String table,
            final UUID owner,
            final String name,
            final SavedLocation location,
            final long revision
    ) throws SQLException {
        final String ownerColumn = owner == null ? "" : "owner, ";
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + table + " (" + ownerColumn + "name, "
                    + LOCATION_COLUMNS + ", revision) VALUES ("
                    + (owner == null ? "" : "?, ") + "?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // bindKey returns the next free index, after the owner if any and the name, and
            // bindLocation continues from there, so revision lands in the last slot.
            final int index = bindLocation(insert, bindKey(insert, 1, owner, name), location);
            insert.setLong(index, revision);
            insert.executeUpdate();
        }
    }

    private static Optional<StoredDestination> find(
            final Connection connection,
            final String table,
            final UUID owner,
            final String name
    ) throws SQLException {
        final String ownerPredicate = owner == null ? "" : "owner = ? AND ";
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT * FROM " + table + " WHERE " + ownerPredicate + "name = ?")) {
            bindKey(select, 1, owner, name);
            try (ResultSet rows = select.executeQuery()) {
                return rows.next() ? Optional.of(new StoredDestination(
                    rows.getString("name"), location(rows), rows.getLong("revision")))
                    : Optional.empty();
            }
        }
    }

    /**
     * Parameters are bound as strings in order starting at index 1. The returned map cannot be
     * modified.
     */
    private static Map<String, SavedLocation> locations(
            final Connection connection,
            final String sql,
            final String... parameters
    ) throws SQLException {
        final Map<String, SavedLocation> result = new LinkedHashMap<>();
        try (PreparedStatement select = connection.prepareStatement(sql)) {
            for (int index = 0; index < parameters.length; index++) {
                select.setString(index + 1, parameters[index]);
            }
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) result.put(rows.getString("name"), location(rows));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Reads by column name, so it works on any SELECT * over the homes or warps tables.
     */
    private static SavedLocation location(final ResultSet row) throws SQLException {
        return new SavedLocation(UUID.fromString(row.getString("world_id")),
            row.getString("world_name"), row.getDouble("x"), row.getDouble("y"), row.getDouble("z"),
            row.getFloat("yaw"), row.getFloat("pitch"));
    }

    /**
     * Binds the optional owner and then the name from index onward, and returns the next free
     * index so callers can keep binding after it.
     */
    private static int bindKey(
            final PreparedStatement statement,
            int index,
            final UUID owner,
            final String name
    ) throws SQLException {
        // A null owner binds nothing here, matching the SQL built by insert, find and mutate for
        // the warp tables.
        if (owner != null) statement.setString(index++, owner.toString());
        statement.setString(index++, name);
        return index;
    }

    /**
     * Binds seven values from index onward, in LOCATION_COLUMNS order, and returns the index after
     * the last one.
     */
    private static int bindLocation(
            final PreparedStatement statement,
            int index,
            final SavedLocation location
    ) throws SQLException {
        statement.setString(index++, location.worldId().toString());
        statement.setString(index++, location.worldName());
        statement.setDouble(index++, location.x());
        statement.setDouble(index++, location.y());
        statement.setDouble(index++, location.z());
        statement.setFloat(index++, location.yaw());
        statement.setFloat(index++, location.pitch());
        return index;
    }

    /**
     * One connection per call, with no explicit transaction; it is closed even when the work
     * throws.
     */
    private <T> T plain(final Work<T> work) throws SQLException {
        try (Connection connection = connections.connection()) { return work.run(connection); }
    }

    /**
     * Runs work in a transaction, with up to six attempts, each on a new connection. Failures that
     * retryable accepts are rolled back and retried after a short random sleep. Any other failure
     * is rolled back and rethrown at once.
     */
    private <T> T transaction(final Work<T> work) throws SQLException {
        SQLException last = null;
        for (int attempt = 0; attempt < 6; attempt++) {
            try (Connection connection = connections.connection()) {
                // The original auto-commit mode is restored in finally, but only once a commit or
                // rollback has succeeded.
                final boolean autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                boolean restored = false;
                try {
                    final T value = work.run(connection);
                    connection.commit();
                    restored = true;
                    return value;
                } catch (final SQLException | RuntimeException failure) {
                    try {
                        connection.rollback();
                        restored = true;
                    } catch (final SQLException rollbackFailure) {
                        failure.addSuppressed(rollbackFailure);
                        // When the rollback itself fails, the first failure is rethrown with the
                        // rollback error attached as suppressed; restored stays false, so the
                        // connection closes without its mode being reset.
                        throw failure;
                    }
                    if (!(failure instanceof SQLException sql) || !retryable(sql)) throw failure;
                    last = sql;
                } finally {
                    if (restored) connection.setAutoCommit(autoCommit);
                }
            }
            // No sleep follows the sixth attempt; the loop exits and the last retryable failure is
            // thrown.
            if (attempt == 5) break;
            // The upper bound grows with the attempt number: attempt 0 sleeps 5 to 24 ms, and
            // attempt 4 sleeps 5 to 124 ms, which spreads out competing retries.
            try { Thread.sleep(ThreadLocalRandom.current().nextLong(5L, 25L * (attempt + 1))); }
            catch (final InterruptedException interrupted) {
                // The interrupt flag is set again before the interruption is turned into an
                // SQLException, so callers can still see it.
                Thread.currentThread().interrupt();
                throw new SQLException("interrupted waiting for travel database lock", interrupted);
            }
        }
        // Only the break path reaches this line, and that iteration stored its retryable failure
        // in last, so last is not null here.
        throw Objects.requireNonNull(last);
    }

    /**
     * Walks the whole cause chain and checks every SQLException in it, so a retryable error
     * wrapped inside another exception still leads to a retry.
     */
    private boolean retryable(final SQLException failure) {
        for (Throwable candidate = failure; candidate != null; candidate = candidate.getCause()) {
            if (candidate instanceof SQLException sql) {
                final boolean retryable = switch (dialect) {
                    case MYSQL -> "40001".equals(sql.getSQLState())
                        || sql.getErrorCode() == 1_213 || sql.getErrorCode() == 1_205;
                    // SQLite error codes are masked to their low byte before comparison, so any
                    // code whose low byte is 5 or 6 counts as retryable.
                    case SQLITE -> (sql.getErrorCode() & 0xFF) == 5
                        || (sql.getErrorCode() & 0xFF) == 6;
                };
                if (retryable) return true;
            }
        }
        return false;
    }
}
