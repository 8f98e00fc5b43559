// Stand-in for org.bukkit.inventory.EquipmentSlot (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
