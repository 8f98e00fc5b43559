// Stand-in for org.bukkit.event.inventory.InventoryClickEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class InventoryClickEvent extends org.bukkit.event.Event {
}
