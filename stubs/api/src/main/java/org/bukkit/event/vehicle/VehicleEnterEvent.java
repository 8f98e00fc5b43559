// Stand-in for org.bukkit.event.vehicle.VehicleEnterEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class VehicleEnterEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entered;
    private boolean cancelled;

    /**
     * Holds only the entering entity, whereas Bukkit's event also carries the vehicle through
     * VehicleEvent.
     */
    public VehicleEnterEvent(Entity entered) { this.entered = entered; }
    public Entity getEntered() { return entered; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
