// Stand-in for org.bukkit.DyeColor, written from the plug-in's calls.
package org.bukkit;

public enum DyeColor {
}
