// Stand-in for org.bukkit.block.data.BlockData (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.SoundGroup;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.BlockSupport;

public interface BlockData {
    Material getMaterial();
    String getAsString();
    boolean isFaceSturdy(BlockFace face, BlockSupport support);
    BlockState createBlockState();
    SoundGroup getSoundGroup();
    boolean isSupported(Block block);
}
