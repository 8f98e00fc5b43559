// Stand-in for org.bukkit.event.inventory.PrepareItemCraftEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class PrepareItemCraftEvent extends org.bukkit.event.Event {
}
