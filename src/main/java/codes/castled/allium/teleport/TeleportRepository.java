/*
 * Persists per-owner named locations and per-command cooldown deadlines in two SQL tables. Upserts
 * are written as ON DUPLICATE KEY UPDATE for MySQL and as ON CONFLICT otherwise. Public methods
 * validate their arguments, take a connection from the ConnectionSource for the call and close it.
 * They delegate writes to the private connection-taking save and saveCooldown, so saveHistory can
 * run several writes in one transaction. importLocation instead works on a caller-supplied
 * connection, which it leaves open. The tables come from migrate, the only place the LongSupplier
 * clock is used, passed on to SchemaMigrator.
 */
package codes.castled.allium.teleport;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/** Owns {@code allium_teleport_*} persistence for durable warps, homes, back, and cooldowns. */
public final class TeleportRepository {
	/** Shared premigration component registry name. */
	public static final String COMPONENT = "teleports";
	/** Durable locations table. */
	public static final String LOCATIONS_TABLE = "allium_teleport_locations";
	/** Durable cooldown table. */
	public static final String COOLDOWNS_TABLE = "allium_teleport_cooldowns";

	/**
	 * One or more lowercase ASCII letters: home passes, while Home and tp2 are rejected.
	 */
	private static final Pattern COMMAND = Pattern.compile("[a-z]+");
	/**
	 * Owner and world ids are stored as UUID strings, and (owner, slot) is the key that the
	 * upserts in save conflict on.
	 */
	private static final String CREATE_LOCATIONS = "CREATE TABLE IF NOT EXISTS " + LOCATIONS_TABLE
			+ " (owner CHAR(36) NOT NULL, slot VARCHAR(64) NOT NULL, world_id CHAR(36) NOT NULL,"
			+ " world_name VARCHAR(255) NOT NULL, x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,"
			+ " yaw FLOAT NOT NULL, pitch FLOAT NOT NULL, PRIMARY KEY (owner, slot))";
	/**
	 * One deadline per owner and command, the conflict target of saveCooldown; until_at holds the
	 * caller's long unchanged.
	 */
	private static final String CREATE_COOLDOWNS = "CREATE TABLE IF NOT EXISTS " + COOLDOWNS_TABLE
			+ " (owner CHAR(36) NOT NULL, command VARCHAR(64) NOT NULL, until_at BIGINT NOT NULL,"
			+ " PRIMARY KEY (owner, command))";

	/** Schema migration owned by the teleport module. */
	public static final List<Migration> MIGRATIONS = List.of(Migration.of(1, "teleport locations and cooldowns",
			List.of(CREATE_LOCATIONS, CREATE_COOLDOWNS),
			List.of(CREATE_LOCATIONS + " ENGINE=InnoDB", CREATE_COOLDOWNS + " ENGINE=InnoDB")));

	private final ConnectionSource connections;
	private final SqlDialect dialect;
	private final LongSupplier clock;

