/*
 * Decides whether a 0.6-wide, 1.8-tall body can stand at a location and, when adjusting is on,
 * picks the nearest alternative that can. resolve works synchronously: it checks bounds, makes
 * sure the origin chunk is available, then tests the location and the sorted candidate grid with
 * safe. resolveRegional splits the same work by chunk: scan routes candidate indexes to the chunks
 * their footprints touch, loadAndScan loads each chunk and runs scanLoadedChunk on that chunk's
 * region thread, and the per-chunk unsafe bit sets are OR-ed so that the lowest clear index names
 * the nearest safe candidate. Both paths share safeColumn, sturdy, danger and withinWorld.
 */
package codes.castled.allium.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;

/** Destination checks shared by every teleport command. */
public final class DestinationSafety {
    /**
     * The body footprint extends this far on each side of the centre, giving a width of 0.6.
     */
    private static final double HALF_WIDTH = 0.3D;
    private static final double HEIGHT = 1.8D;
    /**
     * Limit, in blocks, both for searching down for a landing and for checking what holds up a
     * gravity block.
     */
    private static final int LANDING_SCAN = 16;

    /** Returns a copy of {@code location} when it is safe, otherwise the nearest safe alternative if adjusting is enabled. */
    public Optional<Location> resolve(Location location, TeleportSettings rules) {
        Objects.requireNonNull(rules, "rules");
        if (location == null || location.getWorld() == null || !withinWorld(location)) return Optional.empty();
        World world = location.getWorld();
        int originChunkX = location.getBlockX() >> 4;
        int originChunkZ = location.getBlockZ() >> 4;
        // One extra block is scanned because a footprint can cross into the next block; for
        // example, block x 15 with radius 0 scans x 14..16, which covers chunks 0 and 1.
        int scan = (rules.safety() && rules.adjust() ? rules.radius() : 0) + 1;
        int minX = (location.getBlockX() - scan) >> 4;
        int maxX = (location.getBlockX() + scan) >> 4;
        int minZ = (location.getBlockZ() - scan) >> 4;
        int maxZ = (location.getBlockZ() + scan) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                boolean origin = x == originChunkX && z == originChunkZ;
                // Neighbour chunks are loaded here only if they are already generated, and their
                // failure is ignored because safe later rejects any candidate touching an unloaded
                // chunk; only the origin chunk may be force-loaded, and only its failure aborts.
                if (!available(world, x, z, origin && rules.loadChunk()) && origin) return Optional.empty();
            }
        }
        // A copy is returned, so callers can change it without touching the argument.
        if (safe(location, rules)) return Optional.of(location.clone());
        if (!rules.safety() || !rules.adjust()) return Optional.empty();

        for (Location candidate : alternatives(location, rules)) {
            if (safe(candidate, rules)) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    /**
     * Builds every block-centred spot within radius horizontally and vertical blocks up and down,
     * centre included, keeping the original facing; radius 1 and vertical 1 give 27 candidates.
     * Both resolve and scan take the first safe entry in this order, so the sort decides which
     * spot wins.
     */
    private static List<Location> alternatives(Location center, TeleportSettings rules) {
        List<Location> result = new ArrayList<>();
        World world = center.getWorld();
        for (int x = -rules.radius(); x <= rules.radius(); x++) {
            for (int z = -rules.radius(); z <= rules.radius(); z++) {
                for (int y = -rules.vertical(); y <= rules.vertical(); y++) {
                    result.add(new Location(
                            world,
                            center.getBlockX() + x + 0.5D,
                            center.getBlockY() + y,
                            center.getBlockZ() + z + 0.5D,
                            center.getYaw(),
                            center.getPitch()));
                }
            }
        }
        // Distance is measured to the exact requested point; ties go to the lower y, then lower x,
        // then lower z, so the choice is deterministic.
        result.sort(Comparator.comparingDouble((Location candidate) -> candidate.distanceSquared(center))
                .thenComparingDouble(Location::getY)
                .thenComparingDouble(Location::getX)
                .thenComparingDouble(Location::getZ));
        return result;
    }

    /** Asynchronous chunk status plus a first/nearest destination selected on regional threads. */
    record RegionalResult(Optional<Location> destination, boolean ungenerated) {}

    /**
     * Chunk coordinates, taken as block coordinate >> 4, so block -1 falls in chunk -1.
     */
    private record ChunkPosition(int x, int z) {}

    /** Candidate bits are one for unsafe evaluated candidates so OR-reduction finds clear bits. */
    private record ChunkScan(BitSet unsafe, boolean available, boolean ungenerated) {}

    /**
     * Inclusive block ranges covered by the body; nextDown keeps an edge lying exactly on a block
     * boundary from counting the next block: x 10.7 spans 10.4 to 11.0, giving blocks 10..10.
     */
    private record Footprint(int minX, int maxX, int minZ, int maxZ) {
        Footprint(Location location) {
            this(
                    floor(location.getX() - HALF_WIDTH),
                    floor(Math.nextDown(location.getX() + HALF_WIDTH)),
                    floor(location.getZ() - HALF_WIDTH),
                    floor(Math.nextDown(location.getZ() + HALF_WIDTH)));
        }
    }

    /** Resolves the first safe destination and keeps world access on region threads. */
    public CompletableFuture<Optional<Location>> resolveAsync(
            PluginStart owner,
            Location base,
            TeleportSettings rules) {
        // Drops the ungenerated flag; callers that need it use resolveRegional.
        return resolveRegional(owner, base, rules).thenApply(RegionalResult::destination);
    }

    /**
     * Scans the exact point first, and scans the sorted alternative grid only when the origin
     * chunk was available, the point failed, and both safety and adjust are on.
     */
    CompletableFuture<RegionalResult> resolveRegional(
            PluginStart owner,
            Location base,
            TeleportSettings rules) {
        if (base == null || base.getWorld() == null || !withinWorld(base)) {
            return CompletableFuture.completedFuture(new RegionalResult(Optional.empty(), false));
        }
        World world = base.getWorld();
        ChunkPosition originChunk = new ChunkPosition(base.getBlockX() >> 4, base.getBlockZ() >> 4);

        return scan(owner, world, originChunk, List.of(base), rules, false).thenCompose(exact -> {
            if (exact.ungenerated()
                    || exact.destination().isPresent()
                    || !rules.safety()
                    || !rules.adjust()) return CompletableFuture.completedFuture(exact);
            return scan(owner, world, originChunk, alternatives(base, rules), rules, true);
        });
    }

    /**
     * A candidate whose footprint straddles chunks is listed in each of them, each chunk checks
     * only its own columns, and the candidate survives only if no chunk marks it unsafe.
     */
    private static CompletableFuture<RegionalResult> scan(
            PluginStart owner,
            World world,
            ChunkPosition originChunk,
            List<Location> ordered,
            TeleportSettings rules,
            boolean stopAtFirstSafe) {
        Map<ChunkPosition, BitSet> byChunk = new LinkedHashMap<>();
        // Inserted first so the LinkedHashMap keeps the origin chunk first and futures.get(0) is
        // its scan, even when no candidate touches it.
        byChunk.put(originChunk, new BitSet());
        for (int i = 0; i < ordered.size(); i++) {
            Footprint footprint = new Footprint(ordered.get(i));
            int minX = footprint.minX() >> 4;
            int maxX = footprint.maxX() >> 4;
            int minZ = footprint.minZ() >> 4;
            int maxZ = footprint.maxZ() >> 4;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    byChunk.computeIfAbsent(new ChunkPosition(x, z), ignored -> new BitSet()).set(i);
                }
            }
        }

        List<CompletableFuture<ChunkScan>> futures = byChunk.entrySet().stream()
                .map(entry -> loadAndScan(
                        owner,
                        world,
                        entry.getKey(),
                        entry.getKey().equals(originChunk) && rules.loadChunk(),
                        ordered,
                        entry.getValue(),
                        rules,
                        stopAtFirstSafe))
                .toList();

        // Nothing is decided until every chunk scan completes; an unavailable origin chunk gives
        // no destination and passes on its ungenerated flag.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
            BitSet unsafe = new BitSet();
            ChunkScan originChunkScan = futures.get(0).join();
            if (!originChunkScan.available()) {
                return new RegionalResult(Optional.empty(), originChunkScan.ungenerated());
            }
            // An unavailable chunk returns all of its candidate bits as unsafe, so every candidate
            // touching it drops out.
            for (CompletableFuture<ChunkScan> future : futures) {
                unsafe.or(future.join().unsafe());
            }
            // For example, with three candidates where one chunk marks {0} and another marks {2},
            // index 1 is chosen; if all are marked, the clear bit equals ordered.size() and the
            // result is empty.
            int selected = unsafe.nextClearBit(0);
            return new RegionalResult(
                    selected < ordered.size() ? Optional.of(ordered.get(selected).clone()) : Optional.empty(),
                    false);
        });
    }

    private static CompletableFuture<ChunkScan> loadAndScan(
            PluginStart owner,
            World world,
            ChunkPosition chunk,
            boolean force,
            List<Location> ordered,
            BitSet candidateBits,
            TeleportSettings rules,
            boolean stopAtFirstSafe) {
        // force is true only for the origin chunk when loadChunk is set; a null chunk means
        // unavailable, and it counts as ungenerated only when loading was not forced.
        return BukkitServerThread.loadRegionalChunk(world, chunk.x(), chunk.z(), force)
                .thenCompose(loaded -> {
                    if (loaded == null) {
                        return CompletableFuture.completedFuture(new ChunkScan(candidateBits, false, !force));
                    }
                    // Block reads for the chunk run on the region thread that owns it.
                    return atChunk(owner, world, chunk, () -> scanLoadedChunk(
                            world,
                            chunk,
                            ordered,
                            candidateBits,
                            rules,
                            stopAtFirstSafe));
                });
    }

    private static ChunkScan scanLoadedChunk(
            World world,
            ChunkPosition chunk,
            List<Location> ordered,
            BitSet candidateBits,
            TeleportSettings rules,
            boolean stopAtFirstSafe) {
        // The load is checked again on the region thread; an unloaded chunk is reported as
        // unavailable but not ungenerated.
        if (!world.isChunkLoaded(chunk.x(), chunk.z())) {
            return new ChunkScan(candidateBits, false, false);
        }
        BitSet unsafe = new BitSet();
        // Set bits are visited in ascending order, which is nearest-first; with stopAtFirstSafe,
        // candidates after the first one that passes are left unmarked without being checked.
        for (int i = candidateBits.nextSetBit(0); i >= 0; i = candidateBits.nextSetBit(i + 1)) {
            Location candidate = ordered.get(i);
            if (!withinWorld(candidate) || !safeInChunk(world, chunk, candidate, rules)) {
                unsafe.set(i);
            } else if (stopAtFirstSafe) {
                break;
            }
        }
        return new ChunkScan(unsafe, true, false);
    }

    /**
     * Runs the operation inline when already on the chunk's region thread, otherwise schedules it
     * with no delay; exceptions from the operation, or from finding or scheduling the thread,
     * complete the future exceptionally instead of escaping.
     */
    private static <T> CompletableFuture<T> atChunk(
            PluginStart owner,
            World world,
            ChunkPosition chunk,
            Supplier<T> operation) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Runnable task = () -> {
            try {
                result.complete(operation.get());
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        };
        try {
            ServerThread serverThread = BukkitServerThread.region(owner, world, chunk.x(), chunk.z());
            if (serverThread.isServerThread()) {
                task.run();
            } else {
                owner.getScheduler().runOn(serverThread, task, () -> {}, 0L);
            }
        } catch (RuntimeException exception) {
            result.completeExceptionally(exception);
        }
        return result;
    }

    /**
     * Only footprint columns inside this chunk are checked, because the other columns belong to
     * other chunks' scans; with safety off, every candidate passes.
     */
    private static boolean safeInChunk(
            World world,
            ChunkPosition chunk,
            Location candidate,
            TeleportSettings rules) {
        if (!rules.safety()) return true;
        Footprint footprint = new Footprint(candidate);
        for (int x = footprint.minX(); x <= footprint.maxX(); x++) {
            for (int z = footprint.minZ(); z <= footprint.maxZ(); z++) {
                if ((x >> 4) == chunk.x()
                        && (z >> 4) == chunk.z()
                        && !safeColumn(world, candidate, x, z, rules)) return false;
            }
        }
        return true;
    }

    /**
     * Unloaded chunks are loaded through getChunkAt only when they are generated or forced; a load
     * exception, or a chunk that is still unloaded afterwards, counts as unavailable.
     */
    private static boolean available(World world, int chunkX, int chunkZ, boolean forced) {
        if (world.isChunkLoaded(chunkX, chunkZ)) return true;
        if (!forced && !world.isChunkGenerated(chunkX, chunkZ)) return false;
        try {
            world.getChunkAt(chunkX, chunkZ);
        } catch (RuntimeException exception) {
            return false;
        }
        return world.isChunkLoaded(chunkX, chunkZ);
    }

    /** True when chunk loading is not forced and the target chunk is neither loaded nor generated. */
    public boolean ungenerated(Location location, TeleportSettings rules) {
        World world = location == null ? null : location.getWorld();
        // When loadChunk is set, the chunk would be generated on load, so it never counts as
        // ungenerated.
        if (world == null || rules.loadChunk()) return false;
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        return !world.isChunkLoaded(chunkX, chunkZ) && !world.isChunkGenerated(chunkX, chunkZ);
    }

    /** True if the already-loaded destination can immediately host the player. */
    public boolean safe(Location location, TeleportSettings rules) {
        if (location == null || location.getWorld() == null || !withinWorld(location)) return false;
        World world = location.getWorld();
        Footprint body = new Footprint(location);
        for (int x = body.minX(); x <= body.maxX(); x++) {
            for (int z = body.minZ(); z <= body.maxZ(); z++) {
                // Every footprint chunk must already be loaded, even with safety off, since this
                // method never loads chunks.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
            }
        }
        if (!rules.safety()) return true;
        for (int x = body.minX(); x <= body.maxX(); x++) {
            for (int z = body.minZ(); z <= body.maxZ(); z++) {
                if (!safeColumn(world, location, x, z, rules)) return false;
            }
        }
        return true;
    }

    /**
     * Checks one column: every block from the feet block to the block holding the top of the head
     * must pass, then the block below must carry the body; feet at 64.0 cover blocks 64..65 and
     * feet at 64.5 cover 64..66.
     */
    private static boolean safeColumn(
            World world,
            Location location,
            int x,
            int z,
            TeleportSettings rules) {
        int first = location.getBlockY();
        int last = floor(Math.nextDown(location.getY() + HEIGHT));
        for (int y = first; y <= last; y++) {
            Block block = world.getBlockAt(x, y, z);
            if (rules.suffocation() && !block.isPassable()) return false;
            if (rules.lava() && danger(block.getType())) return false;
        }

        int below = first - 1;
        // With feet at the world floor there is nothing to stand on, which is accepted only when
        // neither falls nor voids are checked.
        if (below < world.getMinHeight()) return !rules.falls() && !rules.voids();
        Block foot = world.getBlockAt(x, below, z);
        if (rules.lava() && danger(foot.getType())) return false;
        // A sturdy top face or water below always accepts; otherwise checking falls rejects
        // outright, and checking voids asks landingBelow for something within reach.
        if (sturdy(world, x, below, z, foot)) return true;
        if (foot.getType() == Material.WATER) return true;
        if (rules.falls()) return false;
        return !rules.voids() || landingBelow(world, x, below, z, foot, rules);
    }

    /**
     * Walks down from the foot block at most LANDING_SCAN blocks, stopping at the world floor: the
     * first sturdy block or water accepts, while a dangerous block or a solid block without a
     * sturdy top ends the search with false.
     */
    private static boolean landingBelow(
            World world,
            int x,
            int footY,
            int z,
            Block foot,
            TeleportSettings rules) {
        for (int step = 0; step < LANDING_SCAN && footY - step >= world.getMinHeight(); step++) {
            int y = footY - step;
            Block block = step == 0 ? foot : world.getBlockAt(x, y, z);
            if (rules.lava() && danger(block.getType())) return false;
            if (sturdy(world, x, y, z, block) || block.getType() == Material.WATER) return true;
            if (!block.isPassable()) return false;
        }
        return false;
    }

    /**
     * Requires a non-passable block with a full sturdy top; a gravity block also needs an unbroken
     * column of gravity blocks below it that ends on a non-gravity block within LANDING_SCAN.
     */
    private static boolean sturdy(World world, int x, int y, int z, Block block) {
        if (block.isPassable() || !block.getBlockData().isFaceSturdy(BlockFace.UP, BlockSupport.FULL)) return false;
        if (!block.getType().hasGravity()) return true;
        // Gravity blocks must rest on a non-gravity block within the scan range.
        for (int bottom = 1; bottom <= LANDING_SCAN && y - bottom >= world.getMinHeight(); bottom++) {
            Block support = world.getBlockAt(x, y - bottom, z);
            // A gap or a dangerous block under a gravity block fails it.
            if (support.isPassable() || danger(support.getType())) return false;
            if (!support.getType().hasGravity()) return true;
        }
        return false;
    }

    /**
     * The feet must be at or above the world minimum and the top of the head at or below the
     * maximum; all four footprint corners must pass both a square test against the border centre
     * plus or minus half its size and border.isInside. A border with a missing centre or a size
     * that is not finite and positive rejects everything.
     */
    private static boolean withinWorld(Location location) {
        if (!coordinateBounds(location)) return false;
        World world = location.getWorld();
        if (location.getY() < world.getMinHeight() || location.getY() + HEIGHT > world.getMaxHeight()) return false;
        WorldBorder border = world.getWorldBorder();
        Location center = border.getCenter();
        double half = border.getSize() / 2.0D;
        if (center == null || !finite(center) || !Double.isFinite(half) || half <= 0.0D) return false;
        if (location.getX() - HALF_WIDTH < center.getX() - half
                || location.getX() + HALF_WIDTH > center.getX() + half
                || location.getZ() - HALF_WIDTH < center.getZ() - half
                || location.getZ() + HALF_WIDTH > center.getZ() + half) return false;
        for (double x : new double[] {location.getX() - HALF_WIDTH, location.getX() + HALF_WIDTH}) {
            for (double z : new double[] {location.getZ() - HALF_WIDTH, location.getZ() + HALF_WIDTH}) {
                if (!border.isInside(new Location(world, x, location.getY(), z))) return false;
            }
        }
        return true;
    }

    /**
     * Rejects non-finite coordinates, yaw or pitch, and x or z beyond fixed limits, before any
     * block maths runs.
     */
    private static boolean coordinateBounds(Location location) {
        return finite(location)
                && location.getX() >= -2_147_483_632.0D
                && location.getX() <= 2_147_483_631.0D
                && location.getZ() >= -2_147_483_632.0D
                && location.getZ() <= 2_147_483_631.0D;
    }

    /**
     * Math.floor comes before the cast so negatives round down: -0.2 gives -1, where a plain cast
     * gives 0.
     */
    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    /**
     * Used for the blocks the body occupies, the floor, every landing step and gravity support.
     */
    private static boolean danger(Material material) {
        return switch (material) {
            case LAVA,
                    FIRE,
                    SOUL_FIRE,
                    MAGMA_BLOCK,
                    CACTUS,
                    CAMPFIRE,
                    SOUL_CAMPFIRE,
                    POWDER_SNOW -> true;
            default -> false;
        };
    }

    private static boolean finite(Location location) {
        return Double.isFinite(location.getX())
                && Double.isFinite(location.getY())
                && Double.isFinite(location.getZ())
                && Float.isFinite(location.getYaw())
                && Float.isFinite(location.getPitch());
    }

}
