// Stand-in for com.github.retrooper.packetevents.protocol.packettype.PacketType, written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.packettype;

public class PacketType {
}
