// Stand-in for org.bukkit.metadata.MetadataValue (Bukkit API), written from the plug-in's calls.
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
