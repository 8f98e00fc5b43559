// Stand-in for org.bukkit.event.player.AsyncPlayerChatEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class AsyncPlayerChatEvent extends org.bukkit.event.Event {
}
