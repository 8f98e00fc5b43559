/*
 * Starts the block-regeneration service, registers the explosion commands that all share it, and
 * logs the regeneration and wither-spawn settings it loaded. If enabling the service throws, the
 * field is cleared and an IllegalStateException is thrown before any command is registered.
 * Reloads defer to the service's own prepareReload.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.explosion.AntiochCommand;
import codes.castled.allium.command.explosion.CannonCommand;
import codes.castled.allium.command.explosion.ExplodeCommand;
import codes.castled.allium.command.explosion.FireballCommand;
import codes.castled.allium.command.explosion.NukeCommand;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.explosion.ExplosionSettings;
import codes.castled.allium.explosion.RegenerationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Owns the explosion commands and the regeneration of blocks they destroy.
 */
public final class ExplosionsModule extends AbstractModule {

    private RegenerationService regeneration;

    public ExplosionsModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "explosions";
    }

    @Override
    public void onEnable() {
        regeneration = new RegenerationService(plugin);
        try {
            regeneration.enable();
        } catch (Exception e) {
            // Cleared so that regeneration() and the reload methods treat the module as not
            // running.
            regeneration = null;
            throw new IllegalStateException("explosions.yml could not be read", e);
        }
        plugin.getCommandManager().register(new AntiochCommand(plugin, regeneration));
        plugin.getCommandManager().register(new FireballCommand(plugin, regeneration));
        plugin.getCommandManager().register(CannonCommand.beezooka(plugin, regeneration));
        plugin.getCommandManager().register(CannonCommand.kittycannon(plugin, regeneration));
        plugin.getCommandManager().register(new NukeCommand(plugin, regeneration));
        plugin.getCommandManager().register(new ExplodeCommand(plugin, regeneration));

        // Sources are listed by key, while explosives get a "/" prefix, so an explosive keyed k
        // appears as /k. The delay is logged in seconds as ticks / 20.0, so 100 ticks logs as
        // 5.0s.
        ExplosionSettings settings = regeneration.settings();
        List<String> enabledSources = new ArrayList<>();
        for (ExplosionSettings.Source source : ExplosionSettings.Source.values()) {
            if (settings.regenerates(source)) enabledSources.add(source.key());
        }
        for (ExplosionSettings.Explosive explosive : ExplosionSettings.Explosive.values()) {
            if (settings.regenerates(explosive)) enabledSources.add("/" + explosive.key());
        }
        plugin.logger().info("Explosion regeneration enabled for "
                + (enabledSources.isEmpty() ? "nothing" : String.join(", ", enabledSources))
                + "; blocks return after " + (settings.delayTicks() / 20.0)
                + "s at " + settings.blocksPerSecond() + " per second.");
        // Logged only when all worlds are blocked or at least one world is listed.
        if (settings.blockWitherSpawnAllWorlds() || !settings.witherSpawnBlockedWorlds().isEmpty()) {
            plugin.logger().info("Wither spawn rule active for "
                    + (settings.blockWitherSpawnAllWorlds()
                    ? "all worlds" : String.join(", ", settings.witherSpawnBlockedWorlds()))
                    + (settings.blockWitherSpawnAllReasons()
                    ? " (all spawn reasons)."
                    : " (BUILD_WITHER, NETHER_PORTAL)."));
        }
    }

    @Override
    public void onDisable() {
        if (regeneration != null) {
            regeneration.disable();
            regeneration = null;
        }
    }

    public RegenerationService regeneration() {
        return regeneration;
    }

    @Override
    public int reloadOrder() {
        return 140;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(
            FileConfiguration config)
            throws IOException, InvalidConfigurationException {
        // The passed configuration is not used; the service prepares its reload on its own.
        return prepareReload();
    }

    public ReloadCoordinator.Prepared prepareReload()
            throws IOException, InvalidConfigurationException {
        // Before enable, or after disable, this returns a plan that does nothing.
        return regeneration == null
                ? ReloadCoordinator.Prepared.of(() -> { })
                : regeneration.prepareReload();
    }

    public boolean reloadSettings() {
        // Returns true when there is no service, and otherwise the service's reload result.
        return regeneration == null || regeneration.reload();
    }
}
