// Stand-in for org.bukkit.event.hanging.HangingBreakByEntityEvent, written from the plug-in's calls.
package org.bukkit.event.hanging;

public class HangingBreakByEntityEvent extends org.bukkit.event.Event {
}
