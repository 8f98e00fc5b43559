// Stand-in for org.bukkit.block.BlastFurnace, written from the plug-in's calls.
package org.bukkit.block;

public interface BlastFurnace {
}
