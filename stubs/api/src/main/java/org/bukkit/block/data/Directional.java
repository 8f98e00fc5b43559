// Stand-in for org.bukkit.block.data.Directional (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();
    void setFacing(BlockFace facing);
    Set<BlockFace> getFaces();
}
