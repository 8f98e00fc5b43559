// Stand-in for org.bukkit.inventory.EntityEquipment, written from the plug-in's calls.
package org.bukkit.inventory;

public interface EntityEquipment {
}
