package codes.castled.allium.legacy;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The legacy runtime, started by AlliumBootstrap on a 1.16.5 stand-in server, answering players. */
class LegacyRuntimeTest extends LegacyStandIn {

    @Test
    void startsInCompatibilityMode() {
        assertSaid(server.output(), "compatibility mode");
    }

    @Test
    void homesAreSetListedAndVisited() {
        List<String> out = run("@join Alice op", "@as Alice /sethome base", "@as Alice /homes", "@as Alice /home base");
        assertSaid(out, "[Alice] [Allium] Set the home base.");
        assertSaid(out, "[Alice] [Allium] Homes: base");
    }

    @Test
    void economyPaysBetweenPlayers() {
        List<String> out = run("@join Bob op", "@join Cara", "@perm Cara allium.balance true",
                "@as Bob /pay Cara 25", "@as Cara /balance");
        assertSaid(out, "[Cara] [Allium] Balance: $125.00");
    }
}
