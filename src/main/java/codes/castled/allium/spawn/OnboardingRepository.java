/*
 * Keeps a per-player onboarding ledger of one row, keyed by the UUID string. Each step is a
 * timestamp column that stays 0 until the step is done. begin inserts the row when it is missing
 * and then reads it back. The claim and mark methods each run an UPDATE that only changes a column
 * still at 0, so their boolean tells the caller whether it was the one that recorded the step.
 * migrate must run first so the table exists, and State exposes a loaded row, where any positive
 * timestamp counts as done.
 */
package codes.castled.allium.spawn;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.Migration;
import codes.castled.allium.storage.SchemaMigrator;
import codes.castled.allium.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Durable first-join steps that must survive restarts and never run twice. */
public final class OnboardingRepository {
  public static final String COMPONENT = "onboarding";
  public static final String TABLE = "allium_onboarding";

  /**
   * Every column defaults to 0 or to an empty string, so a fresh row means that no step has
   * happened yet. That zero is the sentinel every conditional UPDATE below tests against.
   */
  private static final String CREATE_TABLE =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE
          + " ("
          + "player_uuid CHAR(36) NOT NULL PRIMARY KEY, "
          + "announced_at BIGINT NOT NULL DEFAULT 0, "
          + "placed_at BIGINT NOT NULL DEFAULT 0, "
          + "kit_granted_at BIGINT NOT NULL DEFAULT 0, "
          + "kit_name VARCHAR(64) NOT NULL DEFAULT '', "
          + "completed_at BIGINT NOT NULL DEFAULT 0"
          + ")";

  /**
   * Version 1 carries two statement lists: the plain CREATE, and the same CREATE with an InnoDB
   * engine clause. SchemaMigrator decides which list applies to the dialect.
   */
  public static final List<Migration> MIGRATIONS =
      List.of(
          Migration.of(
              1,
              "first-join onboarding ledger",
              List.of(CREATE_TABLE),
              List.of(CREATE_TABLE + " ENGINE=InnoDB")));

  private final ConnectionSource connections;
  private final SqlDialect dialect;
  /**
   * The clock supplies the step timestamps and is also passed to SchemaMigrator.
   */
  private final LongSupplier clock;

