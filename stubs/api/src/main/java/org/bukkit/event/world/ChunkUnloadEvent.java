// Stand-in for org.bukkit.event.world.ChunkUnloadEvent, written from the plug-in's calls.
package org.bukkit.event.world;

public class ChunkUnloadEvent extends org.bukkit.event.Event {
}
