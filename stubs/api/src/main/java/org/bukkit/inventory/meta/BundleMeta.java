// Stand-in for org.bukkit.inventory.meta.BundleMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface BundleMeta extends ItemMeta {
    boolean hasItems();
}
