// Stand-in for net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent (CraftEngine), written from the plug-in's calls.
package net.momirealms.craftengine.bukkit.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// Fired when CraftEngine has finished a (re)load.
public class CraftEngineReloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
