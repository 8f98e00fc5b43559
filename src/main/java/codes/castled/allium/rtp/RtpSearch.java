/*
 * Picks a random landing spot for a random teleport. find starts a chain of attempts: candidate
 * draws a column, inLoadedColumn loads its chunk without blocking and hops to the thread that owns
 * it, and evaluate checks the column there. Attempts run strictly one after another, because each
 * one starts only from the previous attempt's completion callback. The shared result completes
 * with the first accepted location, or with null when the budget runs out or stillWanted turns
 * false. Only an exception from candidate completes it exceptionally; load and evaluate failures
 * just use up an attempt.
 */
package codes.castled.allium.rtp;

import codes.castled.allium.PluginStart;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.teleport.DestinationSafety;
import codes.castled.allium.teleport.TeleportSettings;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.HeightMap;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

final class RtpSearch {

    /**
     * Pulls the usable border half-width inward, e.g. a border of size 100 centred at 0 gives half
     * 42, so a column centre must satisfy |x| <= 42.
     */
    static final double BORDER_MARGIN = 8.0;
    /**
     * Default nether Y window used when the area sets no minY or maxY.
     */
    static final int NETHER_MIN_Y = 32;
    static final int NETHER_MAX_Y = 120;

    private final PluginStart plugin;
    private final TaskScheduler scheduler;
    private final DestinationSafety safety;
    /**
     * Looked up on each claim check; a null service counts as no claim.
     */
    private final Supplier<ProtectionService> protection;

    RtpSearch(PluginStart plugin, DestinationSafety safety, Supplier<ProtectionService> protection) {
        this.plugin = plugin;
        this.scheduler = plugin.getScheduler();
        this.safety = safety;
        this.protection = protection;
    }

    /**
     * budget is the maximum number of attempts, so 0 yields null at once; a null allow set means
     * the deny-list applies instead.
     */
    CompletableFuture<Location> find(World world, RtpSettings.Area area, RtpSettings settings, @Nullable Player player,
                                     TeleportSettings destination, int budget, @Nullable java.util.Set<String> allow,
                                     BooleanSupplier stillWanted) {
        CompletableFuture<Location> result = new CompletableFuture<>();
        attempt(world, area, settings, player, destination, 0, budget, allow, stillWanted, result);
        return result;
    }

    private void attempt(World world, RtpSettings.Area area, RtpSettings settings, @Nullable Player player,
                         TeleportSettings destination, int index, int budget, @Nullable java.util.Set<String> allow,
                         BooleanSupplier stillWanted, CompletableFuture<Location> result) {
        // complete is a no-op if the result is already done, so this is also the stop condition
        // once something else completed it.
        if (index >= budget || result.isDone() || !stillWanted.getAsBoolean()) {
            result.complete(null);
            return;
        }
        int[] candidate;
        try {
            candidate = candidate(world, area, settings, allow);
        } catch (RuntimeException e) {
            result.completeExceptionally(e);
            return;
        }
        // A scan that found no fitting column still uses one attempt index.
        if (candidate == null) {
            attempt(world, area, settings, player, destination, index + 1, budget, allow, stillWanted, result);
            return;
        }

        int x = candidate[0];
        int z = candidate[1];
        // The next attempt is started from whenComplete, so futures that are already complete make
        // the chain recurse synchronously, up to budget frames deep.
        inLoadedColumn(world, x, z, stillWanted, () -> evaluate(world, x, z, area, settings, player, destination, allow))
                .whenComplete((location, throwable) -> {
                    if (throwable == null && location != null) {
                        result.complete(location);
                    } else {
                        attempt(world, area, settings, player, destination, index + 1, budget, allow, stillWanted, result);
                    }
                });
    }

