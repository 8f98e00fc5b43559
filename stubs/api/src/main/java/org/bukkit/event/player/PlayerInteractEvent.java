// Stand-in for org.bukkit.event.player.PlayerInteractEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerInteractEvent extends org.bukkit.event.Event {
}
