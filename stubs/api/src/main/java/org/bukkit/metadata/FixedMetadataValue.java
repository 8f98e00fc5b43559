// Stand-in for org.bukkit.metadata.FixedMetadataValue (Bukkit API), written from the plug-in's calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        if (owningPlugin == null) throw new IllegalArgumentException("owningPlugin cannot be null");
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    // Read by the holder that stores metadata per owning plug-in (removeMetadata(key, plugin)).
    public Plugin getOwningPlugin() { return owningPlugin; }
    public Object value() { return value; }

    // Booleans as themselves, numbers as non-zero, text as Boolean.parseBoolean, anything else as non-null.
    @Override public boolean asBoolean() {
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return n.intValue() != 0;
        if (value instanceof String s) return Boolean.parseBoolean(s);
        return value != null;
    }
}
