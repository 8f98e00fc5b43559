// Stand-in for org.bukkit.block.CreatureSpawner, written from the plug-in's calls.
package org.bukkit.block;

public interface CreatureSpawner {
}
