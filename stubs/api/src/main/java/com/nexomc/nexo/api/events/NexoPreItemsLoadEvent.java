// Stand-in for com.nexomc.nexo.api.events.NexoPreItemsLoadEvent (Nexo), written from the plug-in's calls.
package com.nexomc.nexo.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// Fired when Nexo starts (re)loading its items.
public class NexoPreItemsLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
