// Stand-in for org.bukkit.event.player.PlayerInteractEntityEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerInteractEntityEvent extends org.bukkit.event.Event {
}
