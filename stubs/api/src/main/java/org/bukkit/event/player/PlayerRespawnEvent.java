// Stand-in for org.bukkit.event.player.PlayerRespawnEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerRespawnEvent extends org.bukkit.event.Event {
}
