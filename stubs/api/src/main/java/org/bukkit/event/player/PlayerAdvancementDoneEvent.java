// Stand-in for org.bukkit.event.player.PlayerAdvancementDoneEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerAdvancementDoneEvent(Player who) { super(who); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
