// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockEntityData (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// Sends a block entity's data, such as a sign's text, to the client.
public class WrapperPlayServerBlockEntityData extends PacketWrapper<WrapperPlayServerBlockEntityData> {
    private Vector3i position;
    private BlockEntityType type;
    private NBTCompound nbt;

    /**
     * Only holds its fields; nothing writes the NBT to bytes here, unlike PacketEvents, which
     * encodes it when sending.
     */
    public WrapperPlayServerBlockEntityData(Vector3i position, BlockEntityType type, NBTCompound nbt) {
        super(PacketType.Play.Server.BLOCK_ENTITY_DATA);
        this.position = position;
        this.type = type;
        this.nbt = nbt;
    }

    public Vector3i getPosition() { return position; }

    public BlockEntityType getBlockEntityType() { return type; }

    public NBTCompound getNBT() { return nbt; }

    @Override public void copy(WrapperPlayServerBlockEntityData wrapper) {
        this.position = wrapper.position;
        this.type = wrapper.type;
        this.nbt = wrapper.nbt;
    }
}
