// Stand-in for org.bukkit.event.player.PlayerBucketEmptyEvent, written from the plug-in's calls.
package org.bukkit.event.player;

public class PlayerBucketEmptyEvent extends org.bukkit.event.Event {
}
