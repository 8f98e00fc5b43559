// Stand-in for org.bukkit.block.Block (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public interface Block {
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data, boolean applyPhysics);
    BlockState getState();
    World getWorld();
    Location getLocation();
    int getX();
    int getY();
    int getZ();
    Block getRelative(BlockFace face);
    byte getLightLevel();
    boolean isLiquid();
    boolean isPassable();
    boolean breakNaturally(ItemStack tool);
    Collection<ItemStack> getDrops(ItemStack tool, Entity entity);
}
