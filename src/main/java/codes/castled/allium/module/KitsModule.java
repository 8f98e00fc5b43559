/*
 * Builds the kit service on the shared database and on the items module's parser, library and
 * delivery service, then registers one KitCommand per kit spec. Enable checks that the items
 * module is present and enabled, migrates kit storage and reads the server identity before
 * building the service. Any failure throws IllegalStateException, which stops the enable. A reload
 * only re-reads kit definitions through the live service.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.kits.KitCommand;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.database.ServerIdentity;
import codes.castled.allium.kit.KitDefinitionLoader;
import codes.castled.allium.kit.KitRepository;
import codes.castled.allium.kit.KitService;
import codes.castled.allium.storage.SqlDialect;

import java.io.IOException;
import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Owns the kit repository, the kit definitions and the kit commands. Requires the
 * items module for parsing and delivery.
 */
public final class KitsModule extends AbstractModule {

    private KitService kits;

    public KitsModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "kits";
    }

    @Override
    public void onEnable() {
        // The items module must exist and be enabled. It is then passed as bound method
        // references, so the kit service reads its current parser, library and delivery on each
        // use rather than keeping copies.
        if (!(plugin.getModuleManager().getModule("items") instanceof ItemsModule items)
                || !items.isEnabled()) {
            throw new IllegalStateException("kits requires the items module to be enabled");
        }
        KitRepository repository = new KitRepository(plugin.getDatabaseManager().connectionSource(),
                plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
        try {
            // The schema is migrated before the service can touch the repository. A SQLException
            // aborts enable with its message.
            repository.migrate();
        } catch (SQLException exception) {
            throw new IllegalStateException(
                    "kit storage is unavailable: " + exception.getMessage(), exception);
        }
        String serverId = serverId();
        KitDefinitionLoader loader = new KitDefinitionLoader(
                plugin.getDataFolder(), plugin::getResource, plugin.logger()::info,
                plugin.logger()::warning);
        // The pool's first numeric argument drops from 2 to 1 on SQLite, while 512 is passed
        // unchanged.
        kits = new KitService(plugin, repository, loader, items::parser,
                items::library, items::delivery,
                plugin.getScheduler().boundedPool("Allium-Kits",
                        plugin.getDatabaseManager().dialect() == SqlDialect.SQLITE ? 1 : 2, 512),
                serverId);
        kits.enable();
        for (CommandSpec definition : CoreCommandSpecs.KIT_SPECS) {
            plugin.getCommandManager().register(new KitCommand(kits, definition));
        }
        plugin.logger().info("Kits enabled on " + plugin.getDatabaseManager().getType()
                + " (server " + serverId + "): " + kits.definitions().size()
                + " active kit(s).");
    }

    @Override
    public void onDisable() {
        // The null check makes a second disable, or a disable after a failed enable, do nothing.
        if (kits != null) {
            kits.disable();
            kits = null;
        }
    }

    public KitService kits() {
        return kits;
    }

    @Override
    public int reloadOrder() {
        return 65;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration configuration) {
        // A local copy avoids a race with a concurrent disable. A null prepared step means this
        // module contributes nothing to the reload.
        var service = kits;
        if (service == null) {
            // Nothing to prepare while disabled.
            return null;
        }
        return ReloadCoordinator.Prepared.of(service::reloadDefinitions);
    }

    private String serverId() {
        try {
            // An unreadable identity file stops enable, because the id is passed to the service
            // and shown in the log.
            return ServerIdentity.load(plugin.getDataFolder().toPath());
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read the Allium server identity", exception);
        }
    }
}
