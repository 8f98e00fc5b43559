// Stand-in for org.bukkit.UnsafeValues (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public interface UnsafeValues {
    int getDataVersion();
}