	/** Create a teleport repository from the shared Allium storage boundary. */
	public TeleportRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
		this.connections = Objects.requireNonNull(connections, "connections");
		this.dialect = Objects.requireNonNull(dialect, "dialect");
		this.clock = Objects.requireNonNull(clock, "clock");
	}

	/** Apply teleport-owned schema migrations. */
	public int migrate() throws SQLException {
		// Versioning is delegated to SchemaMigrator under the teleports component name, and its
		// count is returned as is.
		return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, MIGRATIONS);
	}

	/** Load a location slot for an owner. */
	public Optional<SavedLocation> load(UUID owner, String slot) throws SQLException {
		Objects.requireNonNull(owner, "owner");
		validateSlot(slot);
		try (Connection connection = connections.connection();
			 PreparedStatement statement = connection.prepareStatement(
					 "SELECT world_id, world_name, x, y, z, yaw, pitch FROM " + LOCATIONS_TABLE
							 + " WHERE owner = ? AND slot = ?")) {
			statement.setString(1, owner.toString());
			statement.setString(2, slot);
			try (ResultSet row = statement.executeQuery()) {
				// At most one row can match because (owner, slot) is the primary key; columns are
				// read by position in SELECT order.
				return row.next() ? Optional.of(new SavedLocation(UUID.fromString(row.getString(1)),
						row.getString(2), row.getDouble(3), row.getDouble(4), row.getDouble(5),
						row.getFloat(6), row.getFloat(7))) : Optional.empty();
			}
		}
	}

	/**
	 * Load group spawns stored under the zero owner in {@code spawn:} slots.
	 * The returned map keys are group names.
	 */
	public Map<String, SavedLocation> loadGroupSpawns() throws SQLException {
		final Map<String, SavedLocation> result = new LinkedHashMap<>();
		try (Connection connection = connections.connection();
			 PreparedStatement statement = connection.prepareStatement(
					 "SELECT slot, world_id, world_name, x, y, z, yaw, pitch FROM "
							 + LOCATIONS_TABLE + " WHERE owner = ? AND slot LIKE 'spawn:%'")) {
			// Group spawns share the locations table under one fixed owner id, which keeps them
			// apart from player rows.
			statement.setString(1, new UUID(0L, 0L).toString());
			try (ResultSet row = statement.executeQuery()) {
				while (row.next()) {
					// Strips the prefix, so slot spawn:default becomes key default.
					result.put(row.getString(1).substring("spawn:".length()), new SavedLocation(
							UUID.fromString(row.getString(2)), row.getString(3), row.getDouble(4), row.getDouble(5),
							row.getDouble(6), row.getFloat(7), row.getFloat(8)));
				}
			}
		}
		// Map.copyOf makes the result unmodifiable, and its iteration order is unspecified rather
		// than row order.
		return Map.copyOf(result);
	}

	/** Upsert one location slot. */
	public void save(UUID owner, String slot, SavedLocation location) throws SQLException {
		Objects.requireNonNull(owner, "owner");
		validateSlot(slot);
		Objects.requireNonNull(location, "location");
		try (Connection connection = connections.connection()) {
			save(connection, owner, slot, location);
		}
	}

	/** Load every cooldown expiry for a player. */
	public Map<String, Long> loadCooldowns(UUID owner) throws SQLException {
		Objects.requireNonNull(owner, "owner");
		final Map<String, Long> result = new LinkedHashMap<>();
		try (Connection connection = connections.connection();
			 PreparedStatement statement = connection.prepareStatement(
					 "SELECT command, until_at FROM " + COOLDOWNS_TABLE
							 + " WHERE owner = ? ORDER BY command")) {
			statement.setString(1, owner.toString());
			try (ResultSet row = statement.executeQuery()) {
				while (row.next()) {
					result.put(row.getString(1), row.getLong(2));
				}
			}
		}
		// Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the ORDER
		// BY does not survive in it.
		return Map.copyOf(result);
	}

	/** Upsert one command cooldown expiry. */
	public void saveCooldown(UUID owner, String command, long untilAt) throws SQLException {
		validateCooldown(owner, command, untilAt);
		try (Connection connection = connections.connection()) {
			saveCooldown(connection, owner, command, untilAt);
		}
	}

	/** Atomically persist the return point and successful command cooldown. */
	public void saveSuccess(UUID owner, SavedLocation origin, String command, long untilAt)
			throws SQLException {
		validateCooldown(owner, command, untilAt);
		// Validating before Map.of makes a bad command or deadline fail with the cooldown message;
		// saveHistory validates again.
		saveHistory(owner, origin, Map.of(command, untilAt));
	}

	/**
	 * Atomically persist return history plus any number of cooldown expiries, or nothing.
	 */
	public void saveHistory(UUID owner, SavedLocation origin, Map<String, Long> cooldowns)
			throws SQLException {
		Objects.requireNonNull(owner, "owner");
		Objects.requireNonNull(origin, "origin");
		// Map.copyOf snapshots the map and throws on null keys or values, so such input fails
		// before any connection is taken.
		final Map<String, Long> copy = Map.copyOf(cooldowns);
		copy.forEach((command, untilAt) -> validateCooldown(owner, command, untilAt));
		try (Connection connection = connections.connection()) {
			// Saved so that the connection goes back in the auto-commit mode it arrived in.
			final boolean autoCommit = connection.getAutoCommit();
			connection.setAutoCommit(false);
			boolean completed = false;
			Throwable failure = null;
			try {
				// The back slot and every cooldown share one transaction. If the second cooldown
				// insert fails, the back row and the first cooldown are rolled back too.
				save(connection, owner, "back", origin);
				for (Map.Entry<String, Long> entry : copy.entrySet()) {
					saveCooldown(connection, owner, entry.getKey(), entry.getValue());
				}
				connection.commit();
				completed = true;
			} catch (SQLException | RuntimeException | Error exception) {
				failure = exception;
				try {
					connection.rollback();
					// completed means the transaction ended by commit or rollback; only then is
					// auto-commit restored, so after a failed rollback the connection is left as
					// it is.
					completed = true;
				} catch (SQLException rollback) {
					exception.addSuppressed(rollback);
				}
				// Rethrows the original failure; because the multi-catch variable is effectively
				// final, precise rethrow keeps the throws clause at SQLException.
				throw exception;
			} finally {
				if (completed) {
					try {
						connection.setAutoCommit(autoCommit);
					} catch (SQLException restore) {
						// A restore error is thrown only when the writes succeeded; otherwise it
						// is attached to the original failure, which stays primary.
						if (failure == null) {
							throw restore;
						}
						failure.addSuppressed(restore);
					}
				}
			}
		}
	}

	/** Result of non-destructively importing one slot. */
	public enum ImportResult {CREATED, PRESENT, NEWER}

	/**
	 * Import a slot only when absent; an exact match is idempotently present and
	 * any conflicting value is retained as the newer destination.
	 */
	public ImportResult importLocation(Connection connection, UUID owner, String slot,
			SavedLocation location) throws SQLException {
		Objects.requireNonNull(owner, "owner");
		validateSlot(slot);
		Objects.requireNonNull(location, "location");
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT world_id, world_name, x, y, z, yaw, pitch FROM " + LOCATIONS_TABLE
						+ " WHERE owner = ? AND slot = ?")) {
			statement.setString(1, owner.toString());
			statement.setString(2, slot);
			try (ResultSet row = statement.executeQuery()) {
				if (row.next()) {
					final SavedLocation destination = new SavedLocation(UUID.fromString(row.getString(1)),
							row.getString(2), row.getDouble(3), row.getDouble(4), row.getDouble(5),
							row.getFloat(6), row.getFloat(7));
					// Decided by SavedLocation.equals; a differing existing row is left untouched
					// and reported as NEWER rather than overwritten.
					return destination.equals(location) ? ImportResult.PRESENT : ImportResult.NEWER;
				}
			}
		}
		// Writes on the caller's connection, so commit, rollback and close are left to the caller.
		save(connection, owner, slot, location);
		return ImportResult.CREATED;
	}

	/** Snapshot every owner's location stored in one slot. */
	public Map<UUID, SavedLocation> slot(String slot) throws SQLException {
		validateSlot(slot);
		final Map<UUID, SavedLocation> result = new LinkedHashMap<>();
		try (Connection connection = connections.connection();
			 PreparedStatement statement = connection.prepareStatement(
					 "SELECT owner, world_id, world_name, x, y, z, yaw, pitch FROM " + LOCATIONS_TABLE
							 + " WHERE slot = ?")) {
			statement.setString(1, slot);
			try (ResultSet row = statement.executeQuery()) {
				while (row.next()) {
					result.put(UUID.fromString(row.getString(1)), new SavedLocation(
							UUID.fromString(row.getString(2)), row.getString(3), row.getDouble(4),
							row.getDouble(5), row.getDouble(6), row.getFloat(7), row.getFloat(8)));
				}
			}
		}
		// Unlike the other readers, this returns the LinkedHashMap itself, mutable and in row
		// order.
		return result;
	}

	/**
	 * Shared by save, saveHistory and importLocation, so the upsert joins whatever connection, and
	 * therefore transaction, the caller holds.
	 */
	private void save(Connection connection, UUID owner, String slot, SavedLocation location)
			throws SQLException {
		// Either branch overwrites every location column of an existing (owner, slot) row, so
		// re-saving a slot replaces it entirely.
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO " + LOCATIONS_TABLE + " (owner, slot, world_id, world_name, x, y, z, yaw, pitch)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
						+ (dialect == SqlDialect.MYSQL
						? " ON DUPLICATE KEY UPDATE world_id = VALUES(world_id), world_name = VALUES(world_name),"
						+ " x = VALUES(x), y = VALUES(y), z = VALUES(z), yaw = VALUES(yaw), pitch = VALUES(pitch)"
						: " ON CONFLICT(owner, slot) DO UPDATE SET world_id = excluded.world_id,"
						+ " world_name = excluded.world_name, x = excluded.x, y = excluded.y, z = excluded.z,"
						+ " yaw = excluded.yaw, pitch = excluded.pitch"))) {
			// Parameter indexes follow the column list of the INSERT, and UUIDs are bound in their
			// string form.
			statement.setString(1, owner.toString());
			statement.setString(2, slot);
			statement.setString(3, location.worldId().toString());
			statement.setString(4, location.worldName());
			statement.setDouble(5, location.x());
			statement.setDouble(6, location.y());
			statement.setDouble(7, location.z());
			statement.setFloat(8, location.yaw());
			statement.setFloat(9, location.pitch());
			statement.executeUpdate();
		}
	}

	/**
	 * Same dialect split as save, keyed on (owner, command); only until_at is replaced on
	 * conflict.
	 */
	private void saveCooldown(Connection connection, UUID owner, String command, long untilAt)
			throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO " + COOLDOWNS_TABLE + " (owner, command, until_at) VALUES (?, ?, ?)"
						+ (dialect == SqlDialect.MYSQL ? " ON DUPLICATE KEY UPDATE until_at = VALUES(until_at)"
						: " ON CONFLICT(owner, command) DO UPDATE SET until_at = excluded.until_at"))) {
			statement.setString(1, owner.toString());
			statement.setString(2, command);
			statement.setLong(3, untilAt);
			statement.executeUpdate();
		}
	}

	private static void validateSlot(String slot) {
		Objects.requireNonNull(slot, "slot");
		// Blank slots are rejected, and 64 matches the width of the slot column.
		if (slot.isBlank() || slot.length() > 64) {
			throw new IllegalArgumentException("slot must contain 1 to 64 characters");
		}
	}

	private static void validateCooldown(UUID owner, String command, long untilAt) {
		Objects.requireNonNull(owner, "owner");
		Objects.requireNonNull(command, "command");
		if (!COMMAND.matcher(command).matches()) {
			throw new IllegalArgumentException("command must match [a-z]+");
		}
		// Zero is accepted, and the deadline is not compared with any clock here.
		if (untilAt < 0L) {
			throw new IllegalArgumentException("cooldown deadline must be nonnegative");
		}
	}
}
