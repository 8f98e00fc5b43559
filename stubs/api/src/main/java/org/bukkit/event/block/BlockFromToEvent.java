// Stand-in for org.bukkit.event.block.BlockFromToEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Stores only the target block; Bukkit's event also has a BlockFace returned by getFace.
 */
public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block toBlock;
    private boolean cancelled;

    public BlockFromToEvent(Block block, Block toBlock) { super(block); this.toBlock = toBlock; }
    public Block getToBlock() { return toBlock; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
