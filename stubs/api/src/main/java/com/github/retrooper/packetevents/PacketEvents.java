// Stand-in for com.github.retrooper.packetevents.PacketEvents, written from the plug-in's calls.
package com.github.retrooper.packetevents;

public class PacketEvents {
}
