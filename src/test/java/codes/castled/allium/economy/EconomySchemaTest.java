/*
 * Builds EconomyEngine on each dialect, over connections configured as the plugin's database layer
 * opens them, and moves money. Each database test builds a ConnectionSource lambda and calls
 * payIntoANewAccount. That helper constructs the engine twice on one source, so both schema
 * creation and reuse of an existing schema run. clearMariaDb is shared with EconomyMariaDbTest and
 * skips the calling test when MariaDB is unreachable.
 */
package codes.castled.allium.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.SqlDialect;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The economy schema and engine on each database.type, with connections as DatabaseManager opens
 * them: an SQLite file in the data folder with foreign keys on and WAL, or MariaDB from the
 * database settings (on CI the ALLIUM_TEST_MARIADB_* variables .ci/run sets; skipped without them).
 */
class EconomySchemaTest {

    @Test
    void configNamesChooseTheDialect() {
        // The leading space and lower case are ignored.
        assertEquals(SqlDialect.SQLITE, SqlDialect.fromConfig(" sqlite"));
        assertEquals(SqlDialect.MYSQL, SqlDialect.fromConfig("MYSQL"));
        // mariadb is an alias for MYSQL.
        assertEquals(SqlDialect.MYSQL, SqlDialect.fromConfig("mariadb"));
        assertEquals("database.type must be SQLITE or MYSQL, not 'postgres'",
                assertThrows(IllegalArgumentException.class, () -> SqlDialect.fromConfig("postgres")).getMessage());
    }

    @Test
    void sqliteFileInTheDataFolder(@TempDir Path server) throws SQLException {
        String url = "jdbc:sqlite:" + server.resolve("plugins/Allium").toFile().getAbsolutePath() + "/allium.db";
        // The parent folders must exist before SQLite can create the database file.
        server.resolve("plugins/Allium").toFile().mkdirs();
        // In SQLite, foreign_keys and busy_timeout apply per connection, so each connection gets
        // them. The 5000 ms timeout makes a locked database wait, not fail at once.
        ConnectionSource source = () -> {
            Connection connection = DriverManager.getConnection(url);
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA foreign_keys=ON");
                statement.execute("PRAGMA busy_timeout=5000");
            }
            return connection;
        };
        try (Connection connection = source.connection(); Statement statement = connection.createStatement()) {
            // WAL mode is stored in the database file, so setting it once covers later
            // connections.
            statement.execute("PRAGMA journal_mode=WAL");
        }
        payIntoANewAccount(source, SqlDialect.SQLITE);
    }

    @Test
    void mariadbFromTheDatabaseSettings() throws SQLException {
        String host = System.getenv("ALLIUM_TEST_MARIADB_HOST");
        assumeTrue(host != null, "no MariaDB for the tests (ALLIUM_TEST_MARIADB_HOST)");
        String url = "jdbc:mariadb://" + host + ":" + System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_PORT", "3306")
                + "/" + System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_DATABASE", "allium_test");
        ConnectionSource source = () -> DriverManager.getConnection(url,
                System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_USER", "allium"),
                System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_PASSWORD", ""));
        clearMariaDb(url, System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_USER", "allium"),
                System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_PASSWORD", ""));
        payIntoANewAccount(source, SqlDialect.MYSQL);
    }

    /** Connects to MariaDB (the test is skipped when it cannot) and drops earlier runs' tables for a fresh schema. */
    static void clearMariaDb(String url, String user, String password) throws SQLException {
        Connection probe;
        try {
            probe = DriverManager.getConnection(url, user, password);
        } catch (SQLException unreachable) {
            // assumeTrue(false) always throws to skip the test; the return only lets the compiler
            // see probe as assigned below.
            assumeTrue(false, "MariaDB not reachable at " + url + ": " + unreachable.getMessage());
            return;
        }
        try (Connection connection = probe; Statement statement = connection.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery("SHOW TABLES")) {
                while (rows.next()) tables.add(rows.getString(1));
            }
            // With checks off, tables drop in any order even when others reference them; they are
            // turned back on for the same connection.
            statement.execute("SET FOREIGN_KEY_CHECKS=0");
            // Backticks quote each name as read from SHOW TABLES.
            for (String table : tables) statement.execute("DROP TABLE `" + table + "`");
            statement.execute("SET FOREIGN_KEY_CHECKS=1");
        }
    }

    /** Builds the engine twice (migrating, then finding the schema in place) and moves money. */
    private static void payIntoANewAccount(ConnectionSource source, SqlDialect dialect) throws SQLException {
        EconomySettings settings = EconomySettings.defaults();
        // A policy that allows every payment.
        EconomyEngine.PaymentPolicy anyone = (connection, from, to) -> true;
        EconomyEngine engine = new EconomyEngine(source, dialect, settings, anyone);
        UUID account = UUID.randomUUID();
        assertInstanceOf(EconomyResult.Committed.class, engine.execute(engine.request(UUID.randomUUID(), "OPEN",
                account.toString(), EconomyRequest.Kind.OPEN, "SYSTEM", account, null, settings.starting())));
        // A second engine on the same source must find the schema already in place.
        engine = new EconomyEngine(source, dialect, settings, anyone);
        assertInstanceOf(EconomyResult.Committed.class, engine.execute(engine.request(UUID.randomUUID(), "TEST",
                "deposit-1", EconomyRequest.Kind.DEPOSIT, "test", account, null, new Money(250))));
        EconomyResult.Found balance = assertInstanceOf(EconomyResult.Found.class, engine.balance(account));
        // 10_250 minor units means the default starting balance of 10_000 plus the 250 deposited.
        assertEquals(new Money(10_250), balance.book());
    }
}
