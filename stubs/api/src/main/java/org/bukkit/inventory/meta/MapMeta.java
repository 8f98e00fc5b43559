// Stand-in for org.bukkit.inventory.meta.MapMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface MapMeta extends ItemMeta {
    boolean hasMapView();
    boolean hasLocationName();
    boolean hasColor();
    boolean isScaling();
}
