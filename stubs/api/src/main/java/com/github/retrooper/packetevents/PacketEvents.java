// Stand-in for com.github.retrooper.packetevents.PacketEvents (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static volatile PacketEventsAPI api;

    private PacketEvents() {}

    public static PacketEventsAPI getAPI() { return api; }

    // Installed by the stand-in PacketEvents plug-in when it loads.
    public static void setAPI(PacketEventsAPI instance) { api = instance; }
}
