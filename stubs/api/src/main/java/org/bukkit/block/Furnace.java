// Stand-in for org.bukkit.block.Furnace, written from the plug-in's calls.
package org.bukkit.block;

public interface Furnace {
}
