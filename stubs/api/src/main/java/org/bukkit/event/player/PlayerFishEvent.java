// Stand-in for org.bukkit.event.player.PlayerFishEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerFishEvent extends org.bukkit.event.Event {
}
