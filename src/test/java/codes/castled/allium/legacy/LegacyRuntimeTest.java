/*
 * Checks that the 1.16.5 runtime starts in its compatibility mode and answers basic home and
 * payment commands. The shared harness is driven with raw directives here rather than the join
 * helper. One test starts its own server in a temporary folder with a config key removed, to show
 * that startup writes the key back into config.yml.
 */
package codes.castled.allium.legacy;

import static codes.castled.allium.StandInHarness.assertSaid;

import codes.castled.allium.StandInHarness;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** The legacy runtime, started by AlliumBootstrap on a 1.16.5 stand-in server, answering players. */
class LegacyRuntimeTest {

    @RegisterExtension
    static final StandInHarness s = StandInHarness.at("1.16.5-R0.1-SNAPSHOT");

    @Test
    void startsInCompatibilityMode() {
        // The startup output is searched for the compatibility mode notice.
        assertSaid(s.server.output(), "compatibility mode");
    }

    @Test
    void homesAreSetListedAndVisited() {
        // @join with op gives Alice the permissions needed to set and list homes.
        List<String> out = s.out("@join Alice op", "@as Alice /sethome base", "@as Alice /homes", "@as Alice /home base");
        assertSaid(out, "[Alice] [Allium] Set the home base.");
        assertSaid(out, "[Alice] [Allium] Homes: base");
    }

    @Test
    void economyPaysBetweenPlayers() {
        List<String> out = s.out("@join Bob op", "@join Cara", "@perm Cara allium.balance true",
                "@as Bob /pay Cara 25", "@as Cara /balance");
        // Cara starts at 100, so a payment of 25 brings her to 125.00.
        assertSaid(out, "[Cara] [Allium] Balance: $125.00");
    }

    @Test
    void missingConfigKeyIsSyncedOnStart(@TempDir Path dir) throws Exception {
        try (StandInHarness h = StandInHarness.start(dir, "1.16.5-R0.1-SNAPSHOT", "",
                StandInHarness.replace("  currency-symbol-suffix: false\n", ""))) {
            assertSaid(h.server.output(), "Synced 1 missing key(s) into config.yml");
            // The restored key is checked in the file on disk as well as in the log.
            assertSaid(Files.readAllLines(dir.resolve("plugins/Allium/config.yml")), "currency-symbol-suffix: false");
        }
    }
}
