/*
 * Hands out JDBC connections. Every call gives the caller a connection of its own, in autocommit
 * mode, which the caller closes when done, normally with try-with-resources.
 */
package codes.castled.allium.storage;

import java.sql.Connection;
import java.sql.SQLException;

/** Supplier of ready-to-use database connections. */
@FunctionalInterface
public interface ConnectionSource {
    Connection connection() throws SQLException;
}
