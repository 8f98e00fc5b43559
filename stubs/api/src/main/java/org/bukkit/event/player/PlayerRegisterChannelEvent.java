// Stand-in for org.bukkit.event.player.PlayerRegisterChannelEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Bukkit's class extends PlayerChannelEvent, which holds the channel; here PlayerEvent does.
 */
public class PlayerRegisterChannelEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String channel;

    public PlayerRegisterChannelEvent(Player who, String channel) { super(who); this.channel = channel; }
    public String getChannel() { return channel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
