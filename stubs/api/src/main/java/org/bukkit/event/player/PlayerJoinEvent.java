// Stand-in for org.bukkit.event.player.PlayerJoinEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerJoinEvent extends org.bukkit.event.Event {
}
