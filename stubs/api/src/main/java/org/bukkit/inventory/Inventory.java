// Stand-in for org.bukkit.inventory.Inventory (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();
    int getMaxStackSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    ItemStack[] getStorageContents();
    void setStorageContents(ItemStack[] items);
    int firstEmpty();
    boolean isEmpty();
    void clear();
    InventoryType getType();
    InventoryHolder getHolder();
}
