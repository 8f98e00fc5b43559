// Stand-in for org.bukkit.block.BlockState (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Material getType();
    BlockData getBlockData();
    World getWorld();
    Location getLocation();
    int getX();
    int getY();
    int getZ();
    boolean update();
    boolean update(boolean force, boolean applyPhysics);
}
