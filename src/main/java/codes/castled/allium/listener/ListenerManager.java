/*
 * Keeps a list of every listener it registers with the server's plugin manager, so that
 * unregisterAll can later detach exactly those listeners and then forget them.
 */
package codes.castled.allium.listener;

import codes.castled.allium.PluginStart;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Owns the Bukkit listeners the plugin registers, keeping track of them so they
 * can all be unregistered again.
 */
public final class ListenerManager {

    private final PluginStart plugin;
    /**
     * Holds each listener passed to register, in registration order, until unregisterAll clears
     * it.
     */
    private final List<Listener> listeners = new ArrayList<>();

    public ListenerManager(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** Register one listener against the plugin manager. */
    public void register(Listener listener) {
        listeners.add(listener);
        plugin.getServer().getPluginManager()
                .registerEvents(listener, PluginStart.bukkitPlugin(plugin));
    }

    /** Register every listener this plugin ships. */
    public void registerAll() {
        register(new GodModeListener());
    }

    /** Unhook every tracked listener. */
    public void unregisterAll() {
        for (Listener listener : listeners) {
            HandlerList.unregisterAll(listener);
        }
        // Clearing after the loop means a second unregisterAll call finds nothing and does
        // nothing.
        listeners.clear();
    }
}
