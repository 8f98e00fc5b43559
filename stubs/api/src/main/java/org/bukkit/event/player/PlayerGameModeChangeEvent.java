// Stand-in for org.bukkit.event.player.PlayerGameModeChangeEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Not Cancellable in this stub, unlike Bukkit's PlayerGameModeChangeEvent.
 */
public class PlayerGameModeChangeEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final GameMode newGameMode;

    public PlayerGameModeChangeEvent(Player who, GameMode newGameMode) { super(who); this.newGameMode = newGameMode; }
    public GameMode getNewGameMode() { return newGameMode; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
