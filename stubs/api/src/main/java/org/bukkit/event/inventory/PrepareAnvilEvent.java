// Stand-in for org.bukkit.event.inventory.PrepareAnvilEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private ItemStack result;

    public PrepareAnvilEvent(InventoryView view, Inventory topInventory, ItemStack result) {
        // Stores topInventory as getInventory's result, unlike Bukkit, which reads the view's top
        // inventory.
        super(view, topInventory);
        this.result = result;
    }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
