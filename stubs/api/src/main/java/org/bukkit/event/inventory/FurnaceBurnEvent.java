// Stand-in for org.bukkit.event.inventory.FurnaceBurnEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class FurnaceBurnEvent extends org.bukkit.event.Event {
}
