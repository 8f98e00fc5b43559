/*
 * Forwards server events to FellTreeBehavior: block breaks may start a felling job, chunk unloads
 * end the jobs that touch the chunk, and quits end the quitter's job. The listener keeps no state
 * of its own.
 */
package codes.castled.allium.tool.felltree;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Routes Bukkit events to the shared {@link FellTreeBehavior} runtime.
 */
public final class FellTreeListener implements Listener {

    private final FellTreeBehavior behavior;

    public FellTreeListener(FellTreeBehavior behavior) {
        this.behavior = Objects.requireNonNull(behavior, "behavior");
    }

    /** A broken log may start a felling job; protection plug-ins decide first. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        // The behavior itself ignores cancelled breaks and its own synthetic ones.
        this.behavior.onBlockBreak(event);
    }

    /** A job never breaks blocks in an unloaded chunk. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        this.behavior.onChunkUnload(chunk.getWorld(), chunk.getX(), chunk.getZ());
    }

    /** A quitting player's job stops. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.behavior.cancelJob(event.getPlayer().getUniqueId());
    }
}
