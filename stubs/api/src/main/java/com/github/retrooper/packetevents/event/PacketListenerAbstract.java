// Stand-in for com.github.retrooper.packetevents.event.PacketListenerAbstract, written from the plug-in's calls.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {
}
