// Stand-in for org.bukkit.inventory.PlayerInventory, written from the plug-in's calls.
package org.bukkit.inventory;

public interface PlayerInventory {
}
