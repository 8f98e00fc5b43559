// Stand-in for com.github.retrooper.packetevents.event.PacketListenerPriority (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.event;

// Listeners run in declaration order, LOWEST first.
public enum PacketListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
