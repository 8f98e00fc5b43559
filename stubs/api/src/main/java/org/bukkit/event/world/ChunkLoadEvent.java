// Stand-in for org.bukkit.event.world.ChunkLoadEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Chunk chunk;

    /**
     * Records no new-chunk flag, unlike Bukkit, whose constructor also takes isNewChunk.
     */
    public ChunkLoadEvent(Chunk chunk) { this.chunk = chunk; }
    public Chunk getChunk() { return chunk; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
