/*
 * Starts the xray feature. It makes sure xray.yml exists, loads its settings and builds a migrated
 * ore history on the plugin database. Both go to an XrayService together with a staff feed, and
 * the service is then started and exposed through XrayCommand. A reload re-reads xray.yml and
 * pushes the new settings into the running service, and disable closes it.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.database.DatabaseManager;
import codes.castled.allium.database.ServerIdentity;
import codes.castled.allium.discord.StaffFeeds;
import codes.castled.allium.xray.OreHistory;
import codes.castled.allium.xray.XrayCommand;
import codes.castled.allium.xray.XrayService;
import codes.castled.allium.xray.XraySettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;

public final class XrayModule extends AbstractModule {
    private XrayService service;

    public XrayModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "xray";
    }

    @Override
    public void onEnable() {
        Path dataDirectory = plugin.getDataFolder().toPath();
        Path config = dataDirectory.resolve("xray.yml");
        // With false, saveResource copies the bundled default only when the file is absent, so an
        // edited xray.yml is left alone.
        if (!Files.exists(config)) {
            plugin.saveResource("xray.yml", false);
        }
        DatabaseManager db = plugin.getDatabaseManager();
        // The ore history is stored through the plugin database, so enabling fails outright
        // without it instead of running with no storage.
        if (db == null) {
            throw new IllegalStateException("Xray needs Allium's database");
        }
        try {
            XraySettings settings = XraySettings.load(config);
            OreHistory history = new OreHistory(
                    db.connectionSource(), db.dialect(), ServerIdentity.load(dataDirectory));
            // The schema is migrated before the service is built or started.
            history.migrate();
            // The moderation module's feeds are reused only when that module is present and
            // enabled. Otherwise a separate StaffFeeds is created for this service.
            StaffFeeds feeds = plugin.getModuleManager()
                    .getModule("moderation") instanceof ModerationModule moderation && moderation.isEnabled()
                            ? moderation.feeds() : null;
            service = new XrayService(plugin, history, feeds == null
                    ? new StaffFeeds(plugin) : feeds, settings);
        } catch (IOException | InvalidConfigurationException | SQLException exception) {
            throw new IllegalStateException("Could not initialize Xray", exception);
        }
        service.start();
        plugin.getCommandManager().register(new XrayCommand(plugin, service));
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration configuration)
            throws IOException, InvalidConfigurationException {
        // Settings are parsed here, before the returned action runs. A malformed xray.yml
        // therefore throws during preparation, and the running service keeps its current settings.
        XraySettings settings = XraySettings.load(plugin.getDataFolder().toPath().resolve("xray.yml"));
        return ReloadCoordinator.Prepared.of(() -> service.reload(settings));
    }

    @Override
    public void onDisable() {
        if (service != null) {
            service.close();
        }
        service = null;
    }
}
