/*
 * Keeps the YAML files in the plugin's data folder in step with the copies bundled in the jar.
 * syncResource loads both copies and, for language files, may run the color upgrade behind a
 * one-time backup. mergeDefaults then adds only the keys the disk file lacks, and
 * YamlFiles.normalize writes the result back. Values already in the disk file are never
 * overwritten, and message entries are added whole or not at all.
 */
package codes.castled.allium.config;

import codes.castled.allium.PluginStart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ResourceSyncManager {

    private final PluginStart plugin;

    public ResourceSyncManager(PluginStart plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns 0 when there is no bundled resource or when reading or parsing fails. Returns -1
     * when the file was missing and the bundled copy was saved unchanged. Otherwise it returns the
     * number of merged keys, which may be 0 even when the file was reformatted.
     */
    public int syncResource(String resourcePath) {
        InputStream defaultStream = plugin.getResource(resourcePath);
        if (defaultStream == null) return 0;

        File existing = new File(plugin.getDataFolder(), resourcePath);
        if (!existing.exists()) {
            try {
                defaultStream.close();
            } catch (IOException ignored) {
            }
            plugin.saveResource(resourcePath, false);
            return -1;
        }

        YamlConfiguration defaultFile;
        try (InputStreamReader reader = new InputStreamReader(defaultStream, StandardCharsets.UTF_8)) {
            defaultFile = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            plugin.logger().severe("Failed to read bundled resource: " + resourcePath);
            return 0;
        }

        YamlConfiguration configFile = new YamlConfiguration();
        try {
            configFile.load(existing);
        } catch (IOException | InvalidConfigurationException e) {
            // Returning here skips every step below, so a file that does not parse stays
            // byte-for-byte as it is.
            plugin.logger().warning("Kept invalid YAML untouched: " + resourcePath);
            return 0;
        }
        int colorFixes = resourcePath.startsWith("lang/")
                ? LanguageColors.upgrade(configFile, resourcePath)
                : 0;
        // The backup is copied from disk before any write, and only when none exists yet, so the
        // first pre-upgrade copy survives later runs. If the copy fails, the method returns before
        // merging or writing.
        if (colorFixes > 0) {
            Path backup = existing.toPath().resolveSibling(existing.getName() + ".before-color-fix");
            try {
                if (!Files.exists(backup)) {
                    Files.copy(existing.toPath(), backup, StandardCopyOption.COPY_ATTRIBUTES);
                }
            } catch (IOException e) {
                plugin.logger().warning("Kept language unchanged: color-upgrade backup failed for " + resourcePath);
                return 0;
            }
        }

        int insertedCount = mergeDefaults(defaultFile, configFile, "");

        try {
            // Normalization runs even when nothing was inserted, so color fixes and format changes
            // still reach disk. A failure here is only logged, and the count is still returned.
            YamlFiles.normalize(existing.toPath(), configFile);
            if (insertedCount > 0) plugin.logger().info("Synced " + insertedCount + " missing key(s) into " + resourcePath);
        } catch (IOException e) {
            plugin.logger().warning("YAML normalization failed: " + resourcePath);
        }

        return insertedCount;
    }

    /**
     * Recursive walk over the default keys; fullPath is used only for the debug log. Example:
     * defaults a.b=1 and a.c=2 with file a.b=5 insert a.c only and return 1. Where the file holds
     * a plain value and the default holds a section, the value is kept and the walk does not
     * descend into it.
     */
    int mergeDefaults(ConfigurationSection defaultSection, ConfigurationSection fileSection, String path) {
        int inserted = 0;
        for (String key : defaultSection.getKeys(false)) {
            String fullPath = path.isEmpty() ? key : path + "." + key;
            if (defaultSection.isConfigurationSection(key)) {
                ConfigurationSection defaultChild = defaultSection.getConfigurationSection(key);
                if (defaultChild == null) continue;

                // Message entries are copied as one unit, so a user entry that has only text never
                // gains the default sound, volume or pitch.
                if (isMessageEntry(defaultChild)) {
                    if (!fileSection.contains(key)) {
                        fileSection.set(key, defaultSection.get(key));
                        inserted++;
                    }
                    continue;
                }

                if (!fileSection.isConfigurationSection(key)) {
                    if (fileSection.contains(key)) continue;
                    fileSection.createSection(key);
                    inserted++;
                }
                ConfigurationSection userChild = fileSection.getConfigurationSection(key);
                if (userChild != null) inserted += mergeDefaults(defaultChild, userChild, fullPath);
            } else if (!fileSection.contains(key)) {
                fileSection.set(key, defaultSection.get(key));
                inserted++;
                plugin.logger().debug("Inserted missing key: " + fullPath);
            }
        }
        return inserted;
    }

    /**
     * True when the keys include text or sound and nothing outside text, sound, volume and pitch.
     * Keys {text, volume} qualify; {volume} alone or {text, color} do not.
     */
    static boolean isMessageEntry(ConfigurationSection section) {
        Set<String> keys = section.getKeys(false);
        return (keys.contains("text") || keys.contains("sound"))
                && java.util.Set.of("text", "sound", "volume", "pitch").containsAll(keys);
    }
}
