// Stand-in for org.bukkit.event.server.PluginDisableEvent, written from the plug-in's calls.
package org.bukkit.event.server;

public class PluginDisableEvent extends org.bukkit.event.Event {
}
