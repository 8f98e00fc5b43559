// Stand-in for org.bukkit.inventory.PlayerInventory (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

/**
 * Only part of Bukkit's PlayerInventory is declared; setArmorContents, for one, is absent.
 */
public interface PlayerInventory extends Inventory {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    ItemStack[] getArmorContents();
    ItemStack getHelmet();
    void setHelmet(ItemStack helmet);
    ItemStack getChestplate();
    void setChestplate(ItemStack chestplate);
    ItemStack getLeggings();
    void setLeggings(ItemStack leggings);
    ItemStack getBoots();
    void setBoots(ItemStack boots);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
