// Stand-in for com.github.retrooper.packetevents.wrapper.PacketWrapper (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;

    protected PacketWrapper(PacketTypeCommon packetType) { this.packetType = packetType; }

    public PacketTypeCommon getPacketType() { return packetType; }

    // Takes over every field of another wrapper of the same packet.
    public abstract void copy(T wrapper);

    // Reads the packet the event carries into this wrapper, which then becomes the event's packet.
    protected final void readEvent(ProtocolPacketEvent event, Class<T> type) {
        PacketWrapper<?> packet = event.getLastUsedWrapper();
        if (!type.isInstance(packet)) throw new IllegalStateException("event carries no " + type.getSimpleName());
        copy(type.cast(packet));
        event.setLastUsedWrapper(this);
    }
}
