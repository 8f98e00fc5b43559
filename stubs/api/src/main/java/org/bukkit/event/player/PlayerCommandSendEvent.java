// Stand-in for org.bukkit.event.player.PlayerCommandSendEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerCommandSendEvent extends org.bukkit.event.Event {
}
