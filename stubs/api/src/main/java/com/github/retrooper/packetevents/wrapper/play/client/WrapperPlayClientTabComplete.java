// Stand-in for com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import java.util.Optional;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// A client asking for completions of the text it has typed.
public class WrapperPlayClientTabComplete extends PacketWrapper<WrapperPlayClientTabComplete> {
    private Integer transactionId;
    private String text;

    public WrapperPlayClientTabComplete(PacketReceiveEvent event) {
        super(PacketType.Play.Client.TAB_COMPLETE);
        // Copies the wrapper the event already carries and throws if it carries another kind,
        // where PacketEvents decodes the packet's bytes.
        readEvent(event, WrapperPlayClientTabComplete.class);
    }

    public WrapperPlayClientTabComplete(Integer transactionId, String text) {
        super(PacketType.Play.Client.TAB_COMPLETE);
        this.transactionId = transactionId;
        this.text = text;
    }

    public Optional<Integer> getTransactionId() { return Optional.ofNullable(transactionId); }

    public void setTransactionId(int transactionId) { this.transactionId = transactionId; }

    public String getText() { return text; }

    @Override public void copy(WrapperPlayClientTabComplete wrapper) {
        this.transactionId = wrapper.transactionId;
        this.text = wrapper.text;
    }
}
