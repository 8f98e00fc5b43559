// Stand-in for org.bukkit.event.player.PlayerChangedWorldEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerChangedWorldEvent extends org.bukkit.event.Event {
}
