// Stand-in for com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
    String getName();
}
