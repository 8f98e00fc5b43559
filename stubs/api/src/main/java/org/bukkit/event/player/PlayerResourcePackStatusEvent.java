// Stand-in for org.bukkit.event.player.PlayerResourcePackStatusEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerResourcePackStatusEvent extends org.bukkit.event.Event {
}
