// Stand-in for org.bukkit.inventory.ItemFactory (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

public interface ItemFactory {
    ItemStack createItemStack(String input);
}
