// Stand-in for org.bukkit.event.player.PlayerQuitEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerQuitEvent extends org.bukkit.event.Event {
}
