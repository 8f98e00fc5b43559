// Stand-in for com.github.retrooper.packetevents.event.PacketListenerAbstract (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {
    private final PacketListenerPriority priority;

    protected PacketListenerAbstract(PacketListenerPriority priority) { this.priority = priority; }

    public PacketListenerPriority getPriority() { return priority; }

    // Listeners override the directions they watch; the other direction passes untouched.
    public void onPacketReceive(PacketReceiveEvent event) {}

    public void onPacketSend(PacketSendEvent event) {}
}
