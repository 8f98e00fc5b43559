// Stand-in for org.bukkit.event.inventory.InventoryCloseEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class InventoryCloseEvent extends org.bukkit.event.Event {
}
