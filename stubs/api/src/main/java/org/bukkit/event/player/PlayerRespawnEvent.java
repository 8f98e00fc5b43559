// Stand-in for org.bukkit.event.player.PlayerRespawnEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private Location respawnLocation;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;
    private final RespawnReason respawnReason;

    public enum RespawnReason { DEATH, END_PORTAL, PLUGIN }

    public PlayerRespawnEvent(Player who, Location respawnLocation, boolean bedSpawn, boolean anchorSpawn,
            RespawnReason respawnReason) {
        super(who);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
        this.respawnReason = respawnReason;
    }
    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * Accepts null or a worldless location, whereas Bukkit's setRespawnLocation rejects both with
     * IllegalArgumentException.
     */
    public void setRespawnLocation(Location respawnLocation) { this.respawnLocation = respawnLocation; }
    public boolean isBedSpawn() { return bedSpawn; }
    public boolean isAnchorSpawn() { return anchorSpawn; }
    public RespawnReason getRespawnReason() { return respawnReason; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
