// Stand-in for org.bukkit.event.player.PlayerRegisterChannelEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerRegisterChannelEvent extends org.bukkit.event.Event {
}
