// Stand-in for org.bukkit.event.server.PluginDisableEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/**
 * Extends Event directly, while Bukkit's class extends PluginEvent, which holds the plugin.
 */
public class PluginDisableEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Plugin plugin;

    public PluginDisableEvent(Plugin plugin) { this.plugin = plugin; }
    public Plugin getPlugin() { return plugin; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
