// Stand-in for org.bukkit.event.block.BlockExplodeEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Has no explosion yield; Bukkit's constructor takes one, and the class exposes it.
 */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Block> blocks;
    private boolean cancelled;

    public BlockExplodeEvent(Block block, List<Block> blocks) { super(block); this.blocks = blocks; }
    public List<Block> blockList() { return blocks; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
