// Stand-in for org.bukkit.event.player.PlayerDropItemEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerDropItemEvent extends org.bukkit.event.Event {
}
