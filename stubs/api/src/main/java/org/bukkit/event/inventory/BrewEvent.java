// Stand-in for org.bukkit.event.inventory.BrewEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class BrewEvent extends org.bukkit.event.Event {
}
