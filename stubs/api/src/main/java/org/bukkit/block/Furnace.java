// Stand-in for org.bukkit.block.Furnace (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

public interface Furnace extends Container {
}
