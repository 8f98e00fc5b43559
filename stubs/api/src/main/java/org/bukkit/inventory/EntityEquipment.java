// Stand-in for org.bukkit.inventory.EntityEquipment (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    void setHelmet(ItemStack helmet);
    void setChestplate(ItemStack chestplate);
    void setLeggings(ItemStack leggings);
    void setBoots(ItemStack boots);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    void clear();
    float getItemInMainHandDropChance();
    void setItemInMainHandDropChance(float chance);
    float getItemInOffHandDropChance();
    void setItemInOffHandDropChance(float chance);
    float getHelmetDropChance();
    void setHelmetDropChance(float chance);
    float getChestplateDropChance();
    void setChestplateDropChance(float chance);
    float getLeggingsDropChance();
    void setLeggingsDropChance(float chance);
    float getBootsDropChance();
    void setBootsDropChance(float chance);
}
