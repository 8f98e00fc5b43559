// Stand-in for org.bukkit.entity.Hanging (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

public interface Hanging extends Entity {
    BlockFace getAttachedFace();
}
