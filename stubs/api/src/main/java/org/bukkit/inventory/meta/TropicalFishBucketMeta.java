// Stand-in for org.bukkit.inventory.meta.TropicalFishBucketMeta, written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface TropicalFishBucketMeta {
}
