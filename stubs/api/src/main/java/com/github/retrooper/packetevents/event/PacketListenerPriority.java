// Stand-in for com.github.retrooper.packetevents.event.PacketListenerPriority, written from the plug-in's calls.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
}
