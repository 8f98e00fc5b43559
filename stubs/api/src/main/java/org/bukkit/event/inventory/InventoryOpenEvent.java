// Stand-in for org.bukkit.event.inventory.InventoryOpenEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class InventoryOpenEvent extends org.bukkit.event.Event {
}
