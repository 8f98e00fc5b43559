// Stand-in for org.bukkit.inventory.meta.TropicalFishBucketMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface TropicalFishBucketMeta extends ItemMeta {
    boolean hasVariant();
}
