/*
 * Creates and enables a hide service on enable and closes it on disable. It forwards reload
 * preparation to the service, returning null when the module was never enabled.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.hide.HideService;

import org.bukkit.configuration.file.FileConfiguration;

/** Owns the hide service. */
public final class HideModule extends AbstractModule {
    private HideService service;

    public HideModule(PluginStart plugin) { super(plugin); }

    @Override public String getName() { return "hide"; }
    public HideService hide() { return service; }

    @Override
    public void onEnable() {
        service = new HideService(plugin);
        service.enable();
    }

    @Override
    public void onDisable() {
        if (service != null) service.close();
    }

    @Override public int reloadOrder() { return 90; }

    @Override
    public ReloadCoordinator.Prepared prepareReload(
            FileConfiguration config) throws Exception {
        // A null result means there is no plan for this module.
        return service == null ? null : service.prepareReload(config);
    }
}
