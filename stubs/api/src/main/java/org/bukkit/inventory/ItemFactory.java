// Stand-in for org.bukkit.inventory.ItemFactory, written from the plug-in's calls.
package org.bukkit.inventory;

public interface ItemFactory {
}
