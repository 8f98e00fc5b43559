// Stand-in for org.bukkit.event.player.PlayerFishEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity caught;
    private final Entity hook;
    private final State state;
    private boolean cancelled;

    public enum State { FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN, BITE, LURED }

    public PlayerFishEvent(Player who, Entity caught, Entity hook, State state) {
        super(who);
        this.caught = caught;
        this.hook = hook;
        this.state = state;
    }
    public Entity getCaught() { return caught; }
    public Entity getHook() { return hook; }
    public State getState() { return state; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
