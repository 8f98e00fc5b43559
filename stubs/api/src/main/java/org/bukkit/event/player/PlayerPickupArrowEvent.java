// Stand-in for org.bukkit.event.player.PlayerPickupArrowEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerPickupArrowEvent extends org.bukkit.event.Event {
}
