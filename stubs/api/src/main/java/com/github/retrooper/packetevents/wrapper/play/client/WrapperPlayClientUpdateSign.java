// Stand-in for com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateSign (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// The four lines a client sends when its sign editor closes, as the client shows them.
public class WrapperPlayClientUpdateSign extends PacketWrapper<WrapperPlayClientUpdateSign> {
    private Vector3i blockPosition;
    private String[] textLines;
    private boolean isFrontText;

    public WrapperPlayClientUpdateSign(PacketReceiveEvent event) {
        super(PacketType.Play.Client.UPDATE_SIGN);
        // Reads only a wrapper the event already carries, throwing if it is another kind;
        // PacketEvents instead decodes the received bytes into these fields.
        readEvent(event, WrapperPlayClientUpdateSign.class);
    }

    public WrapperPlayClientUpdateSign(Vector3i blockPosition, String[] textLines, boolean isFrontText) {
        super(PacketType.Play.Client.UPDATE_SIGN);
        this.blockPosition = blockPosition;
        this.textLines = textLines;
        this.isFrontText = isFrontText;
    }

    public Vector3i getBlockPosition() { return blockPosition; }

    public String[] getTextLines() { return textLines; }

    public boolean isFrontText() { return isFrontText; }

    @Override public void copy(WrapperPlayClientUpdateSign wrapper) {
        this.blockPosition = wrapper.blockPosition;
        this.textLines = wrapper.textLines;
        this.isFrontText = wrapper.isFrontText;
    }
}
