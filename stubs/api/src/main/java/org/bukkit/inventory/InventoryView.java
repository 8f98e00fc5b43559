// Stand-in for org.bukkit.inventory.InventoryView, written from the plug-in's calls.
package org.bukkit.inventory;

public interface InventoryView {
}
