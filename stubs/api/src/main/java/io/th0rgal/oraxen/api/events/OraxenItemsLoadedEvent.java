// Stand-in for io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent (Oraxen), written from the plug-in's calls.
package io.th0rgal.oraxen.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// Fired once Oraxen has published its item registry.
public class OraxenItemsLoadedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
