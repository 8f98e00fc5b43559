package codes.castled.allium;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import codes.castled.standin.StandInServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The plug-in (target/classes) running in the stand-in server in-process, driven by console lines.
 * Replies that come from async work are awaited with a bounded poll.
 */
public final class StandInHarness implements AutoCloseable {
    private static final long TIMEOUT_MILLIS = 15_000;

    public final StandInServer server;
    private int mark;

    private StandInHarness(StandInServer server) {
        this.server = server;
    }

    /** Starts in folder with the named stand-in plug-ins; config edits the shipped config.yml first (null: as shipped). */
    public static StandInHarness start(Path folder, String standins, UnaryOperator<String> config) {
        try {
            Path data = Files.createDirectories(folder.resolve("plugins/Allium"));
            if (config != null) {
                Files.writeString(data.resolve("config.yml"), config.apply(Files.readString(Path.of("target/classes/config.yml"))));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandInServer server = StandInServer.start(folder, null, standins, false, Path.of("target/classes"));
        StandInHarness harness = new StandInHarness(server);
        harness.expect("Allium v1.0.0 enabled.", server.output());
        return harness;
    }

    /** Writes a data file before a start: the shipped one (target/classes/name) changed, or change("") when none ships. */
    public static void edit(Path folder, String name, UnaryOperator<String> change) {
        try {
            Path shipped = Path.of("target/classes", name);
            Path file = Files.createDirectories(folder.resolve("plugins/Allium")).resolve(name);
            Files.writeString(file, change.apply(Files.exists(shipped) ? Files.readString(shipped) : ""));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A config.yml edit: replaces text that must be there. */
    public static UnaryOperator<String> replace(String... pairs) {
        return text -> {
            for (int i = 0; i < pairs.length; i += 2) {
                String old = pairs[i];
                assertTrue(text.contains(old), () -> "config.yml has no '" + old + "'");
                text = text.replace(old, pairs[i + 1]);
            }
            return text;
        };
    }

    /** Runs console lines; later expectations look at the output from here on. */
    public StandInHarness run(String... lines) {
        mark = server.output().size();
        for (String line : lines) server.console(line);
        return this;
    }

    /** Waits for an output line (since the last run) containing each text, in any order; returns this. */
    public StandInHarness expect(String... texts) {
        for (String text : texts) expect(text, null);
        return this;
    }

    /**
     * Players join ("Name" or "Name op") and are given time for the join's async loading
     * (account, cooldowns, mail), which sends nothing to wait for.
     */
    public StandInHarness join(String... players) {
        for (String player : players) server.console("@join " + player);
        server.console("@wait 30");
        return this;
    }

    /** Grants permissions to a player. */
    public StandInHarness perm(String name, String... permissions) {
        for (String permission : permissions) server.console("@perm " + name + " " + permission + " true");
        return this;
    }

    /** Runs lines, then waits for each text. */
    public StandInHarness said(String line, String... texts) {
        return run(line).expect(texts);
    }

    /** Output since the last run. */
    public List<String> since() {
        return server.outputSince(mark);
    }

    private String expect(String text, List<String> fixed) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            List<String> out = fixed != null ? server.output() : since();
            for (String line : out) if (line.contains(text)) return line;
            if (System.currentTimeMillis() > end) fail("no line with '" + text + "' in " + out);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(e);
            }
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
