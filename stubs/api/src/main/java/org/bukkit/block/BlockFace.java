// Stand-in for org.bukkit.block.BlockFace (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.util.Vector;

public enum BlockFace {
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0),
    NORTH_EAST(NORTH, EAST), NORTH_WEST(NORTH, WEST), SOUTH_EAST(SOUTH, EAST), SOUTH_WEST(SOUTH, WEST),
    WEST_NORTH_WEST(WEST, NORTH_WEST), NORTH_NORTH_WEST(NORTH, NORTH_WEST), NORTH_NORTH_EAST(NORTH, NORTH_EAST),
    EAST_NORTH_EAST(EAST, NORTH_EAST), EAST_SOUTH_EAST(EAST, SOUTH_EAST), SOUTH_SOUTH_EAST(SOUTH, SOUTH_EAST),
    SOUTH_SOUTH_WEST(SOUTH, SOUTH_WEST), WEST_SOUTH_WEST(WEST, SOUTH_WEST), SELF(0, 0, 0);

    private final int modX, modY, modZ;

    BlockFace(int modX, int modY, int modZ) { this.modX = modX; this.modY = modY; this.modZ = modZ; }
    BlockFace(BlockFace first, BlockFace second) { this(first.modX + second.modX, first.modY + second.modY, first.modZ + second.modZ); }

    public int getModX() { return modX; }
    public int getModY() { return modY; }
    public int getModZ() { return modZ; }

    // The unit vector pointing this way (zero for SELF).
    public Vector getDirection() {
        double length = Math.sqrt(modX * modX + modY * modY + modZ * modZ);
        double scale = length == 0 ? 0 : 1 / length;
        return new Vector(modX * scale, modY * scale, modZ * scale);
    }

    public BlockFace getOppositeFace() {
        return switch (this) {
            case NORTH -> SOUTH; case SOUTH -> NORTH; case EAST -> WEST; case WEST -> EAST; case UP -> DOWN; case DOWN -> UP;
            case NORTH_EAST -> SOUTH_WEST; case NORTH_WEST -> SOUTH_EAST; case SOUTH_EAST -> NORTH_WEST; case SOUTH_WEST -> NORTH_EAST;
            case WEST_NORTH_WEST -> EAST_SOUTH_EAST; case NORTH_NORTH_WEST -> SOUTH_SOUTH_EAST; case NORTH_NORTH_EAST -> SOUTH_SOUTH_WEST;
            case EAST_NORTH_EAST -> WEST_SOUTH_WEST; case EAST_SOUTH_EAST -> WEST_NORTH_WEST; case SOUTH_SOUTH_EAST -> NORTH_NORTH_WEST;
            case SOUTH_SOUTH_WEST -> NORTH_NORTH_EAST; case WEST_SOUTH_WEST -> EAST_NORTH_EAST; case SELF -> SELF;
        };
    }
}
