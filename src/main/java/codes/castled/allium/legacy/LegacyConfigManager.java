/*
 * Reads config.yml and the plugin's other text and YAML files into one in-memory configuration,
 * and turns raw entries into checked values for the rest of the plugin. loadAll creates the data
 * folder and copies each bundled resource that is absent on disk. It then loads config.yml,
 * attaches the bundled copy as defaults and saves any leaf keys that syncMissingKeys adds. Every
 * getter reads the shared config field, so values change only when loadAll or reloadAll replaces
 * it; before the first load that field is an empty YAML configuration and each getter returns its
 * own fallback.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns the classic Allium text/config files and typed access to {@code config.yml}. Missing
 * resources are copied once and the bundled defaults are used to fill keys missing from disk.
 */
final class LegacyConfigManager {
    /**
     * Resources copied from the jar on first load; ensureResource skips any name that has no
     * bundled counterpart.
     */
    private static final String[] DEFAULT_RESOURCES = {
            "config.yml", "rules.txt", "motd.txt", "info.txt",
            "custom.txt", "broadcasts.txt", "worth.yml", "rtp.yml"
    };

    private final JavaPlugin plugin;
    /**
     * Starts empty so getters called before loadAll fall back to their hard-coded defaults instead
     * of failing on null.
     */
    private FileConfiguration config = new YamlConfiguration();

    LegacyConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    void loadAll() {
        File dir = plugin.getDataFolder();
        if (!dir.exists()) dir.mkdirs();
        for (String res : DEFAULT_RESOURCES) ensureResource(res);

        File cfgFile = new File(dir, "config.yml");
        // A missing config.yml yields an empty configuration, so every later lookup is served by
        // the bundled defaults alone.
        YamlConfiguration disk = cfgFile.isFile()
                ? YamlConfiguration.loadConfiguration(cfgFile)
                : new YamlConfiguration();

        InputStream bundled = plugin.getResource("config.yml");
        if (bundled != null) {
            try {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(bundled, StandardCharsets.UTF_8));
                // With defaults attached, getters fall back to the bundled value for any path the
                // disk file lacks.
                disk.setDefaults(defaults);
                // A config.yml that does not parse loads empty and is left as it is: nothing is
                // synced into it.
                int added = disk.getKeys(false).isEmpty() ? 0 : syncMissingKeys(disk, defaults);
                // Writes only when keys were added and config.yml exists as a file on disk.
                if (added > 0 && cfgFile.isFile()) {
                    try {
                        disk.save(cfgFile);
                        plugin.getLogger().info("Synced " + added + " missing key(s) into config.yml");
                    } catch (IOException ex) {
                        plugin.getLogger().warning("Could not save synced config.yml: " + ex.getMessage());
                    }
                }
            } finally {
                // Closes the jar stream whether parsing succeeded or threw; errors from close are
                // discarded.
                try { bundled.close(); } catch (IOException ignored) { }
            }
        }
        // Assigned last, so the previous configuration stays in use until the new one is fully
        // built.
        this.config = disk;
    }

    void reloadAll() {
        loadAll();
    }

    FileConfiguration raw() {
        return config;
    }

    String locale() {
        String v = config.getString("settings.locale", "en_US");
        // Blank or whitespace-only values also fall back: "  " gives en_US, while " de_DE " gives
        // de_DE.
        return (v == null || v.trim().isEmpty()) ? "en_US" : v.trim();
    }

    boolean isModuleEnabled(String module) {
        // Null or empty names count as enabled; otherwise the lowercased name is looked up under
        // modules. with a missing entry meaning true, so "Homes" reads modules.homes.
        if (module == null || module.isEmpty()) return true;
        return config.getBoolean("modules." + module.toLowerCase(Locale.ROOT), true);
    }

    Set<String> disabledCommands() {
        List<String> list = config.getStringList("disabled-commands");
        // Returns an immutable empty set when nothing is listed; otherwise it builds a new
        // insertion-ordered set.
        if (list == null || list.isEmpty()) return Collections.emptySet();
        Set<String> out = new LinkedHashSet<>();
        for (String s : list) {
            if (s == null) continue;
            // Normalises each entry: " /Allium:Home " becomes "home" after trimming, lowercasing,
            // then stripping the slash and then the allium: prefix; blank results are dropped and
            // repeats collapse into one.
            String v = s.trim().toLowerCase(Locale.ROOT);
            if (v.startsWith("/")) v = v.substring(1);
            if (v.startsWith("allium:")) v = v.substring("allium:".length());
            if (!v.isEmpty()) out.add(v);
        }
        return out;
    }

    double soundDefaultVolume() {
        double v = config.getDouble("sounds.defaults.volume", 1.0D);
        // NaN, infinite or negative volumes fall back to 1.0; there is no upper bound.
        return (Double.isFinite(v) && v >= 0) ? v : 1.0D;
    }

    double soundDefaultPitch() {
        double v = config.getDouble("sounds.defaults.pitch", 1.0D);
        if (!Double.isFinite(v)) return 1.0D;
        // Clamps into 0.5–2.0, so 3.0 gives 2.0 and 0.1 gives 0.5; non-finite values give 1.0.
        return Math.max(0.5D, Math.min(2.0D, v));
    }

    double messageSoundFallbackVolume() {
        double v = config.getDouble("sounds.messages.fallback-volume", 1.0D);
        if (!Double.isFinite(v)) return 1.0D;
        // Clamps into 0.0–1.0; NaN and infinities give 1.0.
        return Math.max(0.0D, Math.min(1.0D, v));
    }

    boolean scaleSentSound() {
        return config.getBoolean("sounds.messages.scale-sent-sound", true);
    }

    String currencySymbol() {
        String s = config.getString("economy.currency-symbol", "$");
        return s == null ? "$" : s;
    }

    boolean currencySymbolSuffix() {
        return config.getBoolean("economy.currency-symbol-suffix", false);
    }

    BigDecimal startingBalance() {
        String raw = config.getString("economy.starting-balance", "100.00");
        BigDecimal b = LegacyCompat.parseMoneyAmount(raw);
        // When parseMoneyAmount returns null the balance is zero at scale 2.
        return b != null ? b : BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
    }

    String formatCurrency(BigDecimal amount) {
        BigDecimal b = amount == null
                ? BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
                : amount.setScale(2, RoundingMode.HALF_UP);
        // Locale.US fixes comma grouping and a period decimal whatever the server locale: 1234.5
        // becomes "1,234.50", shown as "$1,234.50", or as "1,234.50$" with the suffix setting on.
        String body = String.format(Locale.US, "%,.2f", b);
        String sym = currencySymbol();
        return currencySymbolSuffix() ? body + sym : sym + body;
    }

    private void ensureResource(String resource) {
        File target = new File(plugin.getDataFolder(), resource);
        if (target.exists()) return;
        // An existing customtext.txt stops a fresh custom.txt from being written beside it.
        if ("custom.txt".equals(resource) && new File(plugin.getDataFolder(), "customtext.txt").isFile()) return;
        if (plugin.getClass().getClassLoader().getResource(resource) == null) return;
        try {
            // Passing false never overwrites a file, and any failure while copying is swallowed so
            // one resource cannot stop the load.
            plugin.saveResource(resource, false);
        } catch (Throwable ignored) { }
    }

    /**
     * Walks every path in defaults and skips section nodes, so only leaf values are copied. Each
     * value that disk.isSet reports as absent (attached defaults do not count) is set on disk, and
     * the method returns how many were set.
     */
    static int syncMissingKeys(YamlConfiguration disk, YamlConfiguration defaults) {
        int added = 0;
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key)) continue;
            if (disk.isSet(key)) continue;
            disk.set(key, defaults.get(key));
            added++;
        }
        return added;
    }
}
