package codes.castled.allium.legacy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.standin.StandInServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Shared set-up of the legacy runtime tests: one 1.16.5 stand-in server per test class, running
 * the plug-in from target/classes, and helpers that feed console lines and look at what was said.
 * Each test uses its own player names, so tests of one class can share the server.
 */
abstract class LegacyStandIn {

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

    /** Runs console lines (commands or @ actions) and returns what was printed meanwhile, less the command echoes. */
    static List<String> run(String... lines) {
        int from = server.output().size();
        for (String line : lines) {
            server.console(line);
        }
        List<String> out = new ArrayList<>(server.outputSince(from));
        out.removeIf(line -> line.contains(" issued server command: "));
        return out;
    }

    /** Joins players: "Name" plainly, "Name op" as operator, "Name perm.a perm.b" with those nodes. */
    static void join(String... players) {
        for (String spec : players) {
            String[] parts = spec.split(" ");
            boolean op = parts.length > 1 && parts[1].equals("op");
            run("@join " + parts[0] + (op ? " op" : ""));
            for (int i = op ? 2 : 1; i < parts.length; i++) {
                run("@perm " + parts[0] + " " + parts[i] + " true");
            }
        }
    }

    /** Runs /command lines as one player. */
    static List<String> as(String player, String... commands) {
        String[] lines = new String[commands.length];
        for (int i = 0; i < commands.length; i++) {
            lines[i] = "@as " + player + " " + commands[i];
        }
        return run(lines);
    }

    /** The stand-in's one-line account of a player (position, health, mode, speeds, items...). */
    static String state(String player) {
        return run("@state " + player).stream().filter(line -> line.startsWith("(state ")).findFirst().orElse("");
    }

    /** The id of the newest living entity of a type, as the stand-in lists it ("WOLF#1001" gives 1001). */
    static String newest(String type) {
        String id = "";
        for (String line : run("@entities")) {
            if (line.startsWith("(entity) " + type + "#")) id = line.substring(line.indexOf('#') + 1).split(" ")[0];
        }
        return id;
    }

    static void assertSaid(List<String> out, String... texts) {
        for (String text : texts) {
            assertTrue(out.stream().anyMatch(line -> line.contains(text)), () -> "no line with '" + text + "' in " + out);
        }
    }

    static void assertNotSaid(List<String> out, String text) {
        assertFalse(out.stream().anyMatch(line -> line.contains(text)), () -> "a line with '" + text + "' in " + out);
    }
}
