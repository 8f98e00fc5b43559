// Stand-in for org.bukkit.block.BlastFurnace (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

public interface BlastFurnace extends Furnace {
}
