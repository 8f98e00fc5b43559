// Stand-in for org.bukkit.event.player.PlayerAdvancementDoneEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerAdvancementDoneEvent extends org.bukkit.event.Event {
}
