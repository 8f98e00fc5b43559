/*
 * Loads the default en_US locale and the configured locale from YAML files under the plugin's data
 * folder, then resolves each key through the active locale, then en_US, then a caller-supplied
 * default. On first use a locale file is extracted from the bundled resources, or copied from the
 * bundled en_US file when no bundle exists for it, and then missing keys are synced in from the
 * bundle. Entry.read turns each raw YAML value (string, section or list) into chat text, an
 * optional action-bar line and an optional sound, and getText, getActionBar and getSound each run
 * that parse on every lookup. load() must run before lookups return anything but defaults; it
 * builds a fresh map and swaps it into the volatile fields, which lookups read without locking.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads, syncs, and resolves plugin-text from the locale files (en_US.yml and the active
 * locale). Keys missing from the active locale fall back to en_US, then to the
 * provided default.
 */
final class LegacyLanguageManager {
    /**
     * Always loaded alongside the active locale and used as the second step of every lookup.
     */
    static final String DEFAULT_LOCALE = "en_US";
    private static final String LANG_DIR = "lang";

    /**
     * Matched case-sensitively with startsWith, whereas the action-bar marker is matched
     * case-insensitively and must be followed by whitespace or the end of the line.
     */
    private static final String SOUND_PREFIX = "[sound]";
    private static final String ACTIONBAR_PREFIX = "[actionbar]";

    /** A sound declared by a language entry. */
    static final class SoundSpec {
        final String soundId;
        /**
         * Null volume or pitch means the entry gave none; LegacyMessageManager.playSoundSpec then
         * uses the configured defaults.
         */
        final Double volume;
        final Double pitch;

        SoundSpec(String soundId, Double volume, Double pitch) {
            this.soundId = soundId;
            this.volume = volume;
            this.pitch = pitch;
        }
    }

    /**
     * One parsed language value: the message text, an optional action-bar message (set by an
     * {@code [actionbar]} marker), an optional sound declared in the entry, and whether a sound
     * was declared at all (so a deliberate {@code sound: none} mute is distinguishable from
     * "not declared").
     */
    static final class Entry {
        final String text;          // never null
        final String actionBar;     // null when the entry has no action-bar message
        final SoundSpec sound;      // null unless a legacy marker or structured entry declares one
        final boolean soundDeclared; // true for a structured entry's "sound" key or a list's [sound] line

        Entry(String text, String actionBar, SoundSpec sound, boolean soundDeclared) {
            this.text = text == null ? "" : text;
            this.actionBar = actionBar;
            this.sound = sound;
            this.soundDeclared = soundDeclared;
        }

