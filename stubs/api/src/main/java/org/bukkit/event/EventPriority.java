// Stand-in for org.bukkit.event.EventPriority, written from the plug-in's calls.
package org.bukkit.event;

public enum EventPriority {
}
