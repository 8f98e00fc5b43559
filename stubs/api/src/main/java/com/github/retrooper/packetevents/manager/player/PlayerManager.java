// Stand-in for com.github.retrooper.packetevents.manager.player.PlayerManager (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public interface PlayerManager {
    // The connection of a platform player, or null when it has none.
    User getUser(Object player);

    // Sends the packet without passing it through the packet listeners.
    void sendPacketSilently(Object player, PacketWrapper<?> wrapper);
}
