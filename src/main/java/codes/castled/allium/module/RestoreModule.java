/*
 * Sets up inventory snapshot storage and the restore service, then the menus and the /restore
 * command built on top of them. Disable tears these down in reverse order, menus before the
 * service. A reload only asks the running service to reload.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.restore.RestoreCommand;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.database.DatabaseManager;
import codes.castled.allium.restore.RestoreMenus;
import codes.castled.allium.restore.RestoreService;
import codes.castled.allium.restore.SnapshotRepository;

import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;

public final class RestoreModule extends AbstractModule {
    private RestoreService restore;
    private RestoreMenus menus;

    public RestoreModule(final PluginStart plugin) { super(plugin); }
    @Override public String getName() { return "restore"; }

    @Override
    public void onEnable() {
        final DatabaseManager database = plugin.getDatabaseManager();
        final SnapshotRepository repository = new SnapshotRepository(
                database.connectionSource(), database.dialect(), System::currentTimeMillis);
        // A failed migration becomes an IllegalStateException, so the enable stops before any
        // service, menu or command exists.
        try { repository.migrate(); } catch (SQLException ex) {
            throw new IllegalStateException("inventory snapshot storage is unavailable: " + ex.getMessage(), ex);
        }
        restore = new RestoreService(plugin, repository, plugin.getScheduler().boundedPool("Allium-Restore", 1, 1024));
        restore.enable();
        // The skull source is looked up on every call. It yields the items module's skulls only
        // while that module exists and is enabled, and null otherwise, so the menus do not depend
        // on that module at enable time.
        menus = new RestoreMenus(plugin, restore, () -> plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("items") instanceof ItemsModule module
                && module.isEnabled() ? module.skulls() : null);
        menus.enable();
        plugin.getCommandManager().register(new RestoreCommand(plugin, menus));
        plugin.logger().info("Inventory snapshots and /restore enabled.");
    }

    @Override
    public void onDisable() {
        if (menus != null) menus.disable();
        if (restore != null) restore.disable();
        menus = null;
        restore = null;
    }

    /**
     * Does nothing while the module is disabled, because onDisable sets restore to null.
     */
    public void reloadSettings() { if (restore != null) restore.reload(); }
    public RestoreService restore() { return restore; }
    @Override public int reloadOrder() { return 110; }
    @Override public ReloadCoordinator.Prepared prepareReload(final FileConfiguration config) {
        return ReloadCoordinator.Prepared.of(this::reloadSettings);
    }
}
