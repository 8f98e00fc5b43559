/*
 * Plans and applies the move of a legacy lang.yml into a language file under lang/. plan loads the
 * legacy file, the current language file and the bundled copy, converts the legacy file through
 * LegacyLangImport, and labels each entry by comparing it with what is already stored. apply then
 * writes only WRITE items into the file, after taking a backup. A Plan holds no loaded
 * configuration, so apply reads the target file again rather than reusing what plan saw.
 */
package codes.castled.allium.lang;

import codes.castled.allium.importer.LegacyTidy;
import codes.castled.allium.message.LanguageEntry;
import codes.castled.allium.message.MessageSoundSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.ToolDefinitionLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Moves values from a legacy lang.yml into a language file. Only mapped
 * messages are converted, into entries of text lines with an optional
 * [sound] line.
 *
 * <p>A message is written only where the language file does not hold its own
 * value, or holds the bundled value or the built-in default.
 *
 * <p>An existing language file is copied to a timestamped backup before it is
 * changed.
 */
public final class LegacyLangImporter {

    /**
     * Passed to LegacyTidy.source to locate the legacy file inside the data folder.
     */
    public static final String SOURCE = "lang.yml";

    public enum Status {
        /** The language file gains this message. */
        WRITE,
        /** The language file already agrees with the legacy value. */
        SAME,
        /** The language file holds its own different value, which wins. */
        KEPT
    }

    public record Item(LegacyLangImport.Entry entry, Status status) {
    }

    public record Plan(File source, File target, List<Item> items, LegacyLangImport.Report report) {
        public Plan {
            items = List.copyOf(items);
        }

        /**
         * Counts the items with the given status, for example to report how many messages a plan
         * will write.
         */
        public long count(Status status) {
            return items.stream().filter(item -> item.status() == status).count();
        }
    }

    /** What an entry looks like once it is in a language file, either side. */
    record Stored(String text, @Nullable String sound, @Nullable Double volume, @Nullable Double pitch) {

        /**
         * Lets a converted entry be compared directly with what the language file holds.
         */
        static Stored of(LegacyLangImport.Entry entry) {
            return new Stored(entry.text(), entry.sound(), entry.volume(), entry.pitch());
        }

        /** Reads the entry at {@code path}, or null if it is absent or malformed. */
        static @Nullable Stored at(@Nullable ConfigurationSection file, String path) {
            // A missing configuration or path gives null, and plan treats null as "the file has no
            // own value".
            if (file == null || !file.contains(path)) {
                return null;
            }
            // An entry that LanguageEntry cannot read is treated the same as an absent one.
            LanguageEntry entry = LanguageEntry.read(file.get(path));
            if (entry == null) {
                return null;
            }
            MessageSoundSpec sound = entry.sound();
            return new Stored(entry.text(), sound == null ? null : sound.soundId(),
                    sound == null ? null : sound.volume(), sound == null ? null : sound.pitch());
        }
    }

    private LegacyLangImporter() {
    }

    public static Plan plan(File dataFolder, String language, Function<String, InputStream> bundledResource)
            throws IOException, InvalidConfigurationException {
        File source = LegacyTidy.source(dataFolder.toPath(), SOURCE).toFile();
        File target = new File(dataFolder, "lang/" + language + ".yml");

        YamlConfiguration legacy = new YamlConfiguration();
        // load throws if the legacy file is missing or is not valid YAML, whereas the current file
        // below is read with loadConfiguration.
        legacy.load(source);
        YamlConfiguration current = target.exists()
                ? YamlConfiguration.loadConfiguration(target)
                : new YamlConfiguration();
        YamlConfiguration bundled = new YamlConfiguration();
        // A null stream leaves bundled empty, so no stored value can equal the bundled one.
        try (InputStream in = bundledResource.apply("lang/" + language + ".yml")) {
            if (in != null) {
                bundled.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }

        // The recode answers with the built-in default text of the Messages constant for the key,
        // or null where fromKey finds none.
        LegacyLangImport.Report report = LegacyLangImport.convert(ToolDefinitionLoader.toMap(legacy),
                key -> {
                    Messages m = Messages.fromKey(key);
                    return m == null ? null : m.getDefault();
                });
        List<Item> items = new ArrayList<>();
        for (LegacyLangImport.Entry entry : report.entries()) {
            Stored proposed = Stored.of(entry);
            Stored existing = Stored.at(current, entry.key());
            Status status;
            // The order matters: an exact match is SAME even when it is the default; otherwise a
            // missing value, the bundled value or the unchanged built-in default is overwritten
            // (WRITE), and any other value is KEPT.
            if (proposed.equals(existing)) {
                status = Status.SAME;
            } else if (existing == null
                    || existing.equals(Stored.at(bundled, entry.key()))
                    || isBuiltIn(entry.key(), existing)) {
                status = Status.WRITE;
            } else {
                status = Status.KEPT;
            }
            items.add(new Item(entry, status));
        }
        return new Plan(source, target, items, report);
    }

    /**
     * Writes the entries marked {@link Status#WRITE} into the target file,
     * after copying an existing file to a timestamped backup, and returns the
     * backup file.
     */
    public static File apply(Plan plan) throws IOException {
        File target = plan.target();
        // The backup sits next to the target, named after it plus ".before-import-" and a
        // timestamp to the second.
        File backup = new File(target.getParentFile(), target.getName() + ".before-import-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        // When no target existed, nothing is copied and the returned File names a backup that was
        // never created.
        if (target.exists()) {
            Files.copy(target.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
        YamlConfiguration current = target.exists()
                ? YamlConfiguration.loadConfiguration(target)
                : new YamlConfiguration();
        for (Item item : plan.items()) {
            if (item.status() != Status.WRITE) {
                continue;
            }
            LegacyLangImport.Entry entry = item.entry();
            // Clears whatever the key held, whether a string, a list or a section, before the new
            // list is set.
            current.set(entry.key(), null);
            // The -1 limit keeps trailing empty lines, so text ending in a newline keeps that
            // empty line.
            List<String> body = new ArrayList<>(Arrays.asList(entry.text().split("\\n", -1)));
            if (entry.sound() != null) {
                StringBuilder line = new StringBuilder("[sound] ")
                        .append(entry.sound().startsWith("minecraft:") ? entry.sound().substring(10) : entry.sound());
                if (entry.pitch() != null || entry.volume() != null) {
                    // The pitch comes first; when only a volume is known, "default" holds the
                    // pitch position, giving "[sound] id default 0.5".
                    line.append(" ").append(entry.pitch() == null ? "default" : entry.pitch());
                }
                if (entry.volume() != null) {
                    line.append(" ").append(entry.volume());
                }
                body.add(line.toString());
            }
            current.set(entry.key(), body);
        }
        // Creates the lang folder for a first language file; save would fail without it.
        target.getParentFile().mkdirs();
        current.save(target);
        return backup;
    }

    /** Whether the stored value is still the built-in default without a sound. */
    private static boolean isBuiltIn(String key, Stored value) {
        // A value counts as built-in only without a sound and with text exactly equal to the
        // default, so any edit or added sound makes it the server's own value.
        Messages m = Messages.fromKey(key);
        return m != null && value.sound() == null && value.text().equals(m.getDefault());
    }
}
