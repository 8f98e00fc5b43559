// Stand-in for org.bukkit.event.world.ChunkLoadEvent, written from the plug-in's calls.
package org.bukkit.event.world;

public class ChunkLoadEvent extends org.bukkit.event.Event {
}
