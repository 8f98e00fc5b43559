/*
 * Loads the modguard configuration through ModGuardFiles, builds a ModGuard monitor from it, and
 * controls that monitor's lifetime. Every read builds a ModGuardFiles from the same four inputs:
 * the data folder, the bundled resource lookup, the logger, and a LegacyTidy source for each path.
 * The file is therefore resolved the same way at start, on a coordinated reload and on a direct
 * reload. The modGuard field is the module's only state, and it serves as the "running" flag. It
 * is null before enable and is reset to null after disable. Both reload paths check it before
 * touching the monitor.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.importer.LegacyTidy;
import codes.castled.allium.modguard.ModGuard;
import codes.castled.allium.modguard.ModGuardFiles;

import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads {@code modguard.yml}, builds {@link ModGuard}, and starts it.
 */
public final class ModGuardModule extends AbstractModule {
    private ModGuard modGuard;

    public ModGuardModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "modguard";
    }

    @Override
    public void onEnable() {
        try {
            ModGuardFiles files = new ModGuardFiles(
                    plugin.getDataFolder().toPath(),
                    plugin::getResource,
                    plugin.logger()::info,
                    path -> LegacyTidy.source(plugin.getDataFolder().toPath(), path));
            // The monitor receives both the loaded file and the bundled defaults. Only the loaded
            // file is passed to it again on later reloads.
            modGuard = new ModGuard(plugin, plugin.getScheduler(), files.load(), files.bundled());
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalStateException("modguard.yml could not be read: " + e.getMessage(), e);
        }
        // start() is outside the try, so only read and parse failures are wrapped as "could not be
        // read". Anything start() throws passes through unchanged.
        modGuard.start();
    }

    @Override
    public void onDisable() {
        if (modGuard != null) {
            modGuard.close();
        }
        // Clearing the field makes modGuard() return null and makes both reload paths treat the
        // monitor as stopped after disable.
        modGuard = null;
    }

    @Override
    public int reloadOrder() {
        // This is this module's position in the reload sequence. For comparison, the values in
        // this document are 70 for moderation, 75 for info and 150 here.
        return 150;
    }

    /** Reads {@code modguard.yml} now; the apply phase reloads the monitor. */
    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration config)
            throws IOException, InvalidConfigurationException {
        // The shared config is ignored, because this module reads its own file.
        return prepareReload();
    }

    /** Reads {@code modguard.yml} now; the apply phase reloads the monitor itself. */
    public ReloadCoordinator.Prepared prepareReload()
            throws IOException, InvalidConfigurationException {
        // A stopped monitor gets a no-op Prepared rather than null, so the coordinator still has a
        // step to run.
        if (modGuard == null) {
            return ReloadCoordinator.Prepared.of(() -> {
            });
        }
        // The file is parsed during the prepare phase. A bad file then throws before any apply
        // step runs, and apply only hands the parsed configuration to the monitor.
        YamlConfiguration modguard = new ModGuardFiles(
                plugin.getDataFolder().toPath(),
                plugin::getResource,
                plugin.logger()::info,
                path -> LegacyTidy.source(plugin.getDataFolder().toPath(), path)).load();
        return ReloadCoordinator.Prepared.of(() -> modGuard.reload(modguard));
    }

    /** Re-reads {@code modguard.yml} and reloads the monitor; false when it is not running. */
    public boolean reloadSettings() throws IOException, InvalidConfigurationException {
        // This path reads and applies in one call, outside the prepare/apply split. It returns
        // false so the caller can tell that nothing was reloaded.
        if (modGuard == null) {
            return false;
        }
        ModGuardFiles files = new ModGuardFiles(
                plugin.getDataFolder().toPath(),
                plugin::getResource,
                plugin.logger()::info,
                path -> LegacyTidy.source(plugin.getDataFolder().toPath(), path));
        modGuard.reload(files.load());
        return true;
    }

    /** The monitor, or {@code null} before enable / after disable. */
    public ModGuard modGuard() {
        return modGuard;
    }
}
