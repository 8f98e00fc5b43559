// Stand-in for org.bukkit.event.server.TabCompleteEvent, written from the plug-in's calls.
package org.bukkit.event.server;

public class TabCompleteEvent extends org.bukkit.event.Event {
}
