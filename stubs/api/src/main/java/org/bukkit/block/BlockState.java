// Stand-in for org.bukkit.block.BlockState, written from the plug-in's calls.
package org.bukkit.block;

public interface BlockState {
}
