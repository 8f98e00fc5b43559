// Stand-in for org.bukkit.inventory.CraftingInventory (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack[] getMatrix();
    void setResult(ItemStack result);
}
