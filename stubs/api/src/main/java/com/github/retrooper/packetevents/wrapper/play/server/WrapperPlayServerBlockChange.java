// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// Shows the client another block state at one position.
public class WrapperPlayServerBlockChange extends PacketWrapper<WrapperPlayServerBlockChange> {
    private Vector3i blockPosition;
    private int blockId;

    public WrapperPlayServerBlockChange(Vector3i blockPosition, int blockId) {
        super(PacketType.Play.Server.BLOCK_CHANGE);
        this.blockPosition = blockPosition;
        this.blockId = blockId;
    }

    public Vector3i getBlockPosition() { return blockPosition; }

    public int getBlockId() { return blockId; }

    /**
     * Only copies fields; this stub has no read or write of packet bytes, unlike PacketEvents
     * wrappers.
     */
    @Override public void copy(WrapperPlayServerBlockChange wrapper) {
        this.blockPosition = wrapper.blockPosition;
        this.blockId = wrapper.blockId;
    }
}
