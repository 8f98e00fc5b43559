// Stand-in for org.bukkit.event.player.PlayerCommandPreprocessEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(Player who, String message) { super(who); this.message = message; }
    public String getMessage() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
