// Stand-in for com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.world.states;

// A block state by its string form, e.g. "minecraft:oak_sign[rotation=0]". The stand-in keeps the
// string; its global id is a stable number derived from it, as the stand-in server has no registry.
public class WrappedBlockState {
    private final String state;

    private WrappedBlockState(String state) { this.state = state; }

    public static WrappedBlockState getByString(String state) { return new WrappedBlockState(state); }

    public int getGlobalId() { return state.hashCode() & 0x7fffffff; }

    @Override public String toString() { return state; }
}
