// Stand-in for org.bukkit.event.player.PlayerUnregisterChannelEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerUnregisterChannelEvent extends org.bukkit.event.Event {
}
