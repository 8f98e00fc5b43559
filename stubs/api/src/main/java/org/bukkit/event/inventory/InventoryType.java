// Stand-in for org.bukkit.event.inventory.InventoryType (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, DISPENSER, DROPPER, FURNACE, WORKBENCH, CRAFTING, ENCHANTING, BREWING, PLAYER, CREATIVE, MERCHANT, ENDER_CHEST,
    ANVIL, SMITHING, BEACON, HOPPER, SHULKER_BOX, BARREL, BLAST_FURNACE, LECTERN, SMOKER, LOOM, CARTOGRAPHY, GRINDSTONE,
    STONECUTTER
}
