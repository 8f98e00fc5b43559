// Stand-in for org.bukkit.WorldBorder (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public interface WorldBorder {
    Location getCenter();
    double getSize();
    boolean isInside(Location location);
}
