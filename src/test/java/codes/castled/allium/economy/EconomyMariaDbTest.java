package codes.castled.allium.economy;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The economy on MariaDB (database.type MARIADB in config.yml), with the database .ci/run starts
 * (ALLIUM_TEST_MARIADB_*); skipped when there is none or it is unreachable.
 */
class EconomyMariaDbTest {

    @Test
    void paysAndRanksOnMariaDb(@TempDir Path folder) throws SQLException {
        String host = System.getenv("ALLIUM_TEST_MARIADB_HOST");
        assumeTrue(host != null, "no MariaDB for the tests (ALLIUM_TEST_MARIADB_HOST)");
        String port = System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_PORT", "3306");
        String database = System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_DATABASE", "allium_test");
        String user = System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_USER", "allium");
        String password = System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_PASSWORD", "");
        Connection probe;
        try {
            probe = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + database, user, password);
        } catch (SQLException unreachable) {
            assumeTrue(false, "MariaDB not reachable: " + unreachable.getMessage());
            return;
        }
        // A fresh schema: earlier runs' tables are dropped first.
        try (Connection connection = probe; Statement statement = connection.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery("SHOW TABLES")) {
                while (rows.next()) tables.add(rows.getString(1));
            }
            statement.execute("SET FOREIGN_KEY_CHECKS=0");
            for (String table : tables) statement.execute("DROP TABLE `" + table + "`");
            statement.execute("SET FOREIGN_KEY_CHECKS=1");
        }
        try (StandInHarness s = StandInHarness.start(folder, "Vault", StandInHarness.replace(
                "type: \"SQLITE\"", "type: \"MARIADB\"", "host: \"localhost\"", "host: \"" + host + "\"",
                "port: 3306", "port: " + port, "database: \"allium\"", "database: \"" + database + "\"",
                "username: \"root\"", "username: \"" + user + "\"", "password: \"\"", "password: \"" + password + "\""))) {
            s.expect("Kits enabled on MYSQL");
            s.join("Mia op", "Ned").perm("Ned", "allium.balance", "allium.pay");
            s.said("@as Ned /pay Mia 20", "[Ned] [Allium] Paid $19 to Mia ($1 tax).", "[Mia] [Allium] You received $19 from Ned.");
            s.said("@as Ned /pay Mia 500", "[Ned] [Allium] You don't have enough money for that.");
            s.said("@as Mia /eco give Ned 5", "[Mia] [Allium] Gave $5 to Ned. New balance: $85.");
            s.said("@as Ned /balance", "[Ned] [Allium] Balance: $85");
            s.said("@as Mia /baltop", "1. Mia - $119", "2. Ned - $85", "3. Tax - $1");
        }
    }
}
