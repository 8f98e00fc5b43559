// Stand-in for org.bukkit.event.inventory.InventoryInteractEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private final HumanEntity who;
    private boolean cancelled;

    public InventoryInteractEvent(InventoryView transaction, Inventory topInventory, HumanEntity who) {
        super(transaction, topInventory);
        this.who = who;
    }

    /**
     * Returns the constructor's player, unlike Bukkit, which reads it from the view.
     */
    public final HumanEntity getWhoClicked() { return who; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