        /**
         * Parse a raw language value into text, an optional action-bar message, and an optional
         * sound. Accepts a plain string (optionally an {@code [actionbar]} line), a structured
         * section with text/actionbar/sound keys, or a list of lines that may carry
         * {@code [sound]} and {@code [actionbar]} markers. Returns {@code null} for value
         * types this manager does not understand.
         */
        static Entry read(Object raw) {
            if (raw instanceof String) {
                String line = (String) raw;
                // A lone string starting with the marker becomes action-bar only, e.g.
                // "[actionbar] &aHi" gives text "" and action bar "&aHi"; a blank marker leaves no
                // action bar at all.
                if (isActionBarLine(line)) {
                    String bar = extractActionBar(line);
                    return new Entry("", bar.isEmpty() ? null : bar, null, false);
                }
                return new Entry(line, null, null, false);
            } else if (raw instanceof ConfigurationSection) {
                ConfigurationSection sec = (ConfigurationSection) raw;
                // A section with none of these keys is treated as a grouping header rather than an
                // entry, so read returns null and lookups fall through to en_US.
                if (sec.contains("text") || sec.contains("actionbar") || sec.contains("sound")) {
                    // An actionbar key that is present but blank is stored as null, the same as an
                    // absent key.
                    String bar = sec.contains("actionbar") ? sec.getString("actionbar", "").trim() : null;
                    Double volume = sec.contains("volume") ? sec.getDouble("volume") : null;
                    Double pitch = sec.contains("pitch") ? sec.getDouble("pitch") : null;
                    return new Entry(
                            sec.getString("text", ""),
                            bar == null || bar.isEmpty() ? null : bar,
                            parseSound(sec.getString("sound"), volume, pitch),
                            sec.contains("sound"));
                }
                return null;
            } else if (raw instanceof List) {
                List<String> lines = new ArrayList<>();
                String actionBar = null;
                boolean actionBarSeen = false;
                SoundSpec sound = null;
                boolean soundSeen = false;
                for (Object o : (List<?>) raw) {
                    // Non-string list items are dropped silently rather than being converted to
                    // text.
                    if (!(o instanceof String)) continue;
                    String line = (String) o;
                    if (line.startsWith(SOUND_PREFIX)) {
                        if (soundSeen) continue;
                        // soundSeen is set before the line is validated, so a malformed first
                        // [sound] line still counts as a declaration with a null sound (a mute),
                        // and later [sound] lines are ignored.
                        soundSeen = true;
                        String body = line.substring(SOUND_PREFIX.length()).trim();
                        if (body.isEmpty()) continue;
                        // Tokens are id, then pitch, then volume, e.g. "[sound]
                        // entity.player.levelup 1.5 0.8" gives id minecraft:entity.player.levelup,
                        // pitch 1.5 and volume 0.8; more than three tokens discard the whole line.
                        String[] parts = body.split("\\s+");
                        if (parts.length < 1 || parts.length > 3) continue;
                        // A token that does not parse becomes null, so that value falls back to
                        // the configured default instead of rejecting the sound.
                        Double pitch = parts.length >= 2 ? parseDouble(parts[1]) : null;
                        Double volume = parts.length == 3 ? parseDouble(parts[2]) : null;
                        sound = parseSound(parts[0], volume, pitch);
                    } else if (isActionBarLine(line)) {
                        // Only the first action-bar line is used; further ones are neither applied
                        // nor added to the text.
                        if (actionBarSeen) continue;
                        actionBarSeen = true;
                        String bar = extractActionBar(line);
                        if (!bar.isEmpty()) {
                            actionBar = bar;
                        }
                    } else {
                        lines.add(line);
                    }
                }
                // The remaining lines are joined with newlines, which sendInternal later splits
                // back into separate chat messages; a list holding only markers gives empty text.
                StringBuilder joined = new StringBuilder();
                for (int i = 0; i < lines.size(); i++) {
                    if (i > 0) joined.append('\n');
                    joined.append(lines.get(i));
                }
                return new Entry(joined.toString(), actionBar, sound, soundSeen);
            }
            return null;
        }

        /**
         * Requiring whitespace or the end of the line after the marker means "[actionbar]x" stays
         * ordinary text; the marker's case is ignored.
         */
        private static boolean isActionBarLine(String line) {
            return line.length() >= ACTIONBAR_PREFIX.length()
                    && line.regionMatches(true, 0, ACTIONBAR_PREFIX, 0, ACTIONBAR_PREFIX.length())
                    && (line.length() == ACTIONBAR_PREFIX.length()
                    || Character.isWhitespace(line.charAt(ACTIONBAR_PREFIX.length())));
        }

        private static String extractActionBar(String line) {
            return line.substring(ACTIONBAR_PREFIX.length()).trim();
        }

