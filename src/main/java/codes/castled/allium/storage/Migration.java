/*
 * Holds one numbered schema change with SQL for every SqlDialect. The compact constructor rejects
 * versions below 1 and any dialect without a statement list, so a lookup by dialect never returns
 * null.
 */
package codes.castled.allium.storage;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One schema change with a statement list for each dialect.
 */
public record Migration(int version, String description, Map<SqlDialect, List<String>> statements) {
  public Migration {
    if (version < 1) throw new IllegalArgumentException("migration versions start at 1");
    Objects.requireNonNull(description, "description");
    // An immutable copy, so later changes to the caller's map can't add or remove dialects after
    // the check below.
    statements = Map.copyOf(statements);
    for (SqlDialect dialect : SqlDialect.values()) {
      if (!statements.containsKey(dialect)) {
        throw new IllegalArgumentException("migration " + version + " has no statements for " + dialect);
      }
    }
  }

  public static Migration of(int version, String description,
      List<String> sqlite, List<String> mysql) {
    return new Migration(version, description, Map.of(
        SqlDialect.SQLITE, List.copyOf(sqlite),
        SqlDialect.MYSQL, List.copyOf(mysql)));
  }
}
