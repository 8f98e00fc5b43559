// Stand-in for org.bukkit.event.hanging.HangingBreakEvent, written from the plug-in's calls.
package org.bukkit.event.hanging;

public class HangingBreakEvent extends org.bukkit.event.Event {
}
