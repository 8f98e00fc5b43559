/*
 * Builds travel storage and a travel service on top of the teleport service, then registers one
 * travel command per spec. Unlike rtp, it captures the teleport service once at enable instead of
 * looking it up on each use.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.command.travel.TravelCommand;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.travel.TravelRepository;
import codes.castled.allium.travel.TravelService;

import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;

public final class TravelModule extends AbstractModule {
    private TravelService service;

    public TravelModule(final PluginStart plugin) { super(plugin); }
    @Override public String getName() { return "travel"; }

    @Override public void onEnable() {
        // The enable fails unless the teleport module exists and is enabled; the bound variable
        // teleport is used again when building the service.
        if (!(plugin.getModuleManager().getModule("teleport") instanceof TeleportModule teleport) || !teleport.isEnabled()) {
            throw new IllegalStateException("travel requires Allium's teleport module");
        }
        final TravelRepository repository = new TravelRepository(plugin.getDatabaseManager().connectionSource(),
                plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
        try { repository.migrate(); } catch (SQLException ex) { throw new IllegalStateException("travel storage unavailable", ex); }
        // teleport.teleports() is evaluated once here, so the travel service keeps the instance
        // that existed at enable time.
        service = new TravelService(plugin, repository, teleport.teleports(), plugin.getScheduler().boundedPool("Allium-Travel", 1, 512));
        service.enable();
        for (final CommandSpec spec : CoreCommandSpecs.TRAVEL_SPECS) {
            plugin.getCommandManager().register(new TravelCommand(service, spec));
        }
    }

    @Override public void onDisable() { if (service != null) service.disable(); }
    public TravelService travel() { return service; }

    /** Reloads after the teleport module (50). */
    @Override public int reloadOrder() { return 60; }
    @Override public ReloadCoordinator.Prepared prepareReload(final FileConfiguration stagedConfig) throws Exception {
        // Returns null while the service does not exist; otherwise the staged config is handed to
        // the service.
        return service == null ? null : service.prepareReload(stagedConfig);
    }
}
