// Stand-in for org.bukkit.HeightMap, written from the plug-in's calls.
package org.bukkit;

public enum HeightMap {
}
