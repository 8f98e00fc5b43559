// Stand-in for org.bukkit.event.entity.EntityChangeBlockEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Takes a Material, whereas Bukkit's event takes BlockData and derives getTo from it. It has no
 * getBlockData.
 */
public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block block;
    private final Material to;
    private boolean cancelled;

    public EntityChangeBlockEvent(Entity what, Block block, Material to) {
        super(what);
        this.block = block;
        this.to = to;
    }
    public Block getBlock() { return block; }
    public Material getTo() { return to; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