    CompletableFuture<Location> inLoadedColumn(World world, int x, int z, BooleanSupplier stillWanted, Supplier<Location> check) {
        // Arithmetic shift floors toward negative infinity, so block x = -1 lies in chunk -1, not
        // 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        CompletableFuture<Location> result = new CompletableFuture<>();
        // On Folia the chunk is loaded regionally and checked on its region thread; otherwise
        // AsyncChunks loads it and the check runs on the main server thread.
        boolean folia = BukkitServerThread.isFolia();
        try {
            (folia ? BukkitServerThread.loadRegionalChunk(world, chunkX, chunkZ, true)
                    : AsyncChunks.load(world, chunkX, chunkZ, scheduler)).whenComplete((chunk, throwable) -> {
                        // Re-tests isChunkLoaded because the chunk may unload between load and
                        // this run; an exception from check becomes null so the search moves on.
                        Runnable finish = () -> {
                            try {
                                result.complete(throwable == null && chunk != null && stillWanted.getAsBoolean()
                                        && world.isChunkLoaded(chunkX, chunkZ) ? check.get() : null);
                            } catch (RuntimeException e) {
                                result.complete(null);
                            }
                        };
                        try {
                            if (!folia) {
                                onServer(finish);
                            } else if (throwable != null || chunk == null || !stillWanted.getAsBoolean()) {
                                result.complete(null);
                            } else {
                                ServerThread thread = BukkitServerThread.region(plugin, world, chunkX, chunkZ);
                                if (thread.isServerThread()) {
                                    finish.run();
                                } else if (scheduler.runOn(thread, finish, () -> result.complete(null), 0L) == TaskHandle.NONE) {
                                    result.complete(null);
                                }
                            }
                        } catch (RuntimeException e) {
                            result.complete(null);
                        }
                    });
        } catch (RuntimeException e) {
            result.complete(null);
        }
        return result;
    }

    /** @return {@code [x, z]} or null when the budgeted scan found no fit. */
    @Nullable
    int[] candidate(World world, RtpSettings.Area area, RtpSettings settings, @Nullable java.util.Set<String> allow) {
        WorldBorder border = world.getWorldBorder();
        Location centre = border.getCenter();
        // Area centre overrides fall back to the border centre, and maxRange falls back to the
        // settings default.
        double cx = area.centerX() != null ? area.centerX() : centre.getX();
        double cz = area.centerZ() != null ? area.centerZ() : centre.getZ();
        double range = area.maxRange() != null ? area.maxRange() : settings.defaultMaxRange();
        // Biome pre-filtering needs BiomeProbe plus either an allow set or a non-empty deny-list;
        // only then are up to biomeScan samples drawn, otherwise exactly one.
        boolean filtering = BiomeProbe.available()
                && (allow != null || !settings.excludedBiomes().isEmpty());
        // Probe height: the overworld uses its sea level, other environments a fixed 64.
        int seaY = world.getEnvironment() == World.Environment.NORMAL ? world.getSeaLevel() : 64;
        int sampleCount = filtering ? settings.biomeScan() : 1;

        for (int i = 0; i < sampleCount; i++) {
            double[] offset = RtpGeometry.offset(area.shape(), area.minRange(), range, ThreadLocalRandom.current());
            // floor keeps negative offsets in the right block, e.g. -0.3 maps to -1, not 0.
            int x = (int) Math.floor(cx + offset[0]);
            int z = (int) Math.floor(cz + offset[1]);
            // Tests the block centre, matching the +0.5 used for landing locations.
            if (!insideBorder(border, x + 0.5, z + 0.5)) {
                continue;
            }
            if (filtering) {
                String key = BiomeProbe.computed(world, x, seaY, z);
                // Unknown biome -> accept: the later step still reads the biome of the real landing spot.
                if (key != null && !acceptedBiome(key, settings, allow)) {
                    continue;
                }
            }
            return new int[]{x, z};
        }
        return null;
    }

    /** Allow-list wins when present; otherwise everything not on the deny-list passes. */
    static boolean acceptedBiome(String biomeKey, RtpSettings settings, @Nullable java.util.Set<String> allow) {
        // An allow set wins even if the biome is also denied, e.g. allow {a} with excluded {a}
        // accepts a.
        return allow != null ? allow.contains(biomeKey) : !settings.excludedBiomes().contains(biomeKey);
    }

