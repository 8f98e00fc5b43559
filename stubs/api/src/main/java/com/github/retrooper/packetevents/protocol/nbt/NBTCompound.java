// Stand-in for com.github.retrooper.packetevents.protocol.nbt.NBTCompound (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

// Named NBT values.
public class NBTCompound extends NBT {
    private final Map<String, NBT> tags = new LinkedHashMap<>();

    public void setTag(String name, NBT tag) { tags.put(name, tag); }

    public NBT getTagOrNull(String name) { return tags.get(name); }

    public Map<String, NBT> getTags() { return tags; }

    @Override public NBTType<NBTCompound> getType() { return NBTType.COMPOUND; }
}
