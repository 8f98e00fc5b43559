// Stand-in for com.github.retrooper.packetevents.event.PacketSendEvent (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// A packet the server is about to send to a client.
public class PacketSendEvent extends ProtocolPacketEvent {
    public PacketSendEvent(Object player, PacketWrapper<?> packet) { super(player, packet); }
}
