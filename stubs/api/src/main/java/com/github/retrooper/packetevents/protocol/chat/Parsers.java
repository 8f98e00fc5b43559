// Stand-in for com.github.retrooper.packetevents.protocol.chat.Parsers (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.chat;

import java.util.ArrayList;
import java.util.List;

import com.github.retrooper.packetevents.resources.ResourceLocation;

// Command argument parsers, numbered by their place in the protocol's registry.
public final class Parsers {
    private static final List<Parser> REGISTRY = new ArrayList<>();

    static {
        for (String name : List.of("bool", "float", "double", "integer", "long")) register("brigadier:" + name);
    }

    public static final Parser BRIGADIER_STRING = register("brigadier:string");

    private Parsers() {}

    private static Parser register(String name) {
        Parser parser = new Parser(REGISTRY.size(), new ResourceLocation(name));
        REGISTRY.add(parser);
        return parser;
    }

    // The parser with the given protocol id, or null when there is none.
    public static Parser getParser(int id) { return id >= 0 && id < REGISTRY.size() ? REGISTRY.get(id) : null; }

    public static final class Parser {
        private final int id;
        private final ResourceLocation name;

        private Parser(int id, ResourceLocation name) {
            this.id = id;
            this.name = name;
        }

        public int getId() { return id; }

        public ResourceLocation getName() { return name; }

        @Override public String toString() { return name.toString(); }
    }
}
