// Stand-in for org.bukkit.inventory.Inventory, written from the plug-in's calls.
package org.bukkit.inventory;

public interface Inventory {
}
