/*
 * Finds a safe landing spot near an End Gateway exit. exit pulls the gateway's exit location from
 * the player or entity gateway event by matching the event's class name and calling getGateway
 * reflectively. resolve picks the origin: the requested location if it is in the same End world
 * and strictly inside its height range, otherwise the outer location. It requires the origin to be
 * within radius of the world's 0,0 axis, then tries levels in a fixed order through atLevel.
 * atLevel scans square rings outward and leaves the final body check to DestinationSafety.safe
 * with fixed settings.
 */
package codes.castled.allium.teleport;

import java.util.Map;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.EndGateway;
import org.bukkit.event.Event;

/** Resolves Paper-specific End Gateway destinations without binding to optional event classes. */
final class EndGatewayReturn {
    static final String ENTITY_EVENT =
            "com.destroystokyo.paper.event.entity.EntityTeleportEndGatewayEvent";

    private static final String PLAYER_EVENT =
            "com.destroystokyo.paper.event.player.PlayerTeleportEndGatewayEvent";
    /**
     * Fixed settings used for every candidate, in place of the caller's teleport settings.
     */
    private static final TeleportSettings SAFE = new TeleportSettings(
            0L,
            0.0D,
            100L,
            false,
            true,
            false,
            0,
            0,
            true,
            true,
            true,
            true,
            false,
            Map.of());

    private final DestinationSafety safety;

    EndGatewayReturn(DestinationSafety safety) {
        this.safety = safety;
    }

    static Location exit(Event event) {
        String name = event.getClass().getName();
        // Other event classes get null immediately; reflection failures, linkage errors or a
        // gateway that is not an EndGateway also give null.
        if (!name.equals(PLAYER_EVENT) && !name.equals(ENTITY_EVENT)) return null;
        try {
            return event.getClass().getMethod("getGateway").invoke(event) instanceof EndGateway gateway
                    ? gateway.getExitLocation()
                    : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    Optional<Location> resolve(Location outer, Location requested, int radius, int vertical) {
        if (outer == null || outer.getWorld() == null
                || outer.getWorld().getEnvironment() != World.Environment.THE_END) return Optional.empty();
        World world = outer.getWorld();
        Location origin = requested != null
                && world.equals(requested.getWorld())
                && requested.getY() > world.getMinHeight()
                && requested.getY() < world.getMaxHeight() - 1
                ? requested
                : outer;
        // The horizontal distance from 0,0 must not exceed radius, and a negative radius acts as
        // 0; for example, an origin at 30, 40 is 50 away and is accepted only when radius is at
        // least 50.
        if (!Double.isFinite(origin.getX())
                || !Double.isFinite(origin.getY())
                || !Double.isFinite(origin.getZ())
                || Math.hypot(origin.getX(), origin.getZ()) > Math.max(0, radius)) return Optional.empty();

        // Clamped to 0..8 and used as the ring count, so each level scans at most a 17 by 17
        // square.
        int up = Math.max(0, Math.min(8, vertical));
        Location endSpike = atLevel(origin, outer, 0, up);
        if (endSpike != null) return Optional.of(endSpike);
        // The same level is tried first, then up to 16 levels down, then up to 3 up, and the first
        // hit wins.
        for (int dy = 1; dy <= 16; dy++) {
            Location down = atLevel(origin, outer, -dy, up);
            if (down != null) return Optional.of(down);
        }
        for (int dy = 1; dy <= 3; dy++) {
            Location above = atLevel(origin, outer, dy, up);
            if (above != null) return Optional.of(above);
        }
        return Optional.empty();
    }

    private Location atLevel(Location origin, Location outer, int yOffset, int vertical) {
        int y = origin.getBlockY() + yOffset;
        World world = origin.getWorld();
        // Skips the lowest layer and the top two, so reads at y-1 and y+1 stay within the world.
        if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) return null;
        for (int ring = 0; ring <= vertical; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Keeps only cells on the edge of the current ring, so inner rings come first
                    // and each cell is visited once; ring 1 has 8 cells.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int x = origin.getBlockX() + dx;
                    int z = origin.getBlockZ() + dz;
                    // Unloaded chunks are skipped, never loaded.
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                    Material floor = world.getBlockAt(x, y - 1, z).getType();
                    // The floor must be solid and not a leaves block.
                    if (!floor.isSolid() || floor.name().endsWith("_LEAVES")) continue;
                    if (portal(world.getBlockAt(x, y, z).getType())
                            || portal(world.getBlockAt(x, y + 1, z).getType())) continue;
                    // The candidate keeps the outer location's facing.
                    Location candidate = new Location(world, x + 0.5D, y, z + 0.5D,
                            outer.getYaw(), outer.getPitch());
                    if (safety.safe(candidate, SAFE)) return candidate;
                }
            }
        }
        return null;
    }

    private static boolean portal(Material material) {
        return material == Material.END_GATEWAY
                || material == Material.END_PORTAL
                || material == Material.NETHER_PORTAL;
    }
}
