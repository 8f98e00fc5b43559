// Stand-in for org.bukkit.block.Smoker (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

public interface Smoker extends Furnace {
}
