// Stand-in for org.bukkit.event.player.PlayerCommandPreprocessEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerCommandPreprocessEvent extends org.bukkit.event.Event {
}
