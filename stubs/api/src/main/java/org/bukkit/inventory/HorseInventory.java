// Stand-in for org.bukkit.inventory.HorseInventory (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

public interface HorseInventory extends Inventory {
    void setSaddle(ItemStack saddle);
    void setArmor(ItemStack armor);
}
