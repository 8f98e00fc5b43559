/*
 * Finds the block the player is looking at, within 128 blocks, and turns the hit into a location
 * to stand at. Off Folia it traces the ray in one call. On Folia it splits the ray at chunk
 * borders and traces each piece on the region thread that owns that chunk, chaining to the next
 * chunk until something is hit. An unloaded chunk, a refused task or reaching the range completes
 * the future with null.
 */
package codes.castled.allium.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.concurrent.CompletableFuture;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class TeleportSight {

    /**
     * The maximum trace distance in blocks, measured from the eye along the view direction.
     */
    private static final double RANGE = 128D;
    /**
     * Starting each segment this far past the border puts its origin inside the next chunk rather
     * than exactly on the border, which would round to the chunk just left.
     */
    private static final double EDGE_EPSILON = 5.0E-5D;

    private TeleportSight() {}

    /** Finds where the player is looking within range; on Folia, traces chunk by chunk on each owning region. */
    public static CompletableFuture<Location> destination(PluginStart plugin, Player player) {
        if (!BukkitServerThread.isFolia()) {
            // Only yaw and pitch are taken from this location, so the feet location serves as well
            // as the eye here.
            Location eye = player.getLocation();
            return CompletableFuture.completedFuture(
                    landing(player.rayTraceBlocks(RANGE, FluidCollisionMode.NEVER), eye));
        }
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection();
        return new Trace(plugin, eye, direction).scan(0D);
    }

    /** Traces the ray one chunk at a time, running each segment on that chunk's region thread. */
    private record Trace(PluginStart plugin, Location eye, Vector direction) {

        /**
         * `start` is a distance along the ray from the eye. Each call traces from `start` to the
         * nearer chunk border on X or Z and then recurses from that border.
         */
        CompletableFuture<Location> scan(double start) {
            if (start >= RANGE) return CompletableFuture.completedFuture(null);
            World world = eye.getWorld();
            double begin = start + EDGE_EPSILON;
            Location origin = eye.clone().add(direction.clone().multiply(begin));
            int chunkX = origin.getBlockX() >> 4;
            int chunkZ = origin.getBlockZ() >> 4;
            // The trace never loads chunks, so an unloaded chunk ends the search with no
            // destination.
            if (!world.isChunkLoaded(chunkX, chunkZ))
                return CompletableFuture.completedFuture(null);
            // Distances are measured from the eye, matching `start`, which keeps the recursion's
            // `exit` values on one scale.
            double exit = Math.min(RANGE, Math.min(
                    exitDistance(eye.getX(), direction.getX(), chunkX),
                    exitDistance(eye.getZ(), direction.getZ(), chunkZ)));
            if (exit <= begin) return CompletableFuture.completedFuture(null);
            CompletableFuture<Location> result = new CompletableFuture<>();
            Runnable step = () -> {
                try {
                    // The load check is repeated on the owning thread because the chunk may unload
                    // between scheduling and running.
                    if (!world.isChunkLoaded(chunkX, chunkZ)) {
                        result.complete(null);
                        return;
                    }
                    // The segment stops just short of the border so that no block in the next
                    // chunk is read from this region's thread.
                    double length = exit - EDGE_EPSILON - begin;
                    Location target = length <= 0D ? null
                            : landing(world.rayTraceBlocks(origin, direction, length,
                            FluidCollisionMode.NEVER), eye);
                    if (target != null) result.complete(target);
                    else scan(exit).whenComplete((late, error) -> {
                        if (error != null) result.completeExceptionally(error);
                        else result.complete(late);
                    });
                } catch (RuntimeException error) {
                    result.completeExceptionally(error);
                }
            };
            ServerThread region = BukkitServerThread.region(plugin, world, chunkX, chunkZ);
            // When already on the owning thread the step runs inline. Otherwise a task that is
            // refused (TaskHandle.NONE) or retired completes with null.
            if (region.isServerThread()) step.run();
            else if (plugin.getScheduler().runOn(region, step,
                    () -> result.complete(null), 0L) == TaskHandle.NONE) result.complete(null);
            return result;
        }
    }

    /**
     * Returns the ray distance at which this axis leaves the chunk. Example: origin 10, component
     * 0.5, chunk 0 gives (16 - 10) / 0.5 = 12. With component -0.5 it gives (0 - 10) / -0.5 = 20.
     * A zero component never crosses, so it returns infinity.
     */
    private static double exitDistance(double origin, double component, int chunk) {
        if (Math.abs(component) < 1.0E-12D) return Double.POSITIVE_INFINITY;
        return ((chunk + (component > 0D ? 1 : 0)) * 16D - origin) / component;
    }

    /**
     * The result is the cell next to the hit face, centred on X and Z, and it keeps the player's
     * facing. Example: block (10, 64, -3) hit on UP gives (10.5, 65, -2.5). A missing face counts
     * as UP.
     */
    private static Location landing(RayTraceResult hit, Location eye) {
        if (hit == null || hit.getHitBlock() == null) return null;
        Block block = hit.getHitBlock();
        BlockFace face = hit.getHitBlockFace() == null ? BlockFace.UP : hit.getHitBlockFace();
        return new Location(block.getWorld(),
                block.getX() + face.getModX() + 0.5D,
                block.getY() + face.getModY(),
                block.getZ() + face.getModZ() + 0.5D,
                eye.getYaw(), eye.getPitch());
    }
}
