// Stand-in for org.bukkit.event.player.PlayerGameModeChangeEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerGameModeChangeEvent extends org.bukkit.event.Event {
}
