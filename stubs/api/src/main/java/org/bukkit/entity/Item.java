// Stand-in for org.bukkit.entity.Item (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
}
