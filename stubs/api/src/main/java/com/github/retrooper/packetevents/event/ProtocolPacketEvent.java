// Stand-in for com.github.retrooper.packetevents.event.ProtocolPacketEvent (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// One packet passing through the listeners. The packet travels as a wrapper: a listener's wrapper
// built from the event copies it and becomes the last used wrapper, which is what gets re-encoded.
public abstract class ProtocolPacketEvent {
    private final Object player;
    private final PacketTypeCommon packetType;
    private PacketWrapper<?> lastUsedWrapper;
    private boolean cancelled;
    private boolean reEncode;

    protected ProtocolPacketEvent(Object player, PacketWrapper<?> packet) {
        this.player = player;
        this.packetType = packet.getPacketType();
        this.lastUsedWrapper = packet;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() { return (T) player; }

    public PacketTypeCommon getPacketType() { return packetType; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    public void markForReEncode(boolean reEncode) { this.reEncode = reEncode; }

    public boolean needsReEncode() { return reEncode; }

    public PacketWrapper<?> getLastUsedWrapper() { return lastUsedWrapper; }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) { this.lastUsedWrapper = wrapper; }
}
