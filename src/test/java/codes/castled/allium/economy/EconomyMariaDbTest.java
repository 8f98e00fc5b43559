/*
 * Runs pay, refusal, admin give and baltop on a real MariaDB. Connection values come from
 * ALLIUM_TEST_MARIADB_* variables, with defaults for all but the host. The test is skipped when
 * the host is unset or unreachable. Tables are dropped first, then config.yml is rewritten to
 * point at that database.
 */
package codes.castled.allium.economy;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import java.sql.SQLException;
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
        // assumeTrue aborts the test as skipped, not failed.
        assumeTrue(host != null, "no MariaDB for the tests (ALLIUM_TEST_MARIADB_HOST)");
        String port = System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_PORT", "3306");
        String database = System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_DATABASE", "allium_test");
        String user = System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_USER", "allium");
        String password = System.getenv().getOrDefault("ALLIUM_TEST_MARIADB_PASSWORD", "");
        // Starts from an empty schema so balances and the ranking hold; it also skips the test
        // when the server cannot be reached.
        EconomySchemaTest.clearMariaDb("jdbc:mariadb://" + host + ":" + port + "/" + database, user, password);
        try (StandInHarness s = StandInHarness.start(folder, "Vault", StandInHarness.replace(
                "type: \"SQLITE\"", "type: \"MARIADB\"", "host: \"localhost\"", "host: \"" + host + "\"",
                "port: 3306", "port: " + port, "database: \"allium\"", "database: \"" + database + "\"",
                "username: \"root\"", "username: \"" + user + "\"", "password: \"\"", "password: \"" + password + "\""))) {
            // A MARIADB setting runs under the MYSQL dialect.
            s.expect("Kits enabled on MYSQL");
            s.join("Mia op", "Ned allium.balance allium.pay");
            s.said("@as Ned /pay Mia 20", "[Ned] [Allium] Paid $19 to Mia ($1 tax).", "[Mia] [Allium] You received $19 from Ned.");
            s.said("@as Ned /pay Mia 500", "[Ned] [Allium] You don't have enough money for that.");
            s.said("@as Mia /eco give Ned 5", "[Mia] [Allium] Gave $5 to Ned. New balance: $85.");
            s.said("@as Ned /balance", "[Ned] [Allium] Balance: $85");
            // $100 + $19 = $119, $100 - $20 + $5 = $85, and the tax account holds the $1 tax.
            s.said("@as Mia /baltop", "1. Mia - $119", "2. Ned - $85", "3. Tax - $1");
        }
    }
}
