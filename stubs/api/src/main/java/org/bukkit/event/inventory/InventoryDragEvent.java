// Stand-in for org.bukkit.event.inventory.InventoryDragEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class InventoryDragEvent extends org.bukkit.event.Event {
}
