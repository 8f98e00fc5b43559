/*
 * Finds a standing spot in the player's own block column, either the highest safe one or the
 * lowest one below the player. Column wraps the world blocks as ground, water and free-space tests
 * by y, and highest and lowest only walk those tests. top picks the starting height from the
 * world's ceiling and the roof permission, bottom scans up to the player's feet, and at turns the
 * found y into a block-centred location that keeps the player's facing. Both return empty when the
 * column has no floor with two free blocks above it.
 */
package codes.castled.allium.teleport;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Finds safe standing positions above or below the player in the player's
 * current column.
 */
public final class VerticalTeleports {
    /**
     * Lets a player in a world with a ceiling search up to the full build height instead of the
     * logical height.
     */
    public static final String PERMISSION_ROOF = "allium.top.roof";
    /**
     * These blocks count neither as ground nor as free space, so a spot on or inside them is never
     * chosen.
     */
    private static final Set<Material> HAZARDS = Set.of(
            Material.MAGMA_BLOCK, Material.CACTUS, Material.CAMPFIRE,
            Material.SOUL_CAMPFIRE, Material.FIRE, Material.SOUL_FIRE,
            Material.COBWEB, Material.SWEET_BERRY_BUSH, Material.POWDER_SNOW,
            Material.LAVA, Material.WITHER_ROSE);

    private VerticalTeleports() {}

    /** Block predicates for a single column, by y. */
    interface Column {
        boolean ground(int y);

        boolean space(int y);

        /**
         * Only highest checks water, so bottom never stands a player on water.
         */
        default boolean water(int y) {
            return false;
        }
    }

    /**
     * Scans downward from {@code from} for ground or water with two free
     * blocks above; returns the standing y.
     */
    static OptionalInt highest(Column column, int from, int minimumY) {
        // Ground at 64 with 65 and 66 free returns 65; water can serve as the floor, but the two
        // blocks above it must not be liquid.
        for (int y = from; y >= minimumY; y--) {
            if ((column.ground(y) || column.water(y)) && column.space(y + 1) && column.space(y + 2)) {
                return OptionalInt.of(y + 1);
            }
        }
        return OptionalInt.empty();
    }

    /** Scans upward from {@code minimumY} for the first floor below {@code from}. */
    static OptionalInt lowest(Column column, int minimumY, int from) {
        // y + 1 < from keeps the standing height strictly below the player's block: a player at y
        // 40 can land no higher than 39.
        for (int y = minimumY; y + 1 < from; y++) {
            if (column.ground(y) && column.space(y + 1) && column.space(y + 2)) {
                return OptionalInt.of(y + 1);
            }
        }
        return OptionalInt.empty();
    }

    /** Returns the highest safe position in the player's column. */
    public static Optional<Location> top(Player player) {
        Location from = player.getLocation();
        World world = from.getWorld();
        if (world == null) {
            return Optional.empty();
        }
        // Three below the build limit keeps y + 1 and y + 2 inside the world for the first tested
        // y.
        int to = world.getMaxHeight() - 3;
        // Without the roof permission, worlds with a ceiling cap the search at the logical height,
        // so it starts below the roof.
        boolean caveTop = world.hasCeiling() && !player.hasPermission(PERMISSION_ROOF);
        if (caveTop) {
            to = Math.min(to, world.getLogicalHeight() - 3);
        } else {
            // Start from the higher of the default and WORLD_SURFACE heightmaps.
            to = Math.min(to, Math.max(
                    world.getHighestBlockYAt(from.getBlockX(), from.getBlockZ()),
                    world.getHighestBlockYAt(from.getBlockX(), from.getBlockZ(), HeightMap.WORLD_SURFACE)));
        }
        // Scans down to the world's lowest y.
        return at(from, highest(column(world, from), to, world.getMinHeight()));
    }

    /** Returns the lowest safe position below the player in the player's column. */
    public static Optional<Location> bottom(Player player) {
        Location from = player.getLocation();
        World world = from.getWorld();
        if (world == null) {
            return Optional.empty();
        }
        // The player's block y is the exclusive upper bound, so the result is always below the
        // player.
        return at(from, lowest(column(world, from), world.getMinHeight(), from.getBlockY()));
    }

    private static Column column(World world, Location from) {
        int x = from.getBlockX();
        int z = from.getBlockZ();
        return new Column() {
            @Override
            public boolean ground(int y) {
                // Heights outside the world are never ground, which also stops scans at the edges.
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                    return false;
                }
                // Hazardous solids do not count as ground.
                Material type = world.getBlockAt(x, y, z).getType();
                return type.isSolid() && !HAZARDS.contains(type);
            }

            @Override
            public boolean water(int y) {
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                    return false;
                }
                return world.getBlockAt(x, y, z).getType() == Material.WATER;
            }

            @Override
            public boolean space(int y) {
                // Heights outside the world give no free space, so the top two blocks of the world
                // can never be standing room.
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                    return false;
                }
                Block block = world.getBlockAt(x, y, z);
                // Free space must be passable, not liquid and not hazardous.
                return block.isPassable() && !block.isLiquid()
                        && !HAZARDS.contains(block.getType());
            }
        };
    }

    private static Optional<Location> at(Location from, OptionalInt groundY) {
        if (groundY.isEmpty()) {
            return Optional.empty();
        }
        // Centres the spot on the block with +0.5 on x and z, and keeps the player's yaw and
        // pitch.
        return Optional.of(new Location(from.getWorld(), from.getBlockX() + 0.5,
                groundY.getAsInt(), from.getBlockZ() + 0.5, from.getYaw(), from.getPitch()));
    }
}
