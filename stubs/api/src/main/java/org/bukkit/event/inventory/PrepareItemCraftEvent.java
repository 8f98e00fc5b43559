// Stand-in for org.bukkit.event.inventory.PrepareItemCraftEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class PrepareItemCraftEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Recipe recipe;

    public PrepareItemCraftEvent(InventoryView view, CraftingInventory topInventory, Recipe recipe) {
        super(view, topInventory);
        this.recipe = recipe;
    }
    public Recipe getRecipe() { return recipe; }
    /**
     * Casts the constructor's inventory, unlike Bukkit, which casts the view's top inventory; they
     * can differ.
     */
    @Override public CraftingInventory getInventory() { return (CraftingInventory) inventory; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
