// Stand-in for org.bukkit.event.player.PlayerLoginEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerLoginEvent extends org.bukkit.event.Event {
}
