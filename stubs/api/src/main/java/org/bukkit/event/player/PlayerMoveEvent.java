// Stand-in for org.bukkit.event.player.PlayerMoveEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerMoveEvent extends org.bukkit.event.Event {
}
