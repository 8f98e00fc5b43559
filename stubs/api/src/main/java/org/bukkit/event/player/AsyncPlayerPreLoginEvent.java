// Stand-in for org.bukkit.event.player.AsyncPlayerPreLoginEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result;
    private String message;

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    public AsyncPlayerPreLoginEvent(InetAddress address, UUID uniqueId) {
        super(true);
        this.address = address;
        this.uniqueId = uniqueId;
        this.result = Result.ALLOWED;
        this.message = "";
    }
    public InetAddress getAddress() { return address; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public String getKickMessage() { return message; }
    public void disallow(Result result, String message) { this.result = result; this.message = message; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
