// Stand-in for org.bukkit.event.player.PlayerSwapHandItemsEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerSwapHandItemsEvent extends org.bukkit.event.Event {
}
