// Stand-in for com.github.retrooper.packetevents.event.EventManager (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListenerAbstract listener) { listeners.remove(listener); }

    // Hands the event to every listener, lowest priority first, as the network layer does for each packet.
    public void callEvent(ProtocolPacketEvent event) {
        List<PacketListenerAbstract> ordered = listeners.stream()
                .sorted(Comparator.comparing(PacketListenerAbstract::getPriority)).toList();
        for (PacketListenerAbstract listener : ordered) {
            if (event instanceof PacketReceiveEvent receive) listener.onPacketReceive(receive);
            else if (event instanceof PacketSendEvent send) listener.onPacketSend(send);
        }
    }
}
