// Stand-in for org.bukkit.event.inventory.CraftItemEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class CraftItemEvent extends org.bukkit.event.Event {
}
