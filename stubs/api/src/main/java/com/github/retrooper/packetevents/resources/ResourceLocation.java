// Stand-in for com.github.retrooper.packetevents.resources.ResourceLocation (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.resources;

// A namespaced id such as minecraft:ask_server; text without a colon is in the minecraft namespace.
public class ResourceLocation {
    private final String namespace;
    private final String key;

    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : location.substring(0, colon);
        this.key = colon < 0 ? location : location.substring(colon + 1);
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override public boolean equals(Object other) {
        return other instanceof ResourceLocation that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + key.hashCode(); }

    @Override public String toString() { return namespace + ":" + key; }
}
