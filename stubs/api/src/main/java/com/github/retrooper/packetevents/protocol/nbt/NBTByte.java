// Stand-in for com.github.retrooper.packetevents.protocol.nbt.NBTByte (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.nbt;

public class NBTByte extends NBT {
    private final byte value;

    public NBTByte(byte value) { this.value = value; }

    public byte getAsByte() { return value; }

    @Override public NBTType<NBTByte> getType() { return NBTType.BYTE; }
}
