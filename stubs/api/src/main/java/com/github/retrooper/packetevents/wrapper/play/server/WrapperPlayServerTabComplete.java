// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTabComplete (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

// The server's completions for a client's tab-complete request.
public class WrapperPlayServerTabComplete extends PacketWrapper<WrapperPlayServerTabComplete> {
    private Integer transactionId;
    private CommandRange commandRange;
    private List<CommandMatch> commandMatches;

    public WrapperPlayServerTabComplete(PacketSendEvent event) {
        super(PacketType.Play.Server.TAB_COMPLETE);
        readEvent(event, WrapperPlayServerTabComplete.class);
    }

    public WrapperPlayServerTabComplete(Integer transactionId, CommandRange commandRange, List<CommandMatch> commandMatches) {
        super(PacketType.Play.Server.TAB_COMPLETE);
        this.transactionId = transactionId;
        this.commandRange = commandRange;
        this.commandMatches = commandMatches;
    }

    public Optional<Integer> getTransactionId() { return Optional.ofNullable(transactionId); }

    public void setTransactionId(int transactionId) { this.transactionId = transactionId; }

    public Optional<CommandRange> getCommandRange() { return Optional.ofNullable(commandRange); }

    public List<CommandMatch> getCommandMatches() { return commandMatches; }

    public void setCommandMatches(List<CommandMatch> commandMatches) { this.commandMatches = commandMatches; }

    @Override public void copy(WrapperPlayServerTabComplete wrapper) {
        this.transactionId = wrapper.transactionId;
        this.commandRange = wrapper.commandRange;
        this.commandMatches = wrapper.commandMatches == null ? null : new ArrayList<>(wrapper.commandMatches);
    }

    // The part of the typed text that the matches replace.
    public static class CommandRange {
        private final int begin;
        private final int length;

        public CommandRange(int begin, int length) {
            this.begin = begin;
            this.length = length;
        }

        public int getBegin() { return begin; }

        public int getLength() { return length; }
    }

    /**
     * This stub's match holds only its text, while PacketEvents' CommandMatch also carries an
     * optional tooltip.
     */
    public static class CommandMatch {
        private final String text;

        public CommandMatch(String text) { this.text = text; }

        public String getText() { return text; }
    }
}
