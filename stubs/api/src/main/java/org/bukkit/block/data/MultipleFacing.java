// Stand-in for org.bukkit.block.data.MultipleFacing (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.block.BlockFace;

public interface MultipleFacing extends BlockData {
    Set<BlockFace> getFaces();
    void setFace(BlockFace face, boolean has);
    Set<BlockFace> getAllowedFaces();
}
