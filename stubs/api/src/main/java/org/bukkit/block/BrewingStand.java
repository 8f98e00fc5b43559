// Stand-in for org.bukkit.block.BrewingStand, written from the plug-in's calls.
package org.bukkit.block;

public interface BrewingStand {
}
