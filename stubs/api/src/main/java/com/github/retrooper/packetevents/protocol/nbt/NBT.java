// Stand-in for com.github.retrooper.packetevents.protocol.nbt.NBT (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.nbt;

// Any NBT value.
public abstract class NBT {
    public abstract NBTType<?> getType();
}
