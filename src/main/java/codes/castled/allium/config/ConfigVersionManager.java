/*
 * Upgrades the root config step by step from its stored config-version to CURRENT_VERSION. Steps
 * are registered as from/to pairs, each with an action on the live config. migrate backs up the
 * files, runs the chain in order, stamps the new version and saves.
 */
package codes.castled.allium.config;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.ForcedLabels;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigVersionManager {

    /**
     * A new register call must reach this value; otherwise configs are still stamped current
     * without the missing step running.
     */
    public static final int CURRENT_VERSION = 3;

    private final PluginStart plugin;
    private final BackupManager backupManager;
    private final List<Migration> migrations = new ArrayList<>();

    public ConfigVersionManager(final PluginStart plugin, final BackupManager backupManager) {
        this.plugin = plugin;
        this.backupManager = backupManager;
        registerMigrations();
    }

    private void registerMigrations() {
        // Each old per-label switch found in the file is removed, and its boolean, together with
        // any existing list, is passed to ForcedLabels.labels to build the new
        // force-register-commands value.
        register(1, 2, config -> {
            final LinkedHashMap<String, Boolean> exact = new LinkedHashMap<>();
            for (final String key : ForcedLabels.OLD_SWITCHES.keySet()) {
                if (!config.contains(key)) continue;
                exact.put(key, config.getBoolean(key, true));
                config.set(key, null);
            }
            final String field = "force-register-commands";
            // A value at this path that is not a list is treated as absent.
            final List<String> old = config.isList(field) ? config.getStringList(field) : null;
            config.set(field, ForcedLabels.labels(old, exact));
        });
        register(2, CURRENT_VERSION, config ->
                config.set("resource-pack.legacy-tool-models", null));
    }

    public void register(final int from, final int to,
                         final Consumer<FileConfiguration> migration) {
        migrations.add(new Migration(from, to, migration));
    }

    public boolean migrate() {
        final FileConfiguration config = plugin.getConfig();
        // A missing key reads as 0.
        final int current = config.getInt("config-version", 0);
        if (current >= CURRENT_VERSION) return false;

        // Version 0 means there was no stored marker, so no backup is taken; no registered step
        // starts at 0, so such a config is only stamped current.
        if (current > 0) {
            plugin.logger().info("Config version " + current + " -> " + CURRENT_VERSION + ". Backing up before migration...");
            backupManager.backupAll();
        }

        migrations.sort(Comparator.comparingInt(m -> m.fromVersion));

        int version = current;
        for (final Migration m : migrations) {
            // A step runs only when its from value matches the version reached so far: a stored 1
            // runs 1 to 2 and then 2 to 3, while a stored 2 skips the first step.
            if (m.fromVersion == version) {
                try {
                    plugin.logger().info("Running migration: v" + m.fromVersion + " -> v" + m.toVersion);
                    m.action.accept(config);
                    version = m.toVersion;
                } catch (Exception e) {
                    plugin.logger().severe("Migration v" + m.fromVersion + " -> v" + m.toVersion + " failed: " + e.getMessage());
                    // A failed step returns without stamping or saving, so earlier steps' edits
                    // exist only in memory.
                    return false;
                }
            }
        }

        config.set("config-version", CURRENT_VERSION);
        plugin.saveConfig();
        plugin.logger().info("Config migrated to version " + CURRENT_VERSION + ".");
        return true;
    }

    private static final class Migration {
        final int fromVersion;
        final int toVersion;
        final Consumer<FileConfiguration> action;

        Migration(final int fromVersion, final int toVersion, final Consumer<FileConfiguration> action) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
            this.action = action;
        }
    }
}
