// Stand-in for com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityType (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.world.blockentity;

// A kind of block entity, named by its registry key.
public interface BlockEntityType {
    String getName();
}
