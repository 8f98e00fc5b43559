// Stand-in for org.bukkit.event.inventory.InventoryDragEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack oldCursor;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Inventory topInventory, HumanEntity who, ItemStack oldCursor,
            Set<Integer> rawSlots) {
        super(view, topInventory, who);
        this.oldCursor = oldCursor;
        this.rawSlots = rawSlots;
    }
    public ItemStack getOldCursor() { return oldCursor; }
    public Set<Integer> getRawSlots() { return rawSlots; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
