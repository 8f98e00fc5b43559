// Stand-in for org.bukkit.event.player.PlayerItemHeldEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int newSlot;
    private boolean cancelled;

    /**
     * Takes no previous slot, whereas Bukkit's constructor records both the previous and the new
     * slot.
     */
    public PlayerItemHeldEvent(Player who, int newSlot) { super(who); this.newSlot = newSlot; }
    public int getNewSlot() { return newSlot; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
