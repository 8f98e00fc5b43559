// Stand-in for org.bukkit.event.entity.EntityPickupItemEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Omits the remaining item count that Bukkit's event carries in getRemaining.
 */
public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Item item;
    private boolean cancelled;

    public EntityPickupItemEvent(LivingEntity entity, Item item) { super(entity); this.item = item; }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Item getItem() { return item; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
