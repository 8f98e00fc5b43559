// Stand-in for org.bukkit.event.player.PlayerTeleportEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerTeleportEvent extends org.bukkit.event.Event {
}
