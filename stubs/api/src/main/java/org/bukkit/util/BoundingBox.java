// Stand-in for org.bukkit.util.BoundingBox (Bukkit API), written from the plug-in's calls.
package org.bukkit.util;

import org.bukkit.block.Block;

public class BoundingBox {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    // Corners in any order; the box spans the smaller to the larger value on each axis.
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    // The full 1x1x1 cube of the block's position.
    public static BoundingBox of(Block block) {
        if (block == null) throw new IllegalArgumentException("Block is null!");
        int x = block.getX(), y = block.getY(), z = block.getZ();
        return new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }

    @Override public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
