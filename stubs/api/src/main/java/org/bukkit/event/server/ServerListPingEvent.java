// Stand-in for org.bukkit.event.server.ServerListPingEvent, written from the plug-in's calls.
package org.bukkit.event.server;

public class ServerListPingEvent extends org.bukkit.event.Event {
}
