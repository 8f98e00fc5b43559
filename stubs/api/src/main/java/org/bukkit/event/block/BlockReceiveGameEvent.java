// Stand-in for org.bukkit.event.block.BlockReceiveGameEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Carries no GameEvent; Bukkit's event also returns the game event through getEvent.
 */
public class BlockReceiveGameEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;
    private boolean cancelled;

    public BlockReceiveGameEvent(Block block, Entity entity) { super(block); this.entity = entity; }
    public Entity getEntity() { return entity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
