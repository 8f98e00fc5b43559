// Stand-in for org.bukkit.event.inventory.InventoryEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

// The view's top inventory is passed alongside the view.
public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;
    protected Inventory inventory;

    public InventoryEvent(InventoryView transaction, Inventory topInventory) {
        this.transaction = transaction;
        this.inventory = topInventory;
    }

    public InventoryView getView() { return transaction; }
    public Inventory getInventory() { return inventory; }
}
