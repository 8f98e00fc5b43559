package codes.castled.allium;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import codes.castled.standin.StandInServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The plug-in (target/classes) running in the stand-in server in-process, driven by console lines.
 * Replies that come from async work are awaited with a bounded poll. Started at a Bukkit version
 * (e.g. 1.16.5-R0.1-SNAPSHOT), the plug-in runs its legacy runtime.
 */
public final class StandInHarness implements AutoCloseable, BeforeAllCallback, AfterAllCallback {
    private static final long TIMEOUT_MILLIS = 15_000;

    public StandInServer server;
    public Path folder;
    private String version;
    private int mark;

    private StandInHarness(StandInServer server) {
        this.server = server;
    }

    /** For @RegisterExtension: a server at a Bukkit version, in a folder of its own, for the tests of a class. */
    public static StandInHarness at(String version) {
        StandInHarness harness = new StandInHarness(null);
        harness.version = version;
        return harness;
    }

    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        folder = Files.createTempDirectory("standin");
        server = start(folder, version, "", null).server;
    }

    @Override
    public void afterAll(ExtensionContext context) throws IOException {
        close();
        try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    /** Starts in folder with the named stand-in plug-ins; config edits the shipped config.yml first (null: as shipped). */
    public static StandInHarness start(Path folder, String standins, UnaryOperator<String> config) {
        return start(folder, null, standins, config);
    }

    /** The same at a Bukkit version (null: the stand-in's own). */
    public static StandInHarness start(Path folder, String version, String standins, UnaryOperator<String> config) {
        try {
            Path data = Files.createDirectories(folder.resolve("plugins/Allium"));
            if (config != null) {
                Files.writeString(data.resolve("config.yml"), config.apply(Files.readString(Path.of("target/classes/config.yml"))));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandInServer server = StandInServer.start(folder, version, standins, false, Path.of("target/classes"));
        StandInHarness harness = new StandInHarness(server);
        if (version == null) harness.expect("Allium v1.0.0 enabled.", server.output());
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
     * Players join ("Name", "Name op", "Name perm.a perm.b" or "Name op perm.a") and are given time for
     * the join's async loading (account, cooldowns, mail), which sends nothing to wait for.
     */
    public StandInHarness join(String... players) {
        for (String spec : players) {
            String[] parts = spec.split(" ");
            boolean op = parts.length > 1 && parts[1].equals("op");
            server.console("@join " + parts[0] + (op ? " op" : ""));
            for (int i = op ? 2 : 1; i < parts.length; i++) server.console("@perm " + parts[0] + " " + parts[i] + " true");
        }
        server.console("@wait 30");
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

    /** Runs lines and returns what was printed meanwhile, less the command echoes. */
    public List<String> out(String... lines) {
        List<String> out = new ArrayList<>(run(lines).since());
        out.removeIf(line -> line.contains(" issued server command: "));
        return out;
    }

    /** Runs /command lines as one player; returns what out returns. */
    public List<String> as(String player, String... commands) {
        String[] lines = new String[commands.length];
        for (int i = 0; i < commands.length; i++) lines[i] = "@as " + player + " " + commands[i];
        return out(lines);
    }

    /** The stand-in's one-line account of a player (position, health, mode, speeds, items...). */
    public String state(String player) {
        return run("@state " + player).since().stream().filter(line -> line.startsWith("(state " + player + ")")).findFirst().orElse("");
    }

    /** The id of the newest living entity of a type ("WOLF#1001" gives 1001). */
    public String newest(String type) {
        return id(run("@entities").since(), type);
    }

    /** The id of the last entity of a type in an @entities listing. */
    public static String id(List<String> entities, String type) {
        return entities.stream().filter(line -> line.contains("(entity) " + type + "#"))
                .reduce((first, last) -> last).orElseThrow().replaceAll(".*" + type + "#(\\d+).*", "$1");
    }

    /** No line since the last run contains text. */
    public void notSaid(String text) {
        assertNotSaid(since(), text);
    }

    public static void assertSaid(List<String> out, String... texts) {
        for (String text : texts) assertTrue(out.stream().anyMatch(line -> line.contains(text)), () -> "no line with '" + text + "' in " + out);
    }

    public static void assertNotSaid(List<String> out, String text) {
        assertFalse(out.stream().anyMatch(line -> line.contains(text)), () -> "a line with '" + text + "' in " + out);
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
