// Stand-in for org.bukkit.World, written from the plug-in's calls.
package org.bukkit;

public interface World {
}
