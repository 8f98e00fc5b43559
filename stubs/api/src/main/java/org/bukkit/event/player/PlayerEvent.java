// Stand-in for org.bukkit.event.player.PlayerEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerEvent extends org.bukkit.event.Event {
}
