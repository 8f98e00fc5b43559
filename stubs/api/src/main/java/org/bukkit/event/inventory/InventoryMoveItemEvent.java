// Stand-in for org.bukkit.event.inventory.InventoryMoveItemEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class InventoryMoveItemEvent extends org.bukkit.event.Event {
}
