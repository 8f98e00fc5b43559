// Stand-in for org.bukkit.inventory.EquipmentSlot, written from the plug-in's calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
}
