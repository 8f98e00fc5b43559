// Stand-in for org.bukkit.inventory.ItemStack, written from the plug-in's calls.
package org.bukkit.inventory;

public class ItemStack {
}
