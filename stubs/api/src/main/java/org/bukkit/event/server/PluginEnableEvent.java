// Stand-in for org.bukkit.event.server.PluginEnableEvent, written from the plug-in's calls.
package org.bukkit.event.server;

public class PluginEnableEvent extends org.bukkit.event.Event {
}
