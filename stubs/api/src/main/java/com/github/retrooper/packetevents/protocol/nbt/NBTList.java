// Stand-in for com.github.retrooper.packetevents.protocol.nbt.NBTList (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.nbt;

import java.util.ArrayList;
import java.util.List;

// A list of NBT values of one type.
public class NBTList<T extends NBT> extends NBT {
    private final NBTType<T> tagType;
    private final List<T> tags = new ArrayList<>();

    public NBTList(NBTType<T> tagType) { this.tagType = tagType; }

    public NBTType<T> getTagsType() { return tagType; }

    public List<T> getTags() { return tags; }

    public void addTag(T tag) { tags.add(tag); }

    @Override public NBTType<NBTList> getType() { return NBTType.LIST; }
}
