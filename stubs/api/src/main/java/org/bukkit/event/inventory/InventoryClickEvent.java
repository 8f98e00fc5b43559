// Stand-in for org.bukkit.event.inventory.InventoryClickEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Inventory clickedInventory;
    private final int slot;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack currentItem;
    private final ItemStack cursor;

    public InventoryClickEvent(InventoryView view, Inventory topInventory, HumanEntity who,
            Inventory clickedInventory, int slot, int rawSlot, ClickType click,
            InventoryAction action, ItemStack currentItem, ItemStack cursor) {
        super(view, topInventory, who);
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.currentItem = currentItem;
        this.cursor = cursor;
    }
    public Inventory getClickedInventory() { return clickedInventory; }
    public int getSlot() { return slot; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public ItemStack getCurrentItem() { return currentItem; }
    public ItemStack getCursor() { return cursor; }
    /**
     * A null click gives false in this stub, unlike Bukkit, which calls click.isShiftClick()
     * unchecked.
     */
    public boolean isShiftClick() { return click != null && click.isShiftClick(); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
