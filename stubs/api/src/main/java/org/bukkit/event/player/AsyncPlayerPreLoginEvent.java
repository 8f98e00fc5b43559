// Stand-in for org.bukkit.event.player.AsyncPlayerPreLoginEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class AsyncPlayerPreLoginEvent extends org.bukkit.event.Event {
}
