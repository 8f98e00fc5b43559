// Stand-in for com.nexomc.nexo.api.events.NexoItemsLoadedEvent (Nexo), written from the plug-in's calls.
package com.nexomc.nexo.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// Fired once Nexo has loaded its items.
public class NexoItemsLoadedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
