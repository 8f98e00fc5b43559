package codes.castled.allium.legacy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.standin.StandInServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The legacy runtime, started by AlliumBootstrap on a 1.16.5 stand-in server, answering players. */
class LegacyRuntimeTest {

    @TempDir
    static Path folder;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(folder.resolve("plugins"));
        server = StandInServer.start(folder, "1.16.5-R0.1-SNAPSHOT", "", false, Path.of("target/classes"));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static List<String> run(String... lines) {
        int from = server.output().size();
        for (String line : lines) {
            server.console(line);
        }
        return server.outputSince(from);
    }

    private static void assertSaid(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(line -> line.contains(text)), () -> "no line with '" + text + "' in " + out);
    }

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
