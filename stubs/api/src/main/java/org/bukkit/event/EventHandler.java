// Stand-in for org.bukkit.event.EventHandler, written from the plug-in's calls.
package org.bukkit.event;

public @interface EventHandler {
}
