// Stand-in for org.bukkit.event.entity.EntityCombustByEntityEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Extends EntityEvent rather than EntityCombustEvent, so there is no burn duration.
 */
public class EntityCombustByEntityEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity combuster;
    private boolean cancelled;

    public EntityCombustByEntityEvent(Entity combuster, Entity combustee) {
        super(combustee);
        this.combuster = combuster;
    }
    public Entity getCombuster() { return combuster; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
