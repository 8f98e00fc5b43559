/*
 * Lists the supported target dialects and maps a configured name to one, ignoring case and
 * surrounding spaces.
 */
package codes.castled.allium.storage;

import java.util.Locale;

/**
 * SQL dialects Allium can target.
 */
public enum SqlDialect {
  SQLITE,
  MYSQL;

  public static SqlDialect fromConfig(String raw) {
    // null falls through to the error, and MARIADB maps to MYSQL.
    return switch (raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT)) {
      case "SQLITE" -> SQLITE;
      case "MYSQL", "MARIADB" -> MYSQL;
      default -> throw new IllegalArgumentException(
          "database.type must be SQLITE or MYSQL, not '" + raw + "'");
    };
  }
}
