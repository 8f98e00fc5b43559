// Stand-in for org.bukkit.event.inventory.FurnaceSmeltEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

public class FurnaceSmeltEvent extends org.bukkit.event.Event {
}
