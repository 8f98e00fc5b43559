// Stand-in for org.bukkit.metadata.Metadatable (Bukkit API), written from the plug-in's calls.
package org.bukkit.metadata;

import java.util.List;
import org.bukkit.plugin.Plugin;

// Supertype of entities (players included) holding the plug-in's "vanished" and other NPC metadata.
public interface Metadatable {
    void setMetadata(String metadataKey, MetadataValue newMetadataValue);
    List<MetadataValue> getMetadata(String metadataKey);
    boolean hasMetadata(String metadataKey);
    void removeMetadata(String metadataKey, Plugin owningPlugin);
}
