// Stand-in for org.bukkit.inventory.BrewerInventory (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

public interface BrewerInventory extends Inventory {
    ItemStack getIngredient();
}
