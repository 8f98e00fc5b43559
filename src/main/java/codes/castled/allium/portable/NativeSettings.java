/*
 * Stores per-player boolean toggles in one shared settings.properties file under keys of the form
 * "<uuid>.<toggle key>". Each player's ignore list goes in its own ignores/<uuid>.properties file,
 * which maps a target UUID to a display name. Every call re-reads the file from disk, edits the
 * loaded Properties and writes them back through saveProperties, which writes a temp file in the
 * same directory and moves it over the target atomically. Nothing is cached between calls, so the
 * next call sees any edit made to the files. I/O failures never throw: reads fall back to defaults
 * or empty results, and writes return false.
 */
package codes.castled.allium.portable;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Portable per-player settings and ignore lists. Only values that differ from a
 * toggle's default are stored.
 */
public final class NativeSettings {

    /**
     * Each constant pairs a property-key suffix with its default. set never stores a value equal
     * to the default, so changing a default here also changes the effective value for every player
     * who never chose otherwise.
     */
    public enum Toggle {
        TPA("tpa", true, "Teleport requests"),
        TP_AUTO("tpauto", false, "Auto-accepting teleport requests"),
        MSG("msg", true, "Private messages"),
        REPLY_LAST_RECIPIENT("rtoggle", false, "Reply to last recipient");

        public final String key;
        public final boolean defaultValue;
        public final String title;

        Toggle(String key, boolean defaultValue, String title) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.title = title;
        }
    }

    private final Path settingsFile;
    private final Path ignoresDir;

    public NativeSettings(Path dataDirectory) {
        settingsFile = dataDirectory.resolve("settings.properties");
        ignoresDir = dataDirectory.resolve("ignores");
    }

    /**
     * An absent key yields the toggle's default, and so does a read failure. Any stored text other
     * than "true" (ignoring case) parses as false, because Boolean.parseBoolean treats it that
     * way.
     */
    public boolean get(UUID player, Toggle toggle) {
        try {
            final Properties props = readProperties(settingsFile);
            final String raw = props.getProperty(player + "." + toggle.key);
            return raw == null ? toggle.defaultValue : Boolean.parseBoolean(raw);
        } catch (IOException failure) {
            return toggle.defaultValue;
        }
    }

    /**
     * Returns true only after the rewritten file has been moved into place, and false if reading
     * or saving threw.
     */
    public synchronized boolean set(UUID player, Toggle toggle, boolean value) {
        try {
            final Properties props = readProperties(settingsFile);
            final String k = player + "." + toggle.key;
            // Only values that differ from the default are stored. Setting MSG to true removes its
            // key, because true is MSG's default.
            if (value == toggle.defaultValue) props.remove(k);
            else props.setProperty(k, Boolean.toString(value));
            saveProperties(settingsFile, props, "settings-");
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    /**
     * Only the key's presence matters; the stored display name is ignored. A read failure counts
     * as not ignoring.
     */
    public boolean isIgnoring(UUID owner, UUID target) {
        try { return readProperties(ignoreFile(owner)).containsKey(target.toString()); }
        catch (IOException failure) { return false; }
    }

    public boolean ignore(UUID owner, UUID target, String targetName) {
        try {
            final Path file = ignoreFile(owner);
            final Properties props = readProperties(file);
            // A duplicate returns false without rewriting the file, so the name stored the first
            // time is kept.
            if (props.containsKey(target.toString())) return false;
            // A null name stores the UUID text itself as the displayed name.
            props.setProperty(target.toString(), targetName == null ? target.toString() : targetName);
            saveProperties(file, props, "ignore-");
            return true;
        } catch (IOException failure) { return false; }
    }

    public boolean unignore(UUID owner, UUID target) {
        try {
            final Path file = ignoreFile(owner);
            final Properties props = readProperties(file);
            // Properties.remove returns the previous value, which is null when the target was not
            // ignored; in that case nothing is written.
            if (props.remove(target.toString()) == null) return false;
            saveProperties(file, props, "ignore-");
            return true;
        } catch (IOException failure) { return false; }
    }

    /**
     * Entries come back sorted by the UUID's string form, and the LinkedHashMap keeps that order.
     * A key whose value is missing falls back to the key itself through getProperty(k, k).
     */
    public Map<UUID, String> ignoredPlayers(UUID owner) {
        try {
            final Properties props = readProperties(ignoreFile(owner));
            final List<String> keys = new ArrayList<>(props.stringPropertyNames());
            Collections.sort(keys);
            final Map<UUID, String> out = new LinkedHashMap<>();
            for (String k : keys) {
                try { out.put(UUID.fromString(k), props.getProperty(k, k)); }
                // Skip one damaged record without discarding the whole ignore list.
                catch (IllegalArgumentException ignored) { }
            }
            return out;
        } catch (IOException failure) { return Collections.emptyMap(); }
    }

    private Path ignoreFile(UUID owner) {
        return ignoresDir.resolve(owner + ".properties");
    }

    /**
     * A missing file gives empty Properties, so the first set or ignore starts from nothing. Any
     * other I/O error reaches the caller.
     */
    private static Properties readProperties(Path file) throws IOException {
        final Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (NoSuchFileException missing) { /* a missing file reads as empty */ }
        return props;
    }

    /**
     * The temp file sits in the target's directory so the move can be atomic, and REPLACE_EXISTING
     * overwrites the old file. The finally block removes the temp if writing or moving fails;
     * after a successful move it has nothing to delete. The prefix only names the temp file.
     */
    private static void saveProperties(Path file, Properties props, String prefix) throws IOException {
        final Path dir = file.getParent();
        // Needed on the first write, when the ignores directory does not exist yet.
        Files.createDirectories(dir);
        final Path tmp = Files.createTempFile(dir, prefix, ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                props.store(writer, null);
            }
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}
