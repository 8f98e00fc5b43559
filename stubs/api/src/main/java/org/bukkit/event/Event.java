// Stand-in for org.bukkit.event.Event, written from the plug-in's calls.
package org.bukkit.event;

public abstract class Event {
}
