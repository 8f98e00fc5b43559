// Stand-in for org.bukkit.event.entity.EntityTargetEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Carries no TargetReason; Bukkit's constructor requires one, and getReason returns it.
 */
public class EntityTargetEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private Entity target;
    private boolean cancelled;

    public EntityTargetEvent(Entity what, Entity target) { super(what); this.target = target; }
    public Entity getTarget() { return target; }
    public void setTarget(Entity target) { this.target = target; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
