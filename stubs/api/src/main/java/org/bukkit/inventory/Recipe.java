// Stand-in for org.bukkit.inventory.Recipe (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
