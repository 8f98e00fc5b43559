// Stand-in for org.bukkit.event.inventory.InventoryAction, written from the plug-in's calls.
package org.bukkit.event.inventory;

public enum InventoryAction {
}