  public OnboardingRepository(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
    this.connections = Objects.requireNonNull(connections, "connections");
    this.dialect = Objects.requireNonNull(dialect, "dialect");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  public int migrate() throws SQLException {
    // Must run before any other method, or the table may not exist yet.
    return new SchemaMigrator(connections, dialect, clock).migrate(COMPONENT, MIGRATIONS);
  }

  /**
   * Returns empty when no row has this UUID. Columns are read by position in SELECT order, so the
   * column list and the State constructor arguments must stay aligned.
   */
  public Optional<State> load(UUID player) throws SQLException {
    Objects.requireNonNull(player, "playerId");
    String sql =
        "SELECT announced_at, placed_at, kit_granted_at, kit_name, completed_at FROM "
            + TABLE
            + " WHERE player_uuid = ?";
    try (Connection conn = connections.connection();
        PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setString(1, player.toString());
      try (ResultSet rs = stmt.executeQuery()) {
        if (!rs.next()) {
          return Optional.empty();
        }
        return Optional.of(
            new State(
                player,
                rs.getLong(1),
                rs.getLong(2),
                rs.getLong(3),
                rs.getString(4),
                rs.getLong(5)));
      }
    }
  }

  /** Ensures the ledger row exists; reused across restarts so completed steps can skip. */
  public State begin(UUID player) throws SQLException {
    Objects.requireNonNull(player, "playerId");
    // Both forms leave an existing row untouched. Calling begin again after a restart therefore
    // keeps the timestamps already recorded.
    String sql =
        dialect == SqlDialect.SQLITE
            ? "INSERT OR IGNORE INTO "
                + TABLE
                + " (player_uuid, announced_at, placed_at, kit_granted_at, kit_name, completed_at)"
                + " VALUES (?, 0, 0, 0, '', 0)"
            : "INSERT IGNORE INTO "
                + TABLE
                + " (player_uuid, announced_at, placed_at, kit_granted_at, kit_name, completed_at)"
                + " VALUES (?, 0, 0, 0, '', 0)";
    try (Connection conn = connections.connection();
        PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setString(1, player.toString());
      stmt.executeUpdate();
    }
    // Reads the row back so the caller gets the stored state, whether the row was just inserted or
    // already existed. A row still missing at this point is reported as an SQLException.
    return load(player)
        .orElseThrow(() -> new SQLException("onboarding row missing after insert for " + player));
  }

  /** Atomically claims the announcement; only the first caller succeeds. */
  public boolean claimAnnounce(UUID player) throws SQLException {
    Objects.requireNonNull(player, "playerId");
    // Clamped to at least 1 because 0 means "not yet". A clock reading of 0 stores 1, which still
    // counts as announced.
    long now = Math.max(1L, clock.getAsLong());
    // The "announced_at = 0" condition makes this a compare-and-set. A repeated or concurrent
    // caller updates no row and gets false, and so does a player with no row.
    String sql = "UPDATE " + TABLE + " SET announced_at = ? WHERE player_uuid = ? AND announced_at = 0";
    try (Connection conn = connections.connection();
        PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setLong(1, now);
      stmt.setString(2, player.toString());
      return stmt.executeUpdate() == 1;
    }
  }

  /**
   * Follows the same one-shot pattern as claimAnnounce and returns true only for the call that
   * first records placement.
   */
  public boolean markPlaced(UUID player) throws SQLException {
    Objects.requireNonNull(player, "playerId");
    long now = Math.max(1L, clock.getAsLong());
    String sql = "UPDATE " + TABLE + " SET placed_at = ? WHERE player_uuid = ? AND placed_at = 0";
    try (Connection conn = connections.connection();
        PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setLong(1, now);
      stmt.setString(2, player.toString());
      return stmt.executeUpdate() == 1;
    }
  }

  /** Records the granted kit once; only the first claim succeeds. */
  public boolean claimKit(UUID player, String kitName) throws SQLException {
    Objects.requireNonNull(player, "playerId");
    // A null name becomes empty. The name is trimmed and then cut to 64 characters to fit the
    // VARCHAR(64) column, so a 70-character name keeps its first 64.
    String name = kitName == null ? "" : kitName.trim();
    if (name.length() > 64) {
      name = name.substring(0, 64);
    }
    long now = Math.max(1L, clock.getAsLong());
    String sql =
        "UPDATE "
            + TABLE
            + " SET kit_granted_at = ?, kit_name = ? WHERE player_uuid = ? AND kit_granted_at = 0";
    try (Connection conn = connections.connection();
        PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setLong(1, now);
      stmt.setString(2, name);
      stmt.setString(3, player.toString());
      return stmt.executeUpdate() == 1;
    }
  }

  /** Clears a kit claim while onboarding is not yet completed. */
  public boolean releaseKit(UUID player) throws SQLException {
    Objects.requireNonNull(player, "playerId");
    // Not conditioned on kit_granted_at, so it returns true for any uncompleted row, even one with
    // no kit recorded. It returns false once completed_at is set or when no row exists.
    String sql =
        "UPDATE "
            + TABLE
            + " SET kit_granted_at = 0, kit_name = '' WHERE player_uuid = ? AND completed_at = 0";
    try (Connection conn = connections.connection();
        PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setString(1, player.toString());
      return stmt.executeUpdate() == 1;
    }
  }

  public boolean markCompleted(UUID player) throws SQLException {
    Objects.requireNonNull(player, "playerId");
    long now = Math.max(1L, clock.getAsLong());
    // Completion is recorded once; later calls update nothing and return false.
    String sql = "UPDATE " + TABLE + " SET completed_at = ? WHERE player_uuid = ? AND completed_at = 0";
    try (Connection conn = connections.connection();
        PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setLong(1, now);
      stmt.setString(2, player.toString());
      return stmt.executeUpdate() == 1;
    }
  }

  /**
   * Holds one ledger row as read by load. kitName is the empty string while no kit is recorded.
   */
  public record State(
      UUID playerId,
      long announcedAt,
      long placedAt,
      long kitGrantedAt,
      String kitName,
      long completedAt) {
    public boolean announced() {
      // A positive value means the step is done, so the row default of 0 reads as pending.
      return announcedAt > 0L;
    }

    public boolean placed() {
      return placedAt > 0L;
    }

    public boolean kitGranted() {
      return kitGrantedAt > 0L;
    }

    public boolean completed() {
      return completedAt > 0L;
    }
  }
}
