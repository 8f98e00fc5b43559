// Stand-in for com.github.retrooper.packetevents.protocol.player.User (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

// One connection known to PacketEvents.
public class User {
    private final UUID uuid;
    private final String name;

    public User(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() { return uuid; }

    public String getName() { return name; }
}
