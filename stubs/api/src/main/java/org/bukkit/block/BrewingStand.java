// Stand-in for org.bukkit.block.BrewingStand (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

public interface BrewingStand extends Container {
}
