// Stand-in for com.github.retrooper.packetevents.event.PacketReceiveEvent, written from the plug-in's calls.
package com.github.retrooper.packetevents.event;

public class PacketReceiveEvent {
}
