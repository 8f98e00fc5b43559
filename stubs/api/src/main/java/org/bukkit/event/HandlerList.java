// Stand-in for org.bukkit.event.HandlerList, written from the plug-in's calls.
package org.bukkit.event;

public class HandlerList {
}
