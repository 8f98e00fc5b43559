// Stand-in for org.bukkit.FluidCollisionMode (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public enum FluidCollisionMode { NEVER }
