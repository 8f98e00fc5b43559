// Stand-in for org.bukkit.block.data.type.WallSign (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface WallSign extends Directional, Waterlogged {
}
