// Stand-in for org.bukkit.event.player.PlayerItemHeldEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerItemHeldEvent extends org.bukkit.event.Event {
}
