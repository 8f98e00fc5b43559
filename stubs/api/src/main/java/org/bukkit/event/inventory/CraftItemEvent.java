// Stand-in for org.bukkit.event.inventory.CraftItemEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view, CraftingInventory topInventory, HumanEntity who,
            Inventory clickedInventory, int slot, int rawSlot, ClickType click,
            InventoryAction action, ItemStack currentItem, ItemStack cursor) {
        super(view, topInventory, who, clickedInventory, slot, rawSlot, click, action, currentItem, cursor);
        this.recipe = recipe;
    }
    public Recipe getRecipe() { return recipe; }
    /**
     * Casts the constructor's inventory, unlike Bukkit, which casts the view's top inventory; they
     * can differ.
     */
    @Override public CraftingInventory getInventory() { return (CraftingInventory) inventory; }
}
