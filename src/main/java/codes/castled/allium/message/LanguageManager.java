/*
 * Keeps the parsed en_US file plus the configured locale in memory and answers text, action-bar
 * and sound lookups for a message key. load() and setActiveLocale() are synchronized writers that
 * do all file work first, then publish a new immutable LocaleSnapshot with one volatile write.
 * Every lookup reads that field once into a local, so a single call never mixes two snapshots.
 * Each lookup parses the raw YAML value with LanguageEntry.read on every call, trying the active
 * locale, then en_US, then the caller's inline default. validateLocaleFiles lets a reload check
 * syntax before reload() replaces the snapshot.
 */
package codes.castled.allium.message;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ResourceSyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Loads, caches and provides access to locale YAML files inside
 * {@code plugins/<Plugin>/lang/}.
 *
 * <p>The fallback chain is: <b>active locale → en_US → Messages enum default</b>.
 * {@code en_US} is always loaded; if a translated key is missing the manager
 * falls back to the English value, and if that is also missing it uses the
 * {@link Messages} enum default.
 *
 * <p>Language files are seeded from the plugin jar on first run and synced by
 * {@link ResourceSyncManager}; missing message keys are inserted without
 * overwriting existing values.
 *
 * <p>Read paths resolve from a consistent volatile {@link LocaleSnapshot}; locale
 * activation performs any blocking file load before publishing that snapshot.
 */
public final class LanguageManager {

    /**
     * The same name is also the key under which the English file is stored in every snapshot's
     * map.
     */
    public static final String DEFAULT_LOCALE = "en_US";
    private static final String LANG_DIR = "lang";

    private final PluginStart plugin;
    private final ResourceSyncManager syncManager;

    /**
     * The snapshot starts empty with en_US active. Any lookup before load() misses both file tiers
     * and returns the inline default, or null for sounds.
     */
    private volatile LocaleSnapshot locales = new LocaleSnapshot(DEFAULT_LOCALE, Map.of());

    /** Locales whose file failed to parse on the last load; their files are never rewritten. */
    private final Set<String> unparsableLocales = new HashSet<>();

    /**
     * When the active locale is en_US, activeEntry and defaultEntry read the same file, so both
     * tiers always agree.
     */
    private record LocaleSnapshot(String active, Map<String, FileConfiguration> loaded) {
        LanguageEntry activeEntry(String key) {
            return readEntry(loaded.get(active), key);
        }

        LanguageEntry defaultEntry(String key) {
            return readEntry(loaded.get(DEFAULT_LOCALE), key);
        }
    }

    public LanguageManager(PluginStart plugin, ResourceSyncManager syncManager) {
        this.plugin = plugin;
        this.syncManager = syncManager;
    }

    /**
     * Loads the active locale from {@code config.yml} (default {@code en_US}) plus the
     * always-available {@code en_US} fallback, syncing any missing keys into each
     * loaded language file (preserving existing admin values).
     */
    public synchronized void load() {
        // A missing settings.locale key gives en_US. The named locale is not checked for
        // existence, because loadLocale seeds or generates a file for any name.
        String active = plugin.getConfig().getString("settings.locale", DEFAULT_LOCALE);
        Map<String, FileConfiguration> loaded = new HashMap<>();

        // Load the bundled English file first so fallbacks are always present.
        loaded.put(DEFAULT_LOCALE, loadLocale(DEFAULT_LOCALE));
        // Load the active locale only when it is not already the English baseline.
        if (!DEFAULT_LOCALE.equals(active)) {
            loaded.put(active, loadLocale(active));
        }

        // Missing keys are written into the in-memory configs before publishing. The snapshot
        // therefore already holds every Messages key, and enum lookups normally stop at the active
        // tier.
        syncAllMissingKeys(loaded);
        // Add nothing after publication; the whole locale map is immutable.
        locales = new LocaleSnapshot(active, Map.copyOf(loaded));
    }

    /**
     * Loads a single locale, seeding it from the jar if absent and syncing it.
     * Falls back to generating a file if the bundled file is missing.
     */
    private FileConfiguration loadLocale(String localeName) {
        // Example: locale de_DE maps to lang/de_DE.yml under the plugin data folder.
        String relPath = LANG_DIR + "/" + localeName + ".yml";
        File file = new File(plugin.getDataFolder(), relPath);

        // Seeding only happens when the file is missing. An existing, admin-edited file is left in
        // place and only reconciled by syncResource below.
        if (!file.exists()) {
            if (plugin.getClass().getClassLoader().getResource(relPath) != null) {
                plugin.saveResource(relPath, false);
            } else {
                plugin.logger().warning("Locale file not bundled: " + relPath + ". Generating from defaults.");
                // A locale that is not bundled gets a copy of the English file, so switching to it
                // shows English text until someone translates it.
                generateLocaleFile(file);
            }
        }

        // Reconcile the file with its bundled resource.
        syncManager.syncResource(relPath);

        // A parse error is logged and leaves an empty config, and the file is marked so that it is
        // not overwritten. validateLocaleFiles is the path that surfaces syntax errors to a caller.
        FileConfiguration config = new YamlConfiguration();
        unparsableLocales.remove(localeName);
        try {
            config.load(file);
        } catch (IOException ex) {
            plugin.logger().severe("Could not read locale file: " + relPath);
        } catch (InvalidConfigurationException ex) {
            unparsableLocales.add(localeName);
            plugin.logger().severe("Locale file has a syntax error and will not be modified: " + relPath);
        }
        plugin.logger().info("Loaded locale: " + localeName);
        return config;
    }

