// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCloseWindow (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// Closes the client's open screen; window 0 is the player's own.
public class WrapperPlayServerCloseWindow extends PacketWrapper<WrapperPlayServerCloseWindow> {
    private int windowId;

    public WrapperPlayServerCloseWindow(int windowId) {
        super(PacketType.Play.Server.CLOSE_WINDOW);
        this.windowId = windowId;
    }

    public int getWindowId() { return windowId; }

    @Override public void copy(WrapperPlayServerCloseWindow wrapper) { this.windowId = wrapper.windowId; }
}
