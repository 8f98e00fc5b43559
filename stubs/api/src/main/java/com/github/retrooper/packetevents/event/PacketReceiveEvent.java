// Stand-in for com.github.retrooper.packetevents.event.PacketReceiveEvent (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// A packet a client sent to the server.
public class PacketReceiveEvent extends ProtocolPacketEvent {
    public PacketReceiveEvent(Object player, PacketWrapper<?> packet) { super(player, packet); }
}
