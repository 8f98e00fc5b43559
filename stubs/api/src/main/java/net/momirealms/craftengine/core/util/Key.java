// Stand-in for net.momirealms.craftengine.core.util.Key (CraftEngine), written from the plug-in's calls.
package net.momirealms.craftengine.core.util;

// A namespaced id; text without a colon is in the minecraft namespace.
public record Key(String namespace, String value) {
    public static Key of(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Key("minecraft", id) : new Key(id.substring(0, colon), id.substring(colon + 1));
    }

    public String asString() { return namespace + ":" + value; }

    @Override public String toString() { return asString(); }
}
