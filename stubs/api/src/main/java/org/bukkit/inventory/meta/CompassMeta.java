// Stand-in for org.bukkit.inventory.meta.CompassMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface CompassMeta extends ItemMeta {
    boolean hasLodestone();
    boolean isLodestoneTracked();
}
