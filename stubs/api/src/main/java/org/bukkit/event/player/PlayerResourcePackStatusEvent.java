// Stand-in for org.bukkit.event.player.PlayerResourcePackStatusEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerResourcePackStatusEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID id;
    private final Status status;

    public enum Status { SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED }

    public PlayerResourcePackStatusEvent(Player who, UUID id, Status status) {
        super(who);
        this.id = id;
        this.status = status;
    }
    public UUID getID() { return id; }
    public Status getStatus() { return status; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
