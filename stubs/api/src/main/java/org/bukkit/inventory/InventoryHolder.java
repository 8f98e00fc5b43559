// Stand-in for org.bukkit.inventory.InventoryHolder, written from the plug-in's calls.
package org.bukkit.inventory;

public interface InventoryHolder {
}
