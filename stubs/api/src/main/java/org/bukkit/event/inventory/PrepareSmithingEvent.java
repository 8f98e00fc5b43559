// Stand-in for org.bukkit.event.inventory.PrepareSmithingEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class PrepareSmithingEvent extends org.bukkit.event.Event {
}
