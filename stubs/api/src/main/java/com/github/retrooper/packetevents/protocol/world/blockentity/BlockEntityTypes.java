// Stand-in for com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityTypes (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.world.blockentity;

public final class BlockEntityTypes {
    private BlockEntityTypes() {}

    public static final BlockEntityType SIGN = () -> "minecraft:sign";
}
