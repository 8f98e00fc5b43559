// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDeclareCommands (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.List;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.chat.Node;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// The command graph the server declares to a client: a node list and the index of its root.
public class WrapperPlayServerDeclareCommands extends PacketWrapper<WrapperPlayServerDeclareCommands> {
    private List<Node> nodes;
    private int rootIndex;

    /**
     * Unlike PacketEvents, which decodes the packet's bytes, this stub only copies the wrapper the
     * event last used, and throws if that is not a command-declaration wrapper.
     */
    public WrapperPlayServerDeclareCommands(PacketSendEvent event) {
        super(PacketType.Play.Server.DECLARE_COMMANDS);
        readEvent(event, WrapperPlayServerDeclareCommands.class);
    }

    public WrapperPlayServerDeclareCommands(List<Node> nodes, int rootIndex) {
        super(PacketType.Play.Server.DECLARE_COMMANDS);
        this.nodes = nodes;
        this.rootIndex = rootIndex;
    }

    public List<Node> getNodes() { return nodes; }

    public void setNodes(List<Node> nodes) { this.nodes = nodes; }

    public int getRootIndex() { return rootIndex; }

    public void setRootIndex(int rootIndex) { this.rootIndex = rootIndex; }

    @Override public void copy(WrapperPlayServerDeclareCommands wrapper) {
        this.nodes = wrapper.nodes;
        this.rootIndex = wrapper.rootIndex;
    }
}
