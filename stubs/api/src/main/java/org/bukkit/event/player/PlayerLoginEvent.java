// Stand-in for org.bukkit.event.player.PlayerLoginEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private Result result;
    private String message;

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    public PlayerLoginEvent(Player who) { super(who); this.result = Result.ALLOWED; this.message = ""; }
    public Result getResult() { return result; }
    public String getKickMessage() { return message; }
    /**
     * This is the only way to change the result here, while Bukkit also has allow, setResult and
     * setKickMessage.
     */
    public void disallow(Result result, String message) { this.result = result; this.message = message; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
