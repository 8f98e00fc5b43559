// Stand-in for org.bukkit.block.BlockFace, written from the plug-in's calls.
package org.bukkit.block;

public enum BlockFace {
}
