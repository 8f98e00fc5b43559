// Stand-in for com.github.retrooper.packetevents.PacketEventsAPI (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;

public class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager;

    /**
     * The player manager is passed in, not supplied by a platform subclass.
     */
    public PacketEventsAPI(PlayerManager playerManager) { this.playerManager = playerManager; }

    public EventManager getEventManager() { return eventManager; }

    public PlayerManager getPlayerManager() { return playerManager; }
}
