/*
 * Base class for plugin modules. enable and disable wrap the subclass hooks with a flag that makes
 * repeat calls no-ops, and reload restarts only modules that are currently on.
 */
package codes.castled.allium.core;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractModule {

    protected final PluginStart plugin;
    private boolean enabled;

    protected AbstractModule(PluginStart plugin) {
        this.plugin = plugin;
    }

    public abstract String getName();

    public abstract void onEnable();

    public abstract void onDisable();

    public void enable() {
        if (enabled) return;
        onEnable();
        // The flag is set only after onEnable returns, so an onEnable that throws leaves the
        // module disabled, and a later enable runs it again.
        enabled = true;
        plugin.logger().info("Module [" + getName() + "] enabled.");
    }

    public void disable() {
        if (!enabled) return;
        onDisable();
        // If onDisable throws, the module stays marked as enabled.
        enabled = false;
        plugin.logger().info("Module [" + getName() + "] disabled.");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void reload() {
        if (enabled) {
            disable();
            enable();
        }
    }

    /** Reload order of this module; defaults to 100. */
    public int reloadOrder() {
        return 100;
    }

    /** Prepared reload state for this module, or null when it has none. */
    @Nullable
    public ReloadCoordinator.Prepared prepareReload(
            FileConfiguration configuration) throws Exception {
        return null;
    }
}
