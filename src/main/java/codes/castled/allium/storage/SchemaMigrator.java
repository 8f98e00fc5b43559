/*
 * Brings a named component's tables up to its newest migration. It runs each pending migration's
 * statements for the configured dialect in list order, then records the new version in a shared
 * bookkeeping table keyed by component. Some failures on a repeat run are tolerated: a column or
 * index that was already added, or an index that was already dropped. This lets a migration that
 * stopped partway be run again. The bookkeeping table is created on demand before every version
 * read.
 */
package codes.castled.allium.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Applies numbered up-only migrations and remembers their version. */
public final class SchemaMigrator {
  /**
   * Holds one row per component, with its schema version and the clock reading from when that
   * version was last written.
   */
  public static final String TABLE = "allium_schema";

  private final ConnectionSource connections;
  private final SqlDialect dialect;
  /**
   * Supplies the applied_at value written with each version change, in whatever unit the caller
   * provides.
   */
  private final LongSupplier clock;

  public SchemaMigrator(ConnectionSource connections, SqlDialect dialect, LongSupplier clock) {
    this.connections = connections;
    this.dialect = dialect;
    this.clock = clock;
  }

  /** @return the component's resulting schema version */
  public int migrate(String component, List<Migration> migrations) throws SQLException {
    // The highest declared version, or 0 for an empty list. It is used to refuse a database that
    // is already beyond this list.
    int latest = migrations.stream().mapToInt(Migration::version).max().orElse(0);
    // Versions must be exactly 1..n in list order, so [1,2,4] fails at index 2. This lets the loop
    // below apply them in sequence without sorting.
    for (int i = 0; i < migrations.size(); i++) {
      if (migrations.get(i).version() != i + 1) {
        throw new IllegalArgumentException(component + " migrations must be numbered 1.." + migrations.size());
      }
    }
    try (Connection connection = connections.connection()) {
      try (Statement create = connection.createStatement()) {
        create.execute("CREATE TABLE IF NOT EXISTS " + TABLE
            + " (component VARCHAR(64) NOT NULL PRIMARY KEY,"
            + " version INT NOT NULL, applied_at BIGINT NOT NULL)");
      }
      int current = version(connection, component);
      if (current > latest) {
        throw new SQLException("the " + component + " schema is at version " + current
            + ", newer than this Allium build (" + latest + "); refusing to use it."
            + " Update Allium or restore a matching backup.");
      }
      for (Migration migration : migrations) {
        // Skips migrations that were already applied. With current 2 and versions 1..4, only 3 and
        // 4 run.
        if (migration.version() <= current) continue;
        try (Statement statement = connection.createStatement()) {
          for (String sql : migration.statements().get(dialect)) {
            try {
              // A failure that none of the three checks tolerates propagates. The stored version
              // then stays at the last migration that completed.
              statement.execute(sql);
            } catch (SQLException failure) {
              if (!duplicateAddedColumn(sql, failure)
                  && !duplicateCreatedIndex(connection, sql, failure)
                  && !missingDroppedIndex(sql, failure)) throw failure;
            }
          }
        }
        // The version is recorded after each migration rather than once at the end, so a later
        // failure keeps earlier progress.
        record(connection, component, current, migration.version());
        current = migration.version();
      }
      return current;
    }
  }

  /** Tolerates an ADD COLUMN whose column already exists. */
  private boolean duplicateAddedColumn(String sql, SQLException failure) {
    // Only an ALTER TABLE name ADD COLUMN statement qualifies, matched case-insensitively and
    // across lines.
    if (!sql.matches("(?is)^\\s*ALTER\\s+TABLE\\s+[A-Za-z0-9_]+\\s+ADD\\s+COLUMN\\s+.*")) {
      return false;
    }
    return switch (dialect) {
      // MySQL is matched by error code plus SQLState. SQLite is matched by error code 1 plus the
      // message text.
      case MYSQL -> failure.getErrorCode() == 1060 && "42S21".equals(failure.getSQLState());
      case SQLITE -> failure.getErrorCode() == 1
          && failure.getMessage() != null
          && failure.getMessage().contains("duplicate column name:");
    };
  }

  private boolean missingDroppedIndex(String sql, SQLException failure) {
    // Lets a DROP INDEX whose index is already gone count as done.
    if (!sql.matches("(?is)^\\s*DROP\\s+INDEX\\s+.*")) return false;
    return switch (dialect) {
      case MYSQL -> failure.getErrorCode() == 1091;
      case SQLITE -> failure.getMessage() != null && failure.getMessage().contains("no such index");
    };
  }

