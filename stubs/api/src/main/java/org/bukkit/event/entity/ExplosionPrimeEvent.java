// Stand-in for org.bukkit.event.entity.ExplosionPrimeEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Has no explosion radius, which Bukkit's constructor takes and getRadius and setRadius expose.
 */
public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean fire;
    private boolean cancelled;

    public ExplosionPrimeEvent(Entity what, boolean fire) { super(what); this.fire = fire; }
    public boolean getFire() { return fire; }
    public void setFire(boolean fire) { this.fire = fire; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
