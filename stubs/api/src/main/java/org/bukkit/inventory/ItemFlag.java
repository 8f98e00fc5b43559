// Stand-in for org.bukkit.inventory.ItemFlag, written from the plug-in's calls.
package org.bukkit.inventory;

public enum ItemFlag {
}
