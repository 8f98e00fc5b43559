// Stand-in for org.bukkit.event.hanging.HangingBreakEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Extends Event directly in this stub, unlike Bukkit, where it extends HangingEvent.
 */
public class HangingBreakEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Hanging hanging;
    private final RemoveCause cause;
    private boolean cancelled;

    public enum RemoveCause { ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT }

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) { this.hanging = hanging; this.cause = cause; }
    public Hanging getEntity() { return hanging; }
    public RemoveCause getCause() { return cause; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
