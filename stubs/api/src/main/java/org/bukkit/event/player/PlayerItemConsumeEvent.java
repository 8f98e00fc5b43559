// Stand-in for org.bukkit.event.player.PlayerItemConsumeEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerItemConsumeEvent extends org.bukkit.event.Event {
}
