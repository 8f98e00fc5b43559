// Stand-in for org.bukkit.event.inventory.BrewEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.BrewerInventory;

public class BrewEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final BrewerInventory contents;
    private boolean cancelled;

    /**
     * Bukkit's constructor also takes the result items and fuel level; this stub keeps neither.
     */
    public BrewEvent(Block block, BrewerInventory contents) { super(block); this.contents = contents; }
    public BrewerInventory getContents() { return contents; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
