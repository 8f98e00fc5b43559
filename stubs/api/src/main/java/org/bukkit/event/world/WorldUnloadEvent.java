// Stand-in for org.bukkit.event.world.WorldUnloadEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Not Cancellable, unlike Bukkit's WorldUnloadEvent, so a listener cannot stop the unload here.
 */
public class WorldUnloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final World world;

    public WorldUnloadEvent(World world) { this.world = world; }
    public World getWorld() { return world; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
