// Stand-in for org.bukkit.event.inventory.SmithItemEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class SmithItemEvent extends org.bukkit.event.Event {
}
