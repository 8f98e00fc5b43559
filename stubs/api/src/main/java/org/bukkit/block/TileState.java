// Stand-in for org.bukkit.block.TileState, written from the plug-in's calls.
package org.bukkit.block;

public interface TileState {
}