    private void generateLocaleFile(File target) {
        target.getParentFile().mkdirs();

        // Preserve the authored en_US YAML (comments, formatting and translations)
        // rather than flattening it through YamlConfiguration.
        try (InputStream input = plugin.getResource(LANG_DIR + "/" + DEFAULT_LOCALE + ".yml")) {
            if (input != null) {
                // Files.copy throws if the target already exists; that IOException is caught below
                // and leads to the enum-based recovery path.
                Files.copy(input, target.toPath());
                return;
            }
        } catch (IOException ex) {
            plugin.logger().warning(
                    "Could not copy the default locale for " + target.getName() + "; generating it from defaults.");
        }

        // Recovery path: synthesize a minimal file from the enum defaults.
        YamlConfiguration fresh = new YamlConfiguration();
        for (Messages msg : Messages.values()) {
            // PREFIX is stored as a plain string, while every other message is a one-line list,
            // which LanguageEntry.read joins back into text.
            fresh.set(msg.getKey(), msg == Messages.PREFIX ? msg.getDefault() : List.of(msg.getDefault()));
        }
        try {
            fresh.save(target);
        } catch (IOException e) {
            plugin.logger().severe("Failed to generate locale file: " + target.getName());
        }
    }

    /**
     * Inserts any message keys missing from a loaded language file and persists
     * the file. Existing values are never overwritten.
     */
    private void syncAllMissingKeys(Map<String, FileConfiguration> loaded) {
        // This runs over every loaded locale. Each file is saved at most once, and only when a key
        // was added, so an up-to-date file is never rewritten.
        for (Map.Entry<String, FileConfiguration> entry : loaded.entrySet()) {
            String localeName = entry.getKey();
            FileConfiguration config = entry.getValue();
            File file = new File(plugin.getDataFolder(), LANG_DIR + "/" + localeName + ".yml");
            boolean dirty = false;

            for (Messages msg : Messages.values()) {
                // contains checks presence, not shape. A key holding any value, even one
                // LanguageEntry.read rejects, is kept unchanged.
                if (!config.contains(msg.getKey())) {
                    config.set(msg.getKey(), msg == Messages.PREFIX ? msg.getDefault() : List.of(msg.getDefault()));
                    dirty = true;
                    plugin.logger().debug("Inserted missing key '" + msg.getKey() + "' into " + localeName);
                }
            }

            if (dirty && !unparsableLocales.contains(localeName)) {
                try {
                    config.save(file);
                } catch (IOException e) {
                    // A failed save still leaves the inserted keys in memory, so lookups keep
                    // working for this session.
                    plugin.logger().severe("Failed to save synced locale: " + localeName);
                }
            }
        }
    }

    // ========================================
    // Lookup
    // ========================================

    /**
     * Resolves the raw {@code &}-coded message string for a key, walking the
     * fallback chain. If the key has a stored value in any language chain tier,
     * that value is authoritative.
     */
    public String get(Messages msg) {
        return get(msg.getKey(), msg.getDefault());
    }

    /**
     * Example: with de_DE active and a key present only in en_US, the de_DE tier returns null and
     * the English text is used. A stored entry with empty text still wins and yields "". The
     * inline default is also parsed, so an enum default written as "[actionbar] ..." resolves to
     * empty text.
     */
    public String get(String key, String enumDefault) {
        LocaleSnapshot snapshot = locales;
        LanguageEntry active = snapshot.activeEntry(key);
        if (active != null) return active.text();
        LanguageEntry fallback = snapshot.defaultEntry(key);
        if (fallback != null) return fallback.text();
        LanguageEntry inline = enumDefault == null ? null : LanguageEntry.read(enumDefault);
        return inline == null ? enumDefault : inline.text();
    }

    /**
     * Retrieves the optional action-bar variant of a message key, following the
     * fallback chain. Returns {@code null} when no entry declares an
     * {@code [actionbar]} variant.
     */
    @Nullable
    public String getActionBar(Messages msg) {
        return getActionBar(msg.getKey(), msg.getDefault());
    }

    /**
     * Retrieves the optional action-bar variant of a message key, following the
     * fallback chain (active locale → en_US). Returns {@code null} when no entry
     * declares an action-bar variant.
     */
    @Nullable
    public String getActionBar(String key) {
        // Without an inline default, a key absent from both files yields null.
        return getActionBar(key, null);
    }

