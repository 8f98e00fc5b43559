// Stand-in for org.bukkit.event.inventory.PrepareAnvilEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class PrepareAnvilEvent extends org.bukkit.event.Event {
}
