// Stand-in for org.bukkit.WorldBorder, written from the plug-in's calls.
package org.bukkit;

public interface WorldBorder {
}
