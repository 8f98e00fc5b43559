// Stand-in for org.bukkit.event.inventory.FurnaceBurnEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

public class FurnaceBurnEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack fuel;
    private boolean cancelled;

    public FurnaceBurnEvent(Block block, ItemStack fuel) { super(block); this.fuel = fuel; }
    public ItemStack getFuel() { return fuel; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
