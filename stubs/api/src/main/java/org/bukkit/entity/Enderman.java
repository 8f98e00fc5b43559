// Stand-in for org.bukkit.entity.Enderman (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface Enderman extends Monster {
    BlockData getCarriedBlock();
    void setCarriedBlock(BlockData blockState);
}