        private static Double parseDouble(String token) {
            try {
                double v = Double.parseDouble(token);
                // NaN and infinities are rejected the same way as unparseable tokens.
                return Double.isFinite(v) ? v : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Returns null for a missing or blank id and for "none" or "off" in any case, which the
         * callers treat as silence.
         */
        private static SoundSpec parseSound(String id, Double volume, Double pitch) {
            if (id == null) return null;
            id = id.trim();
            if (id.isEmpty()) return null;
            String lower = id.toLowerCase(Locale.ROOT);
            if ("none".equals(lower) || "off".equals(lower)) return null;
            // Ids that already contain a namespace, or that have no dot, are kept as written;
            // "block.note_block.pling" becomes "minecraft:block.note_block.pling".
            if (id.indexOf(':') < 0 && id.indexOf('.') >= 0) {
                id = "minecraft:" + id; // add the minecraft namespace to bare dotted ids
            }
            return new SoundSpec(id, volume, pitch);
        }
    }

    private final JavaPlugin plugin;
    private final LegacyConfigManager configManager;

    /**
     * Replaced together with loaded by load(); lookups read both without a lock.
     */
    private volatile String activeLocale = DEFAULT_LOCALE;
    private volatile Map<String, FileConfiguration> loaded = new HashMap<>();

    LegacyLanguageManager(JavaPlugin plugin, LegacyConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    // lifecycle

    synchronized void load() {
        String active = configManager.locale();
        Map<String, FileConfiguration> next = new HashMap<>();
        next.put(DEFAULT_LOCALE, loadLocale(DEFAULT_LOCALE));
        // Load en_US only once when it is also the active locale.
        if (!DEFAULT_LOCALE.equals(active)) {
            // Only the active locale and en_US are kept; any other locale loaded earlier is
            // dropped on reload.
            next.put(active, loadLocale(active));
        }
        activeLocale = active;
        loaded = next;
    }

    void reload() {
        load();
    }

    String getActiveLocale() {
        return activeLocale;
    }

    /** Count of flattened plugin-text entries in the active locale (or en_US when it is not loaded). */
    int getLoadedEntryCount() {
        // Falls back to en_US when the active locale's config is absent from the map.
        FileConfiguration cfg = loaded.get(activeLocale);
        if (cfg == null) cfg = loaded.get(DEFAULT_LOCALE);
        if (cfg == null) return 0;
        int count = 0;
        // Count leaf text entries (strings, lists, structured entries) -- not container sections,
        // which would inflate this number with every "group:" header.
        for (String key : cfg.getKeys(true)) {
            // A structured entry is itself a section, so it is counted once for each child key
            // (text, sound, ...) rather than once as a whole.
            if (!cfg.isConfigurationSection(key)) count++;
        }
        return count;
    }

    /** "prefix" resolved against the active locale, en_US, then the built-in default. */
    String getPrefix() {
        String prefix = getText("prefix", "&7[&dAllium&7]");
        // Both an empty prefix entry and a missing one yield the built-in tag, so the prefix is
        // never empty.
        return prefix != null && !prefix.isEmpty() ? prefix : "&7[&dAllium&7]";
    }

    /** Resolve a plugin-text key: active locale -> en_US -> the supplied default (itself possibly a marker). */
    String getText(String key, String defaultText) {
        // Any entry that parses wins, even one whose text is empty (such as an action-bar-only
        // string), so empty text does not fall through to en_US.
        Entry active = readEntry(loaded.get(activeLocale), key);
        if (active != null) return active.text;

        Entry fallback = readEntry(loaded.get(DEFAULT_LOCALE), key);
        if (fallback != null) return fallback.text;

        // The default goes through the same parse, so a default of "[actionbar] ..." yields empty
        // chat text; a null default yields "".
        Entry def = defaultText == null ? null : Entry.read(defaultText);
        return def != null ? def.text : (defaultText == null ? "" : defaultText);
    }

    /** The action-bar message declared for this key (active locale, then en_US), or null if none. */
    String getActionBar(String key) {
        // An active entry that exists but declares no action bar returns null without consulting
        // en_US.
        Entry active = readEntry(loaded.get(activeLocale), key);
        if (active != null) return active.actionBar;
        Entry fallback = readEntry(loaded.get(DEFAULT_LOCALE), key);
        return fallback == null ? null : fallback.actionBar;
    }

    /**
     * The sound declared for this key, or null if it should stay silent. When the active locale
     * declares a sound (including a deliberate {@code none}/{@code off} mute), that declaration
     * wins. Otherwise the en_US sound is used, if en_US has the key.
     */
    SoundSpec getSound(String key) {
        // For example, with de_DE active: a de_DE entry with "sound: none" returns null; a plain
        // de_DE string falls back to the en_US sound; if en_US lacks the key too, the active
        // entry's own null sound is returned.
        Entry active = readEntry(loaded.get(activeLocale), key);
        // An entry that declares a sound is authoritative, including a deliberate mute; en_US itself
        // is always authoritative when it is the active locale.
        if (active != null && (active.soundDeclared || DEFAULT_LOCALE.equals(activeLocale))) {
            return active.sound;
        }
        Entry fallback = readEntry(loaded.get(DEFAULT_LOCALE), key);
        return fallback != null ? fallback.sound : (active != null ? active.sound : null);
    }

    private Entry readEntry(FileConfiguration cfg, String key) {
        // A missing key makes cfg.get return null, which Entry.read turns into null, the "not
        // found" signal for every lookup.
        return cfg == null ? null : Entry.read(cfg.get(key));
    }

    // -- helpers --

    private FileConfiguration loadLocale(String locale) {
        // Used both as the file path in the data folder and as the bundled resource path, e.g.
        // lang/de_DE.yml.
        String resourcePath = LANG_DIR + "/" + locale + ".yml";
        File file = new File(plugin.getDataFolder(), resourcePath);

        if (!file.exists()) {
            // A locale that is not bundled starts as a copy of the bundled en_US.yml, to be
            // translated; missing keys are filled in by the sync below.
            if (plugin.getClass().getClassLoader().getResource(resourcePath) != null) {
                try {
                    // saveResource is called with replace set to false, and any failure is
                    // ignored; the isFile check below then chooses the bundled copy instead.
                    plugin.saveResource(resourcePath, false);
                } catch (Throwable ignored) {
                    // tolerate failures extracting the bundled resource
                }
            } else {
                copyDefaultLocale(file);
            }
        }

        // When no file could be created, the bundled YAML is used in memory only and is never
        // written back; neither is a file that does not parse.
        boolean writable = file.isFile();
        YamlConfiguration yml = writable ? new YamlConfiguration() : loadBundledYaml(resourcePath);
        try {
            if (writable) yml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            writable = false;
            plugin.getLogger().severe("Locale file has a syntax error and will not be modified: " + resourcePath);
        }

        // Sync missing keys from the bundled resource.
        YamlConfiguration bundled = loadBundledYaml(resourcePath);
        if (bundled.getKeys(false).isEmpty() && !DEFAULT_LOCALE.equals(locale)) {
            bundled = loadBundledYaml(LANG_DIR + "/" + DEFAULT_LOCALE + ".yml");
        }
        if (bundled != null) {
            // Only keys absent from the loaded locale are filled in, so translated values already
            // on disk are kept; the file is rewritten only when something was added.
            int added = LegacyConfigManager.syncMissingKeys(yml, bundled);
            if (added > 0 && writable) {
                try {
                    yml.save(file);
                } catch (IOException ignored) {
                    // best effort
                }
            }
        }

        plugin.getLogger().info("Loaded locale: " + locale);
        return yml;
    }

    /**
     * Called only when the target does not exist, which Files.copy needs because it fails if the
     * target is already there.
     */
    private void copyDefaultLocale(File target) {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // If en_US is not bundled either, nothing is written and loadLocale loads an in-memory
        // config instead.
        InputStream in = plugin.getResource(LANG_DIR + "/" + DEFAULT_LOCALE + ".yml");
        if (in == null) {
            return;
        }
        try {
            Files.copy(in, target.toPath());
        } catch (IOException ignored) {
            // Keep startup alive; the caller falls back to the bundled resource.
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // best effort
            }
        }
    }

    /**
     * Never returns null: a missing resource gives an empty configuration, so callers can read and
     * sync from it without a null check.
     */
    private YamlConfiguration loadBundledYaml(String resourcePath) {
        InputStream in = plugin.getResource(resourcePath);
        if (in == null) return new YamlConfiguration();
        try {
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            // Close the bundled-resource stream once the reader has consumed it.
            try {
                in.close();
            } catch (IOException ignored) {
                // best effort
            }
        }
    }
}
