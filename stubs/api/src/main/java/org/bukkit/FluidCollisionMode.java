// Stand-in for org.bukkit.FluidCollisionMode, written from the plug-in's calls.
package org.bukkit;

public enum FluidCollisionMode {
}
