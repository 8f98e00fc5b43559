// Stand-in for org.bukkit.inventory.InventoryHolder (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
