// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenSignEditor (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// Opens the sign editor for the sign at a position, front or back side.
public class WrapperPlayServerOpenSignEditor extends PacketWrapper<WrapperPlayServerOpenSignEditor> {
    private Vector3i position;
    private boolean isFrontText;

    public WrapperPlayServerOpenSignEditor(Vector3i position, boolean isFrontText) {
        super(PacketType.Play.Server.OPEN_SIGN_EDITOR);
        this.position = position;
        this.isFrontText = isFrontText;
    }

    public Vector3i getPosition() { return position; }

    public boolean isFrontText() { return isFrontText; }

    @Override public void copy(WrapperPlayServerOpenSignEditor wrapper) {
        this.position = wrapper.position;
        this.isFrontText = wrapper.isFrontText;
    }
}
