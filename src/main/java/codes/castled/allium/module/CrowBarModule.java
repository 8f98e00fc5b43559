/*
 * Starts the CrowBar feed, which streams online players' positions to clients that registered the
 * CrowBar channel and hold its permission. Player colours come from the "crowbar" section's
 * player-colors; a reload reads them again and hands them to the running feed, and disable closes
 * it.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.crowbar.CrowBarFeed;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Wires the CrowBar position feed. */
public final class CrowBarModule extends AbstractModule {
    private CrowBarFeed feed;

    public CrowBarModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "crowbar";
    }

    @Override
    public void onEnable() {
        feed = new CrowBarFeed(plugin, colors(plugin.getConfig()));
        feed.start();
    }

    @Override
    public void onDisable() {
        if (feed != null) {
            feed.close();
        }
        feed = null;
    }

    public CrowBarFeed feed() {
        return feed;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration config) {
        if (feed == null) return null;
        Map<String, Integer> colors = colors(config);
        CrowBarFeed running = feed;
        return ReloadCoordinator.Prepared.of(() -> running.updateColors(colors));
    }

    private static Map<String, Integer> colors(FileConfiguration config) {
        ConfigurationSection section = config == null ? null : config.getConfigurationSection("crowbar");
        return section == null ? Map.of() : CrowBarFeed.readColors(section);
    }
}
