// Stand-in for org.bukkit.inventory.meta.BlockStateMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();
    BlockState getBlockState();
    void setBlockState(BlockState blockState);
}
