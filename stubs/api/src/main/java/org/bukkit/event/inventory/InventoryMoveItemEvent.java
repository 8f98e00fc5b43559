// Stand-in for org.bukkit.event.inventory.InventoryMoveItemEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack item;
    private final Inventory destination;
    private boolean cancelled;

    public InventoryMoveItemEvent(ItemStack item, Inventory destination) {
        this.item = item;
        this.destination = destination;
    }
    /**
     * Returns the stored stack itself, unlike Bukkit, which returns a clone.
     */
    public ItemStack getItem() { return item; }
    public Inventory getDestination() { return destination; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
