// Stand-in for org.bukkit.event.inventory.InventoryOpenEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryOpenEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HumanEntity player;
    private boolean cancelled;

    public InventoryOpenEvent(InventoryView view, Inventory topInventory, HumanEntity player) {
        super(view, topInventory);
        this.player = player;
    }
    /**
     * Returns the constructor's player, unlike Bukkit, which reads it from the view.
     */
    public HumanEntity getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
