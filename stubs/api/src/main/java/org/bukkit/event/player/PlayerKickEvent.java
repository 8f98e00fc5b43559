// Stand-in for org.bukkit.event.player.PlayerKickEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerKickEvent extends org.bukkit.event.Event {
}