  /** Reports whether an identical index is already present. */
  private boolean duplicateCreatedIndex(Connection connection, String sql,
      SQLException failure) throws SQLException {
    // Matches only CREATE [UNIQUE] INDEX name ON table (columns) with plain identifiers. The
    // groups are the UNIQUE keyword, the index name, the table and the column list.
    Matcher statement = Pattern.compile(
        "(?i)^\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+([A-Za-z0-9_]+)\\s+"
            + "ON\\s+([A-Za-z0-9_]+)\\s*\\(([A-Za-z0-9_,\\s]+)\\)\\s*$").matcher(sql);
    if (!statement.matches()) return false;
    boolean duplicate = dialect == SqlDialect.MYSQL
        ? failure.getErrorCode() == 1061 && "42000".equals(failure.getSQLState())
        : failure.getErrorCode() == 1
            && failure.getMessage() != null
            && failure.getMessage().contains("already exists");
    // A clashing name is not enough. The existing index must also match in uniqueness and columns,
    // which is checked against JDBC metadata below.
    if (!duplicate) return false;

    boolean unique = statement.group(1) != null;
    List<String> columns = Arrays.stream(statement.group(4).split(","))
        .map(String::trim)
        .map(name -> name.toLowerCase(Locale.ROOT))
        .toList();
    // Keyed by ORDINAL_POSITION, so values come out in index order whatever order the metadata
    // rows arrive in.
    SortedMap<Short, String> indexedColumns = new TreeMap<>();
    try (ResultSet found = connection.getMetaData().getIndexInfo(
        connection.getCatalog(), null, statement.group(3), false, false)) {
      while (found.next()) {
        if (!statement.group(2).equalsIgnoreCase(found.getString("INDEX_NAME"))) {
          continue;
        }
        // NON_UNIQUE true under a UNIQUE statement, or false under a plain one, means a different
        // index holds this name, so the failure stands.
        if (unique == found.getBoolean("NON_UNIQUE")) return false;
        String column = found.getString("COLUMN_NAME");
        if (column == null) return false;
        indexedColumns.put(found.getShort("ORDINAL_POSITION"),
            column.toLowerCase(Locale.ROOT));
      }
    }
    // Statement columns (a, b) match only an index holding a at position 1 and b at position 2. A
    // missing, extra or reordered column rethrows, and so does finding no rows.
    return columns.equals(List.copyOf(indexedColumns.values()));
  }

  /** @return the stored version, or 0 before the component first runs */
  public int version(String component) throws SQLException {
    try (Connection connection = connections.connection()) {
      return version(connection, component);
    }
  }

  /**
   * Creates the table first, so a read before any migrate call returns 0 instead of failing.
   */
  private static int version(Connection connection, String component) throws SQLException {
    try (Statement create = connection.createStatement()) {
      create.execute("CREATE TABLE IF NOT EXISTS " + TABLE
          + " (component VARCHAR(64) NOT NULL PRIMARY KEY,"
          + " version INT NOT NULL, applied_at BIGINT NOT NULL)");
    }
    try (PreparedStatement query = connection.prepareStatement(
        "SELECT version FROM " + TABLE + " WHERE component = ?")) {
      query.setString(1, component);
      try (ResultSet found = query.executeQuery()) {
        return found.next() ? found.getInt(1) : 0;
      }
    }
  }

  private void record(Connection connection, String component, int from, int to)
      throws SQLException {
    try (PreparedStatement update = connection.prepareStatement(
        "UPDATE " + TABLE + " SET version = ?, applied_at = ?"
            + " WHERE component = ? AND version = ?")) {
      update.setInt(1, to);
      update.setLong(2, clock.getAsLong());
      update.setString(3, component);
      update.setInt(4, from);
      if (update.executeUpdate() == 1) return;
    }
    // Reached when no row was updated. Either the component has no row yet, or its stored version
    // is no longer from.
    try (PreparedStatement insert = connection.prepareStatement(
        "INSERT INTO " + TABLE + " (component, version, applied_at) VALUES (?, ?, ?)")) {
      insert.setString(1, component);
      insert.setInt(2, to);
      insert.setLong(3, clock.getAsLong());
      insert.executeUpdate();
    } catch (SQLException failure) {
      // The insert failure is swallowed only when the stored version has already reached to.
      // Otherwise it is rethrown.
      if (version(connection, component) < to) throw failure;
    }
  }
}
