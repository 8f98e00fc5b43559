// Stand-in for org.bukkit.event.block.BlockPistonExtendEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Extends BlockEvent directly rather than BlockPistonEvent, so there is no isSticky.
 */
public class BlockPistonExtendEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Block> blocks;
    private final BlockFace direction;
    private boolean cancelled;

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block);
        this.blocks = blocks;
        this.direction = direction;
    }
    public List<Block> getBlocks() { return blocks; }
    public BlockFace getDirection() { return direction; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
