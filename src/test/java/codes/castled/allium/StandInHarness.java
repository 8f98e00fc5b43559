package codes.castled.allium;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import codes.castled.standin.StandInServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The plug-in (target/classes) running in the stand-in server, in process: console lines in,
 * output lines (log and "[NAME] text") out. Async replies are awaited with a bounded poll.
 */
public final class StandInHarness implements AutoCloseable {

    public final StandInServer server;

    private StandInHarness(StandInServer server) {
        this.server = server;
    }

    /** A modern (1.21.4) server in folder with the named stand-in plug-ins (e.g. "PlaceholderAPI"). */
    public static StandInHarness start(Path folder, String standins) throws IOException {
        Files.createDirectories(folder.resolve("plugins"));
        return new StandInHarness(StandInServer.start(folder, null, standins, false, Path.of("target/classes")));
    }

    /** Rewrites a file of the plug-in's data folder (plugins/Allium/name), e.g. before a start. */
    public static void edit(Path folder, String name, UnaryOperator<String> change) throws IOException {
        Path file = folder.resolve("plugins/Allium").resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, change.apply(Files.exists(file) ? Files.readString(file) : ""));
    }

    /** Runs the lines and returns what was printed meanwhile. */
    public List<String> run(String... lines) {
        int from = server.output().size();
        for (String line : lines) {
            server.console(line);
        }
        return server.outputSince(from);
    }

    /** Runs the lines, then waits (at most 10 s) until a line printed since contains text. */
    public List<String> runUntil(String text, String... lines) {
        int from = server.output().size();
        run(lines);
        return await(from, text, 10_000);
    }

    /** Waits until a line printed since index from contains text; fails after millis. */
    public List<String> await(int from, String text, long millis) {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            List<String> out = server.outputSince(from);
            if (out.stream().anyMatch(line -> line.contains(text))) {
                return out;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return fail("no line with '" + text + "' in " + server.outputSince(from));
    }

    public static void assertSaid(List<String> out, String... texts) {
        for (String text : texts) {
            assertTrue(out.stream().anyMatch(line -> line.contains(text)), () -> "no line with '" + text + "' in " + out);
        }
    }

    public static void assertNotSaid(List<String> out, String text) {
        assertTrue(out.stream().noneMatch(line -> line.contains(text)), () -> "a line with '" + text + "' in " + out);
    }

    @Override
    public void close() {
        server.stop();
    }
}