    /**
     * Mirrors get(): the first tier holding an entry decides, even when that entry has no variant.
     * A translation without [actionbar] therefore hides an English action-bar variant.
     */
    @Nullable
    public String getActionBar(String key, @Nullable String enumDefault) {
        LocaleSnapshot snapshot = locales;
        LanguageEntry active = snapshot.activeEntry(key);
        if (active != null) return active.actionBar();
        LanguageEntry fallback = snapshot.defaultEntry(key);
        if (fallback != null) return fallback.actionBar();
        LanguageEntry inline = enumDefault == null ? null : LanguageEntry.read(enumDefault);
        return inline == null ? null : inline.actionBar();
    }

    /**
     * Retrieves the sound configured for a message key, following the
     * fallback chain (active locale → en_US). Returns {@code null} when no entry
     * declares a sound.
     */
    public @Nullable MessageSoundSpec getSound(Messages msg) {
        return getSound(msg.getKey());
    }

    /**
     * Sound resolution differs from text resolution. A non-English entry only decides when it
     * declared a sound; otherwise the en_US entry's sound is used. Example: with fr_FR active, a
     * plain string entry defers to the English sound, while a list holding a bare "[sound]" line
     * silences it. No enum default is ever consulted.
     */
    public @Nullable MessageSoundSpec getSound(String key) {
        LocaleSnapshot snapshot = locales;
        LanguageEntry active = snapshot.activeEntry(key);
        if (active != null && (active.soundDeclared()
                || DEFAULT_LOCALE.equals(snapshot.active()))) {
            return active.sound();
        }
        LanguageEntry fallback = snapshot.defaultEntry(key);
        // When en_US lacks the key, an undeclared active entry is returned as is. For entries
        // built by read, an undeclared entry always has a null sound.
        return fallback == null ? (active == null ? null : active.sound()) : fallback.sound();
    }

    /**
     * Whether a key exists in the active locale or the {@code en_US} fallback.
     * Unlike {@link #get(Messages)} (which silently substitutes the enum default),
     * this lets callers warn on a missing key.
     */
    public boolean hasKey(String key) {
        // Presence here means LanguageEntry.read accepted the value. A key holding a number or an
        // unrecognised map counts as missing.
        LocaleSnapshot snapshot = locales;
        return snapshot.activeEntry(key) != null
                || snapshot.defaultEntry(key) != null;
    }

    private static @Nullable LanguageEntry readEntry(@Nullable FileConfiguration config,
                                                     String key) {
        // A missing file for the tier, or a missing key, both give null, so the caller moves on to
        // the next tier.
        return config == null ? null : LanguageEntry.read(config.get(key));
    }

    /** Returns the raw (unformatted) string stored for a key. */
    public String getRaw(Messages msg) {
        // Returns the same fallback-resolved text as get(), before any prefix or placeholder
        // substitution.
        return get(msg);
    }

    // ========================================
    // Locale management
    // ========================================

    public String getActiveLocale() {
        return locales.active();
    }

    /**
     * Switches the active locale, loading it on demand if needed. Persists nothing
     * to config.yml — callers should update the config if a permanent change is
     * desired.
     */
    public synchronized void setActiveLocale(String localeName) {
        // The loaded map is immutable, so a new locale is added to a copy and a fresh immutable
        // map is published with the new active name. An already loaded locale is switched without
        // touching disk. Unlike load(), no missing-key sync runs for a locale loaded here.
        Map<String, FileConfiguration> loaded = locales.loaded();
        if (!loaded.containsKey(localeName)) {
            Map<String, FileConfiguration> next = new HashMap<>(loaded);
            next.put(localeName, loadLocale(localeName));
            loaded = Map.copyOf(next);
        }
        locales = new LocaleSnapshot(localeName, loaded);
    }

    /**
     * Parses every currently configured language file without mutating memory, so
     * reload can reject syntax errors before publishing a replacement snapshot.
     */
    public void validateLocaleFiles(@Nullable FileConfiguration config)
            throws IOException, InvalidConfigurationException {
        // A null config checks only en_US. A blank configured locale is skipped rather than looked
        // up as a file.
        String configuredLocale = config == null
                ? DEFAULT_LOCALE : config.getString("settings.locale", DEFAULT_LOCALE);
        validateLocaleFile(DEFAULT_LOCALE);
        if (configuredLocale != null && !configuredLocale.isBlank()
                && !DEFAULT_LOCALE.equals(configuredLocale)) {
            validateLocaleFile(configuredLocale);
        }
    }

    private void validateLocaleFile(String localeName)
            throws IOException, InvalidConfigurationException {
        File file = new File(plugin.getDataFolder(), LANG_DIR + "/" + localeName + ".yml");
        // A file that does not exist yet is not an error here, since load() seeds or generates it
        // later.
        if (!file.isFile()) return;
        // A fresh parser keeps the published snapshot untouched. load throws
        // InvalidConfigurationException on a syntax error, and that exception propagates to the
        // caller.
        YamlConfiguration parser = new YamlConfiguration();
        parser.load(file);
    }

    /** Reloads the configured locale and {@code en_US} from disk. */
    public void reload() {
        // This re-reads settings.locale from config. A locale chosen through setActiveLocale
        // without a matching config change therefore reverts here.
        load();
    }

    public boolean isLocaleLoaded(String localeName) {
        return locales.loaded().containsKey(localeName);
    }
}