    private void onServer(Runnable task) {
        // Runs inline when already on the server thread; otherwise the task is queued there.
        if (scheduler.isServerThread()) {
            task.run();
        } else {
            scheduler.runOnServer(task);
        }
    }

    private static boolean insideBorder(WorldBorder border, double x, double z) {
        Location centre = border.getCenter();
        // A border of size 16 or less gives half <= 0, so no point counts as inside.
        double half = border.getSize() / 2.0 - BORDER_MARGIN;
        return half > 0 && Math.abs(x - centre.getX()) <= half && Math.abs(z - centre.getZ()) <= half;
    }

    @Nullable
    Location evaluate(World world, int x, int z, RtpSettings.Area area, RtpSettings settings,
                      @Nullable Player player, TeleportSettings destination, @Nullable java.util.Set<String> allow) {
        // Guards direct callers too, since reading blocks here must not load the chunk.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return null;
        }
        boolean nether = world.getEnvironment() == World.Environment.NETHER;
        // Non-nether defaults span minHeight+1 to maxHeight-2; yaw is random in [-180, 180).
        int minY = area.minY() != null ? area.minY() : (nether ? NETHER_MIN_Y : world.getMinHeight() + 1);
        int maxY = area.maxY() != null ? area.maxY() : (nether ? NETHER_MAX_Y : world.getMaxHeight() - 2);
        float yaw = ThreadLocalRandom.current().nextFloat() * 360f - 180f;

        Location landing;
        // The heightmap surface would sit above a capped maxY or on the nether roof, so those
        // cases scan upward instead; e.g. overworld maxY 60 scans up from minY.
        if (nether || (area.maxY() != null && area.maxY() < world.getMaxHeight() - 2)) {
            landing = scanUp(world, x, z, minY, maxY, destination, yaw);
        } else {
            landing = surface(world, x, z, yaw);
        }
        if (landing == null || landing.getBlockY() < minY || landing.getBlockY() > maxY) {
            return null;
        }

        // The block under the feet is matched by material name against avoidBlocks.
        Block ground = world.getBlockAt(x, landing.getBlockY() - 1, z);
        if (RtpGeometry.matches(settings.avoidBlocks(), ground.getType().name())) {
            return null;
        }
        // Rechecks the biome at the real landing height, since candidate probed at seaY and may
        // have accepted an unknown biome.
        String biome = RtpSettings.biomeKey(((Keyed) world.getBiome(x, landing.getBlockY(), z)).getKey().getKey());
        if (!acceptedBiome(biome, settings, allow)) {
            return null;
        }
        if (!safety.safe(landing, destination)) {
            return null;
        }
        // Claim checks need a player, so a null player skips them.
        if (player != null && !claimFree(player, landing, settings)) {
            return null;
        }
        return landing;
    }

    @Nullable
    private static Location surface(World world, int x, int z, float yaw) {
        // Leaves are ignored by this heightmap, so canopies are not treated as ground; y + 1 puts
        // the feet on top of that block, and a result below min height rejects the column.
        int y = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        return y < world.getMinHeight() ? null : new Location(world, x + 0.5, y + 1, z + 0.5, yaw, 0f);
    }

    @Nullable
    private Location scanUp(World world, int x, int z, int minY, int maxY, TeleportSettings destination, float yaw) {
        // Starts at least one above the world minimum so the floor at y - 1 stays in the world;
        // the lowest safe spot on a non-passable floor wins.
        for (int y = Math.max(minY, world.getMinHeight() + 1); y <= maxY; y++) {
            Location feet = new Location(world, x + 0.5, y, z + 0.5, yaw, 0f);
            Block floor = world.getBlockAt(x, y - 1, z);
            if (!floor.isPassable() && safety.safe(feet, destination)) {
                return feet;
            }
        }
        return null;
    }

    boolean claimFree(Player player, Location landing, RtpSettings settings) {
        // Claims are only checked when avoidClaims is set; otherwise the landing needs block-break
        // permission there.
        if (!settings.avoidClaims()) {
            return true;
        }
        ProtectionService service = protection.get();
        return service == null || service.checkBlockBreak(player, landing, "rtp", null).allowed();
    }
}
