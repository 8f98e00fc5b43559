// Stand-in for org.bukkit.event.inventory.InventoryType, written from the plug-in's calls.
package org.bukkit.event.inventory;

public enum InventoryType {
}
