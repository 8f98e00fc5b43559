// Stand-in for org.bukkit.HeightMap (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public enum HeightMap { MOTION_BLOCKING_NO_LEAVES, WORLD_SURFACE }
