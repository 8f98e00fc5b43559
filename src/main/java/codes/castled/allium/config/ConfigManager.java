/*
 * Loads, migrates and caches the plugin's YAML configuration files. loadAll writes the default
 * config, carries legacy settings into the current layout, syncs config.yml with the bundled
 * resource, runs version migrations and prunes backups to ten. It reloads the Bukkit config
 * between steps so the cache holds the latest object. importLegacyConfig is a separate pass over
 * config.legacy.yml that reports and optionally writes, and other files are loaded on demand into
 * the same name-keyed cache.
 */
package codes.castled.allium.config;

import codes.castled.allium.PluginStart;
import codes.castled.allium.importer.LegacyTidy;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {

    private final PluginStart plugin;
    /**
     * Cache keyed by file name without the .yml suffix; the root config is stored under config.
     */
    private final Map<String, FileConfiguration> configs = new HashMap<>();
    private BackupManager backupManager;
    private ConfigVersionManager versionManager;
    private ResourceSyncManager syncManager;

    public ConfigManager(final PluginStart plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        // Writes config.yml from the jar only when it is absent, so the legacy check below has a
        // file to read on first start.
        plugin.saveDefaultConfig();
        migrateInstalledLegacyConfig();
        // The legacy carry-over may rewrite config.yml on disk, so the Bukkit copy is reread
        // before caching.
        plugin.reloadConfig();
        configs.put("config", plugin.getConfig());

        backupManager = new BackupManager(plugin);
        syncManager = new ResourceSyncManager(plugin);
        versionManager = new ConfigVersionManager(plugin, backupManager);

        // Syncing can change the file again, hence the second reload; version migration then works
        // on that fresh object through plugin.getConfig.
        syncManager.syncResource("config.yml");
        plugin.reloadConfig();
        configs.put("config", plugin.getConfig());

        versionManager.migrate();
        backupManager.pruneOldBackups(10);
    }

    /**
     * Handles two cases. In the whole case the installed file is entirely legacy, and its values
     * are applied onto a fresh copy of the bundled config. In the partial case leftover legacy
     * sections are applied into the installed file and then removed. Either way the pre-change
     * file is backed up, the autorestart and explosions files receive their share, config.yml is
     * replaced and a report is written under import. Any read or parse failure aborts with
     * IllegalStateException.
     */
    private void migrateInstalledLegacyConfig() {
        Path dataFolder = plugin.getDataFolder().toPath();
        Path current = dataFolder.resolve("config.yml");
        try {
            YamlConfiguration installed = LegacyConfigMigration.read(current);
            YamlConfiguration bundled = bundled("config.yml");
            boolean whole = LegacyConfigMigration.legacy(installed);
            List<?> candidates = whole ? List.of() : LegacyConfigMigration.leftovers(installed, bundled);
            // When the file is not wholly legacy and has no leftovers, it is already current and
            // nothing is touched.
            if (!whole && candidates.isEmpty()) return;
            LegacyConfigMigration.Plan plan = LegacyConfigMigration.plan(whole
                    ? installed : LegacyConfigMigration.extractLeftovers(installed, bundled), bundled);
            List outcomes = new ArrayList<>();
            YamlConfiguration target;
            LegacyConfigMigration.Result mainResult;
            if (whole) {
                LegacyConfigMigration.backup(current, current.resolveSibling("config.legacy.yml"));
                target = bundled;
                mainResult = LegacyConfigMigration.apply(plan.into("config.yml"), target, null);
                // Stamped with the current version so the later migrate call finds nothing to do
                // for this freshly built file.
                target.set("config-version", ConfigVersionManager.CURRENT_VERSION);
            } else {
                LegacyConfigMigration.backup(current,
                        current.resolveSibling("config.yml.before-legacy-cleanup"));
                // An existing config.legacy.yml is kept as it is; the copy is made only when none
                // exists yet.
                if (!Files.exists(current.resolveSibling("config.legacy.yml"))) {
                    Files.copy(current, current.resolveSibling("config.legacy.yml"));
                }
                target = installed;
                mainResult = LegacyConfigMigration.apply(plan.into("config.yml"), target, bundled);
                LegacyConfigMigration.removeLegacy(target, plan, bundled);
            }
            outcomes.addAll(mainResult.outcomes());
            int changed = mainResult.changed().size();
            int equal = mainResult.equal().size();
            int conflicted = mainResult.kept().size();
            // Each side file gets only the keys the plan routes to it; a missing file is first
            // written from the jar so there is something to merge into.
            for (String fileName : List.of("autorestart.yml", "explosions.yml")) {
                List<LegacyConfigMigration.Move> leftovers = plan.into(fileName);
                if (leftovers.isEmpty()) continue;
                Path file = dataFolder.resolve(fileName);
                if (!Files.exists(file)) plugin.saveResource(fileName, false);
                YamlConfiguration fileConfig = LegacyConfigMigration.read(file);
                LegacyConfigMigration.Result result =
                        LegacyConfigMigration.apply(leftovers, fileConfig, bundled(fileName));
                outcomes.addAll(result.outcomes());
                changed += result.changed().size();
                equal += result.equal().size();
                conflicted += result.kept().size();
                // A side file is rewritten only when something was applied to it, whereas
                // config.yml below is always rewritten.
                if (!result.changed().isEmpty()) YamlFiles.replace(file, fileConfig);
            }
            YamlFiles.replace(current, target);
            Path report = dataFolder.resolve("import/config-migration.txt");
            Files.createDirectories(report.getParent());
            Files.writeString(report, LegacyConfigMigration.report(plan, outcomes,
                    (whole ? "Legacy Allium's config.yml, carried into this Allium's config.yml on "
                            : "Legacy sections moved out of config.yml on ")
                            + LocalDate.now() + "."));
            plugin.logger().info((whole ? "Carried the legacy config.yml into this Allium's layout: "
                    : "Moved legacy sections out of config.yml: ")
                    + changed + " applied, " + equal + " already equal, " + conflicted
                    + " conflict-kept, " + plan.delegated().size() + " delegated, "
                    + plan.retired().size() + " retired. The legacy file is config.legacy.yml; "
                    + "see import/config-migration.txt.");
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalStateException("Could not read or carry over config.yml", e);
        }
    }

    /**
     * Runs as a dry run unless apply is true. The plan and per-file results are computed in
     * memory, and the counts are sent to response and logged. Files are written only when apply is
     * set and at least one value would change, and each changed file is first backed up with a
     * .before-legacy-import suffix.
     */
    public void importLegacyConfig(boolean apply, Consumer<String> response)
            throws IOException, InvalidConfigurationException {
        Path dataFolder = plugin.getDataFolder().toPath();
        Path current = dataFolder.resolve("config.yml");
        Path legacy = LegacyTidy.source(dataFolder, "config.legacy.yml");
        Path backup = current.resolveSibling("config.yml.before-format");
        // With no legacy file present, the .before-format backup is used instead, but only when it
        // still reads as legacy.
        if (!Files.isRegularFile(legacy) && Files.isRegularFile(backup)
                && LegacyConfigMigration.legacy(LegacyConfigMigration.read(backup))) legacy = backup;
        if (!Files.isRegularFile(legacy)) {
            response.accept("&cPut the pre-recode settings in plugins/Allium/config.legacy.yml first.");
            return;
        }
        YamlConfiguration bundled = bundled("config.yml");
        LegacyConfigMigration.Plan plan =
                LegacyConfigMigration.plan(LegacyConfigMigration.read(legacy), bundled);
        YamlConfiguration main = LegacyConfigMigration.read(current);
        LegacyConfigMigration.Result mainResult =
                LegacyConfigMigration.apply(plan.into("config.yml"), main, bundled);
        Map<String, YamlConfiguration> files = new LinkedHashMap<>();
        Map<String, LegacyConfigMigration.Result> results = new LinkedHashMap<>();
        for (String fileName : List.of("autorestart.yml", "explosions.yml")) {
            List<LegacyConfigMigration.Move> leftovers = plan.into(fileName);
            if (leftovers.isEmpty()) continue;
            Path file = dataFolder.resolve(fileName);
            // A missing side file is read from the bundled copy in memory; it reaches disk only in
            // the apply pass below.
            YamlConfiguration config = Files.exists(file)
                    ? LegacyConfigMigration.read(file) : bundled(fileName);
            files.put(fileName, config);
            results.put(fileName, LegacyConfigMigration.apply(leftovers, config, bundled(fileName)));
        }
        // For example, 3 changes in config.yml plus 1 in explosions.yml gives changed 4, and only
        // a non-zero total allows writing.
        int changed = mainResult.changed().size() + results.values().stream()
                .mapToInt(x -> x.changed().size()).sum();
        response.accept("&7Legacy config: &f" + changed + " &7to apply, &f"
                + (mainResult.equal().size() + results.values().stream()
                .mapToInt(x -> x.equal().size()).sum()) + " &7already equal, &f"
                + (mainResult.kept().size() + results.values().stream()
                .mapToInt(x -> x.kept().size()).sum()) + " &7conflict-kept, &f"
                + plan.delegated().size() + " &7delegated, &f" + plan.retired().size()
                + " &7retired.");
        plugin.logger().info("Legacy config import: config.yml "
                + mainResult.changed() + ", kept " + mainResult.kept() + "; " + results);
        if (!apply || changed == 0) return;
        LegacyConfigMigration.backup(current,
                current.resolveSibling("config.yml.before-legacy-import"));
        if (!mainResult.changed().isEmpty()) YamlFiles.normalize(current, main);
        for (var entry : files.entrySet()) {
            if (results.get(entry.getKey()).changed().isEmpty()) continue;
            Path file = dataFolder.resolve(entry.getKey());
            // When the side file did not exist there is nothing to back up, so the jar copy is
            // saved instead.
            if (Files.exists(file)) LegacyConfigMigration.backup(file,
                    file.resolveSibling(entry.getKey() + ".before-legacy-import"));
            else plugin.saveResource(entry.getKey(), false);
            YamlFiles.normalize(file, entry.getValue());
        }
        response.accept("&aSaved legacy settings. Restart Allium's server to activate the imported configuration.");
    }

    /**
     * Parses a jar resource as UTF-8; getResource yields null for an absent resource, so callers
     * pass only names shipped in the jar.
     */
    private YamlConfiguration bundled(String name)
            throws IOException, InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        try (InputStreamReader reader = new InputStreamReader(
                plugin.getResource(name), StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        return config;
    }

    /**
     * The bare name gets .yml appended. A missing file is seeded from the jar when the jar has
     * one, and otherwise loadConfiguration yields an empty config. The result replaces any cached
     * entry under that name.
     */
    public FileConfiguration loadConfig(final String fileName) {
        final File configFile = new File(plugin.getDataFolder(), fileName + ".yml");
        if (!configFile.exists()) {
            if (plugin.getClass().getClassLoader().getResource(fileName + ".yml") != null) {
                plugin.saveResource(fileName + ".yml", false);
            }
        }
        final YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        configs.put(fileName, config);
        return config;
    }

    /**
     * Only cached configs are saved; an unknown name is silently ignored, and save errors are
     * logged rather than thrown.
     */
    public void saveConfig(final String fileName) {
        final FileConfiguration config = configs.get(fileName);
        if (config == null) return;

        final File configFile = new File(plugin.getDataFolder(), fileName + ".yml");
        try {
            config.save(configFile);
        } catch (IOException e) {
            plugin.logger().severe("Failed to save " + fileName + ".yml: " + e.getMessage());
        }
    }

    public FileConfiguration getConfig(final String fileName) {
        return configs.get(fileName);
    }

    /**
     * Clearing also drops every entry added by loadConfig, and only config is refilled, so other
     * files must be loaded again.
     */
    public void reloadAll() {
        configs.clear();
        loadAll();
    }

    /**
     * Returns the on-disk config with the bundled file as defaults, so missing keys read through
     * to the jar's values; an absent file gives an empty config backed only by defaults.
     */
    public YamlConfiguration prepareRootConfig()
            throws IOException, InvalidConfigurationException {
        Path file = plugin.getDataFolder().toPath().resolve("config.yml");
        YamlConfiguration config = new YamlConfiguration();
        if (Files.isRegularFile(file)) config.load(file.toFile());
        if (plugin.getClass().getClassLoader().getResource("config.yml") != null) config.setDefaults(bundled("config.yml"));
        return config;
    }

    /**
     * Lists settings that a reload cannot apply. Each of database, modules and addons.enabled
     * counts as changed when it appears or disappears between the two configs or when any nested
     * value differs. A null config on either side reports nothing.
     */
    public static List<ReloadReport.Entry> detectRestartOnlyChanges(final FileConfiguration previous,
                                                                    final FileConfiguration current) {
        if (previous == null || current == null) return List.of();
        final List<ReloadReport.Entry> changes = new ArrayList<>();
        if (sectionChanged(previous, current, "database")) {
            changes.add(new ReloadReport.Entry("database",
                    "database backend changes take effect after a server restart"));
        }
        if (sectionChanged(previous, current, "modules")) {
            changes.add(new ReloadReport.Entry("modules",
                    "module enable/disable changes take effect after a server restart"));
        }
        if (sectionChanged(previous, current, "addons.enabled")) {
            changes.add(new ReloadReport.Entry("addons",
                    "addon enable/disable changes take effect after a server restart"));
        }
        return changes;
    }

    private static boolean sectionChanged(final FileConfiguration previous, final FileConfiguration current,
                                          final String path) {
        final ConfigurationSection before = previous.getConfigurationSection(path);
        final ConfigurationSection after = current.getConfigurationSection(path);
        if (before == null && after == null) return false;
        if (before == null || after == null) return true;
        // getValues(true) flattens nested keys into full paths, so a single changed leaf, such as
        // port under database, makes the maps unequal.
        return !leafValues(before).equals(leafValues(after));
    }

    private static Map<String, Object> leafValues(final ConfigurationSection section) {
        final Map<String, Object> values = new HashMap<>(section.getValues(true));
        values.replaceAll((key, value) -> value instanceof ConfigurationSection
                ? ConfigurationSection.class : value);
        return values;
    }

    public BackupManager getBackupManager() {
        return backupManager;
    }

    public ConfigVersionManager getVersionManager() {
        return versionManager;
    }

    public ResourceSyncManager getSyncManager() {
        return syncManager;
    }
}
