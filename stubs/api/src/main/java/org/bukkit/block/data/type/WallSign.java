// Stand-in for org.bukkit.block.data.type.WallSign, written from the plug-in's calls.
package org.bukkit.block.data.type;

public interface WallSign {
}
