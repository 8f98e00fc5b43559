// Stand-in for org.bukkit.metadata.FixedMetadataValue, written from the plug-in's calls.
package org.bukkit.metadata;

public class FixedMetadataValue {
}
