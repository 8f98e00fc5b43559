// Stand-in for com.github.retrooper.packetevents.protocol.chat.Node (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.chat;

import java.util.List;
import java.util.Optional;

import com.github.retrooper.packetevents.resources.ResourceLocation;

// One node of a declared command graph; flags bits 0-1 give the node type, bit 3 a redirect.
public class Node {
    private byte flags;
    private List<Integer> children;
    private int redirectNodeIndex;
    private final String name;
    private final Parsers.Parser parser;
    private final List<Object> properties;
    private final ResourceLocation suggestionsType;

    public Node(byte flags, List<Integer> children, int redirectNodeIndex, String name, Parsers.Parser parser,
            List<Object> properties, ResourceLocation suggestionsType) {
        this.flags = flags;
        this.children = children;
        this.redirectNodeIndex = redirectNodeIndex;
        this.name = name;
        this.parser = parser;
        this.properties = properties;
        this.suggestionsType = suggestionsType;
    }

    public Node(byte flags, List<Integer> children, int redirectNodeIndex, String name, Integer parserId,
            List<Object> properties, ResourceLocation suggestionsType) {
        // Ids beyond brigadier:string find nothing in this stub's short parser list and give a
        // null parser, where PacketEvents knows the further protocol parsers.
        this(flags, children, redirectNodeIndex, name, parserId == null ? null : Parsers.getParser(parserId),
                properties, suggestionsType);
    }

    public byte getFlags() { return flags; }

    public void setFlags(byte flags) { this.flags = flags; }

    public List<Integer> getChildren() { return children; }

    public void setChildren(List<Integer> children) { this.children = children; }

    public int getRedirectNodeIndex() { return redirectNodeIndex; }

    public void setRedirectNodeIndex(int redirectNodeIndex) { this.redirectNodeIndex = redirectNodeIndex; }

    public Optional<String> getName() { return Optional.ofNullable(name); }

    public Optional<Parsers.Parser> getParser() { return Optional.ofNullable(parser); }

    public Optional<List<Object>> getProperties() { return Optional.ofNullable(properties); }

    public Optional<ResourceLocation> getSuggestionsType() { return Optional.ofNullable(suggestionsType); }
}
