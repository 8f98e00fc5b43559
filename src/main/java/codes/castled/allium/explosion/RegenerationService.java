/*
 * Explosion terrain damage becomes a timed restoration. At HIGH priority the explosion handlers
 * pass the block list to capture, which snapshots the eligible blocks, their bed or door partners
 * and any unsupported or falling neighbours, clears them without physics, journals the job and
 * strips them from the explosion. start registers each job in jobs, pending (block to owning job)
 * and tickets (jobs per chunk), then either one shared repeating tick or, on Folia, a per-job task
 * on the centre's region puts blocks back at blocksPerTick once startAt passes. finish undoes that
 * registration and deletes the journal, while releaseStateWithoutDeletingJournal keeps the journal
 * for the next resume. Low-priority listeners read pending to keep players, liquids, fire, pistons
 * and entities off waiting spots, and per-thread windows opened at prime let onHangingBreak spare
 * hanging entities.
 */
package codes.castled.allium.explosion;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.mail.MailItemCodec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.tool.BukkitParticles;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.entity.minecart.ExplosiveMinecart;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.jetbrains.annotations.Nullable;

/**
 * Lets explosions destroy terrain and puts it back afterwards.
 *
 * <p>At {@code HIGH}, the blocks an explosion would break are snapshotted, cleared and taken out
 * of its block list. After the configured delay they are put back a few per tick from those
 * snapshots, tile data included. Each job is journaled so a stop does not lose it.</p>
 */
public final class RegenerationService implements Listener {

    /**
     * Sound key played at restored blocks: once per job per tick at the newest block, and once for
     * each block restored on another Folia region.
     */
    private static final String CHIME = "minecraft:block.amethyst_block.chime";

    private final PluginStart plugin;
    /**
     * explosions.yml in the data folder; enable, prepareReload and reload all parse it through
     * read.
     */
    private final Path file;
    /**
     * One entry per job, keyed by the job's UUID: written at capture, rewritten by persist,
     * deleted by finish, and read back by resume.
     */
    private final RegenJournal journal;
    /** Tags entities with the command explosive they are. */
    private final NamespacedKey explosiveKey;
    /**
     * A single codec shared by tile capture, tile apply and item decoding when a taken spot drops
     * a container's contents.
     */
    private final MailItemCodec codec = new MailItemCodec();

    /**
     * Live jobs by id. The tick and restoreNow loop over copies, so finish can remove entries
     * while they run.
     */
    private final Map<UUID, Job> jobs = new ConcurrentHashMap<>();
    /**
     * Block to owning job. A key is held by at most one job, because capture's eligibility test
     * skips keys already present; restore and finish drop an entry only while it still maps to
     * that same job.
     */
    private final Map<BlockKey, Job> pending = new ConcurrentHashMap<>();
    /**
     * Jobs per chunk. The plugin chunk ticket is added when a count goes from 0 to 1 and removed
     * when finish takes it back to nothing, so chunks stay loaded while blocks wait in them.
     */
    private final Map<ChunkKey, Integer> tickets = new ConcurrentHashMap<>();
    /**
     * Per thread, because explosions fire on every region thread. The stack holds one window per
     * primed entity until its explosion is done or the next sweep clears it.
     */
    private final ThreadLocal<Deque<Window>> windows = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Per-thread flag that lets onPrime schedule at most one sweep per thread until that sweep
     * runs and resets it.
     */
    private final ThreadLocal<Boolean> sweepQueued = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Warning kinds already logged; warnOnce logs each kind only the first time for the life of
     * this instance.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /**
     * Swapped whole on reload. Methods copy it into a local snapshot, so one capture or one tick
     * works with a single consistent set of values.
     */
    private volatile ExplosionSettings settings;
    /**
     * The shared repeating tick used off Folia; it is null whenever no jobs remain, and start
     * creates it again lazily.
     */
    private volatile @Nullable TaskHandle ticker;
    /** Once set, no new job is scheduled. */
    private volatile boolean closed;

    /**
     * Resolves paths and the entity tag key only; nothing is read or registered until enable.
     */
    public RegenerationService(final PluginStart plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("explosions.yml");
        this.journal = new RegenJournal(plugin.getDataFolder().toPath().resolve("regeneration"));
        this.explosiveKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin),
                "explosive");
    }

    /**
     * Reads the settings, then resumes whatever a previous stop interrupted. Settings first:
     * resumed jobs wait the configured delay again from now.
     */
    public void enable() throws IOException, InvalidConfigurationException {
        // On first start the bundled default is written; an existing file is never overwritten.
        if (!Files.exists(this.file)) {
            this.plugin.saveResource("explosions.yml", false);
        }
        // A file over 1 MiB or invalid YAML throws here, so enable fails before any listener is
        // registered.
        this.settings = ExplosionSettings.read(read(), this.plugin.logger()::warning);
        this.plugin.getServer().getPluginManager().registerEvents(this,
                PluginStart.bukkitPlugin(this.plugin));

        // Only loaded worlds are resumed now; worlds that load later are picked up by onWorldLoad.
        int resumed = 0;
        for (World world : this.plugin.getServer().getWorlds()) {
            resumed += resume(world);
        }
        if (resumed > 0) {
            this.plugin.logger().info("Regenerating " + resumed
                    + " explosion(s) that a stop interrupted.");
        }
    }

    public void disable() {
        // Set first: capture then returns at once, and start still registers a job but schedules
        // nothing.
        this.closed = true;
        // Everything still waiting is put back now; on Folia, jobs reaching into other regions
        // keep their journal for the next enable.
        restoreNow(job -> true);
        // Listeners go only after every job has been restored or released, so waiting spots stay
        // guarded until then.
        HandlerList.unregisterAll(this);
        // tick also returns false once closed, so the repeating task stops either way.
        if (this.ticker != null) {
            this.ticker.cancel();
            this.ticker = null;
        }
        // ThreadLocal.remove clears only the calling thread's deque and flag.
        this.windows.remove();
        this.sweepQueued.remove();
    }

    /**
     * Parses and validates now, throwing on bad input; the returned action only assigns the
     * already parsed settings, so applying it cannot fail.
     */
    public ReloadCoordinator.Prepared prepareReload()
            throws IOException, InvalidConfigurationException {
        final ExplosionSettings parsed = ExplosionSettings.read(read(),
                this.plugin.logger()::warning);
        return ReloadCoordinator.Prepared.of(() -> this.settings = parsed);
    }

    /**
     * On any of the caught failures the current settings stay in force and false is returned; on
     * success the next capture and tick use the new values.
     */
    public boolean reload() {
        try {
            this.settings = ExplosionSettings.read(read(), this.plugin.logger()::warning);
            return true;
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException ex) {
            this.plugin.logger().warning("Invalid explosions.yml; the previous "
                    + "explosion settings are kept: " + ex.getMessage());
            return false;
        }
    }

    public ExplosionSettings settings() {
        return this.settings;
    }

    /** The number of jobs, and the captured blocks not yet put back across all of them. */
    public int[] waiting() {
        // Counts from each job's index. Example: a job of 40 blocks at index 15 adds 25.
        int blocks = 0;
        for (Job job : this.jobs.values()) {
            blocks += job.blocks.size() - job.index;
        }
        return new int[]{this.jobs.size(), blocks};
    }

    private YamlConfiguration read() throws IOException, InvalidConfigurationException {
        // The size check comes before parsing, so an oversized file is never loaded; Files.size
        // also throws if the file is missing.
        if (Files.size(this.file) > 1024 * 1024) {
            throw new IOException("explosions.yml exceeds 1 MiB");
        }
        final YamlConfiguration config = new YamlConfiguration();
        config.load(this.file.toFile());
        return config;
    }

    /** Marks an entity with the command explosive it is, so listeners can tell by a tag. */
    public void tag(final Entity entity, final ExplosionSettings.Explosive explosive) {
        // The key string lives in the entity's persistent data container, so the tag travels with
        // the entity.
        entity.getPersistentDataContainer().set(this.explosiveKey, PersistentDataType.STRING,
                explosive.key());
    }

    public ExplosionSettings.@Nullable Explosive explosive(final @Nullable Entity entity) {
        // Untagged or null entities give null, and callers then fall back to the source type.
        if (entity == null) {
            return null;
        }
        final String key = entity.getPersistentDataContainer()
                .get(this.explosiveKey, PersistentDataType.STRING);
        return key == null ? null : ExplosionSettings.Explosive.of(key);
    }

    static ExplosionSettings.Source source(final @Nullable Entity entity) {
        // Checked in order: wither and wither skull share WITHER, an explosive minecart counts as
        // TNT, and anything else, null included, is OTHER.
        if (entity instanceof Creeper) {
            return ExplosionSettings.Source.CREEPER;
        }
        if (entity instanceof WitherSkull || entity instanceof Wither) {
            return ExplosionSettings.Source.WITHER;
        }
        if (entity instanceof LargeFireball) {
            return ExplosionSettings.Source.GHAST_FIREBALL;
        }
        if (entity instanceof TNTPrimed || entity instanceof ExplosiveMinecart) {
            return ExplosionSettings.Source.TNT;
        }
        if (entity instanceof EnderCrystal) {
            return ExplosionSettings.Source.END_CRYSTAL;
        }
        return ExplosionSettings.Source.OTHER;
    }

    /** Whether this entity's explosion is put back: by its explosive tag, else by its source. */
    private boolean regenerates(final @Nullable Entity source) {
        // A tag takes precedence over the entity type. Example: a tagged creeper is judged by its
        // explosive's setting, not by CREEPER.
        final ExplosionSettings.Explosive explosive = explosive(source);
        return explosive != null ? this.settings.regenerates(explosive)
                : this.settings.regenerates(source(source));
    }

    /** Cancels a wither spawn where the settings block it for that world and spawn reason. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onWitherSpawn(final CreatureSpawnEvent event) {
        // Runs at HIGHEST so it decides after lower-priority handlers; only withers are
        // considered.
        if (!(event.getEntity() instanceof Wither)) {
            return;
        }
        final World world = event.getLocation().getWorld();
        if (world != null && this.settings.blocksWitherSpawn(world.getName(),
                event.getSpawnReason())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(final EntityExplodeEvent event) {
        final ExplosionSettings.Explosive explosive = explosive(event.getEntity());
        // Checked before the world, claim and regeneration tests, so a nuke never breaks blocks in
        // any world.
        if (explosive == ExplosionSettings.Explosive.NUKE) {
            // Damage still happens; only the destruction is off.
            event.blockList().clear();
            return;
        }
        // An empty list, a result that keeps blocks, or a source that does not regenerate all
        // leave the explosion to behave as it normally would.
        if (event.blockList().isEmpty() || !breaksBlocks(event)
                || !regenerates(event.getEntity())) {
            return;
        }
        // A tagged entity marks this as a command explosive, which makes capture ignore claims.
        capture(event.getLocation(), event.blockList(), explosive != null);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(final BlockExplodeEvent event) {
        if (event.blockList().isEmpty() || !breaksBlocks(event)
                || !this.settings.regenerates(ExplosionSettings.Source.BLOCK)) {
            return;
        }
        // Block explosions have no entity; the centre is offset to the middle of the block for
        // ordering and for picking the Folia region.
        capture(event.getBlock().getLocation().add(0.5D, 0.5D, 0.5D), event.blockList(), false);
    }

    /**
     * The reflected {@code getExplosionResult} accessor per event class, or empty where the server
     * has none; looked up once per class.
     */
    private static final Map<Class<?>, Optional<Method>> RESULT_METHODS
            = new ConcurrentHashMap<>();

    /**
     * Whether the event destroys blocks: false when its explosion result is {@code KEEP} or
     * {@code TRIGGER_BLOCK}, true when the server has no such result or it cannot be read.
     */
    private static boolean breaksBlocks(final Event event) {
        // Cached by runtime class, so each event subclass is reflected once; a missing method is
        // remembered as empty and not looked up again.
        final Optional<Method> method = RESULT_METHODS.computeIfAbsent(event.getClass(), type -> {
            try {
                return Optional.of(type.getMethod("getExplosionResult"));
            } catch (final NoSuchMethodException old) {
                return Optional.empty();
            }
        });
        if (method.isEmpty()) {
            return true;
        }
        try {
            final Object result = method.get().invoke(event);
            // Compared by constant name, so no compile-time reference to the result enum is
            // needed.
            final String name = result instanceof Enum<?> constant
                    ? constant.name() : String.valueOf(result);
            return !name.equals("KEEP") && !name.equals("TRIGGER_BLOCK");
        } catch (final ReflectiveOperationException | RuntimeException absent) {
            return true;
        }
    }

    /**
     * Snapshots and clears the blocks that will be put back, takes them out of the explosion's
     * list and starts their job.
     */
    private void capture(final Location source, final List<Block> exploded,
            final boolean commandExplosive) {
        final World world = source.getWorld();
        final ExplosionSettings snapshot = this.settings;
        // The world check happens here, before any block is examined.
        if (this.closed || world == null || !snapshot.worldEnabled(world.getName())) {
            return;
        }

        // With skipClaims, claimed blocks break as usual; command explosives ignore claims.
        final ProtectionService claims = !commandExplosive && snapshot.skipClaims()
                ? this.plugin.getProtectionService() : null;
        // The same test is reused for partners and neighbours, so a block skipped here is never
        // cleared by this job.
        final Predicate<Block> eligible = block -> !block.getType().isAir()
                && !snapshot.ignored().contains(block.getType())
                // Already waiting for another job: skip it.
                && !this.pending.containsKey(key(block))
                && (claims == null || !claims.claimed(block.getLocation()));

        // Keyed, so each block is captured once.
        final Map<BlockKey, Block> blocks = new LinkedHashMap<>();
        for (Block block : exploded) {
            if (eligible.test(block)) {
                blocks.put(key(block), block);
            }
        }
        // The cap counts eligible blocks before partners are added. Example: maxBlocks 500 with
        // 600 eligible blocks means nothing is captured and the whole list breaks normally.
        if (blocks.isEmpty() || blocks.size() > snapshot.maxBlocks()) {
            // Above the cap the blast breaks blocks as usual.
            return;
        }

        // Both halves of a bed or door go together; one half coming back is a broken block.
        for (Block block : new ArrayList<>(blocks.values())) {
            final Block half = partner(block);
            if (half != null && !blocks.containsKey(key(half))
                    && eligible.test(half)) {
                blocks.put(key(half), half);
            }
        }

        // Every snapshot is taken before anything is cleared, so no snapshot sees a neighbour
        // already turned to air.
        final Map<BlockKey, CapturedBlock> captured = new LinkedHashMap<>();
        for (Map.Entry<BlockKey, Block> entry : blocks.entrySet()) {
            captured.put(entry.getKey(), snapshot(entry.getValue()));
        }

        // Cleared without physics; the restore puts them back across ticks.
        for (Block block : blocks.values()) {
            // With physics off, neighbours are not updated, so blocks left unsupported stay in
            // place for the loop below to capture rather than dropping as items.
            block.setType(Material.AIR, false);
        }

        // Blocks left unsupported, and gravity blocks above the cleared ones, are captured and
        // cleared too, up to twice the cap.
        final int limit = snapshot.maxBlocks() * 2;
        final Deque<Block> queue = new ArrayDeque<>(blocks.values());
        // Breadth-first: each neighbour that is cleared is queued in turn, so a chain such as a
        // column of sand above the crater is followed block by block.
        while (!queue.isEmpty() && captured.size() < limit) {
            final Block block = queue.poll();
            for (final BlockFace face : FACES) {
                final Block relative = block.getRelative(face);
                final BlockKey relativeKey = key(relative);
                // A neighbour is taken when it sits directly above with gravity, or when its data
                // says it is no longer supported where it stands.
                if (!captured.containsKey(relativeKey) && !relative.getType().isAir()
                        && (face == BlockFace.UP && relative.getType().hasGravity()
                                || !relative.getBlockData().isSupported(relative))
                        && eligible.test(relative)) {
                    captured.put(relativeKey, snapshot(relative));
                    relative.setType(Material.AIR, false);
                    queue.add(relative);
                    // This break only leaves the face loop; the while condition then stops the
                    // search.
                    if (captured.size() >= limit) {
                        break;
                    }
                }
            }
        }

        // RegenOrder orders the snapshots relative to the explosion's horizontal position.
        final List<CapturedBlock> ordered = RegenOrder.sort(new ArrayList<>(captured.values()),
                source.getX(), source.getZ());
        // startAt is now plus delayTicks at 50 ms each. Example: 200 ticks gives 10 000 ms.
        final Job job = new Job(UUID.randomUUID(), world, source.getX(),
                source.getY(), source.getZ(), System.currentTimeMillis(), ordered,
                System.currentTimeMillis() + snapshot.delayTicks() * 50L);

        // Journal first: a block cleared without a record could not come back after a crash.
        try {
            // Written before the explosion list is changed, so a failed write leaves the
            // explosion's list exactly as it was.
            this.journal.write(job.remaining());
        } catch (IOException | RuntimeException failed) {
            // Put the cleared blocks back; the explosion then breaks them as usual.
            for (CapturedBlock data : captured.values()) {
                if (data.live() != null) {
                    // Forced back with physics off; only blocks that hold a live state are put
                    // back this way.
                    data.live().update(true, false);
                }
            }
            warnOnce("journal", "Explosion regeneration is off for an explosion: its journal could "
                    + "not be written to " + this.journal.folder() + " (" + failed.getMessage()
                    + "). It broke blocks as usual.");
            return;
        }

        // Only blocks that are in the explosion's list are removed from it; captured neighbours
        // were never in the list and are already air.
        exploded.removeIf(block -> captured.containsKey(key(block)));
        start(job);
    }

    /**
     * A failure to capture tile data leaves tile null but still captures the block with its live
     * state. The material key and data string are what the journal can store.
     */
    private CapturedBlock snapshot(final Block block) {
        final BlockState state = block.getState();
        TileSnapshot tile = null;
        if (state instanceof TileState) {
            try {
                tile = TileSnapshot.capture(state, this.codec);
            } catch (final RuntimeException failure) {
                warnOnce("tile:" + state.getType(), "A regenerating "
                        + state.getType().name().toLowerCase(Locale.ROOT)
                        + "'s data could not be journaled, so a crash before it comes back would "
                        + "lose it: " + failure.getMessage());
            }
        }
        final BlockData data = state.getBlockData();
        return new CapturedBlock(block.getX(), block.getY(), block.getZ(),
                data.getMaterial().getKey().toString(), data.getAsString(),
                !data.getMaterial().isSolid(), state, tile);
    }

    /**
     * The six neighbours checked by the flood in capture.
     */
    private static final BlockFace[] FACES = {
            BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST
    };

    /** The other half of a bed or a two-block bisected block, or {@code null}. */
    private static @Nullable Block partner(Block block) {
        // A bed's foot looks toward its facing and its head looks away. Example: a foot facing
        // north finds its head one block north.
        final BlockData raw = block.getBlockData();
        if (raw instanceof Bed) {
            Bed bed = (Bed) raw;
            return block.getRelative(bed.getPart() == Bed.Part.HEAD
                    ? bed.getFacing().getOppositeFace() : bed.getFacing());
        }
        // Stairs and trapdoors are Bisected but occupy a single block, so they have no partner.
        if (raw instanceof Bisected && !(raw instanceof Stairs)
                && !(raw instanceof TrapDoor)) {
            final Block other = block.getRelative(
                    ((Bisected) raw).getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN);
            // Requires the same type and the opposite half. Example: the bottom half of a door
            // looks up; if it finds another door's bottom half, that is a separate door and null
            // is returned.
            if (other.getType() == block.getType() && other.getBlockData() instanceof Bisected) {
                // Only the opposite half of the same block counts.
                final Bisected data = (Bisected) other.getBlockData();
                return data.getHalf() != ((Bisected) raw).getHalf() ? other : null;
            }
        }
        return null;
    }

    /**
     * Registration happens even when closed, so restoreNow on disable can still find a resumed job
     * and finish it.
     */
    private void start(final Job job) {
        this.jobs.put(job.id, job);
        for (CapturedBlock data : job.blocks) {
            this.pending.put(new BlockKey(job.world.getUID(), data.x(), data.y(), data.z()), job);
        }
        for (ChunkKey chunk : job.chunks) {
            // The first job in a chunk adds its ticket; later ones only count.
            if (this.tickets.merge(chunk, 1, Integer::sum) == 1) {
                // Added on the chunk's region thread.
                UtilitySupport.onRegion(this.plugin, job.world, chunk.x(), chunk.z(),
                        () -> job.world.addPluginChunkTicket(chunk.x(), chunk.z(), this.plugin));
            }
        }
        if (this.closed) {
            return;
        }
        if (BukkitServerThread.isFolia()) {
            // Each job ticks itself on the region of its centre, first at startAt.
            final long delay = Math.max(50L, job.startAt - System.currentTimeMillis());
            final ServerThread owner = BukkitServerThread.region(this.plugin, job.world,
                    (int) Math.floor(job.centerX) >> 4, (int) Math.floor(job.centerZ) >> 4);
            job.task = this.plugin.getScheduler().runOn(owner, () -> tickFoliaJob(job),
                    () -> { }, delay);
            return;
        }
        // One ticker serves all jobs, started by the first job once none is running.
        if (this.ticker == null) {
            // Runs every 50 ms and repeats for as long as tick returns true.
            this.ticker = this.plugin.getScheduler()
                    .repeatOnServer(this::tick, 50L, 50L);
        }
    }

    /** Re-queues journals left by a stop. Other worlds' journals stay for their load. */
    private int resume(final World world) {
        // Every journal is read on each call; entries for other worlds, and ids already running,
        // are left alone.
        int started = 0;
        for (RegenJournal.Entry entry : this.journal.readAll(this.plugin.logger()::warning)) {
            if (!entry.world().equals(world.getUID()) || this.jobs.containsKey(entry.id())) {
                continue;
            }
            // An entry with no blocks left only needs its file deleted.
            if (entry.blocks().isEmpty()) {
                deleteJournal(entry.id());
                continue;
            }
            // The delay is counted again from now, not from the time the entry was created.
            start(new Job(entry.id(), world, entry.centerX(), entry.centerY(),
                    entry.centerZ(), entry.created(), new ArrayList<>(entry.blocks()),
                    System.currentTimeMillis() + this.settings.delayTicks() * 50L));
            started++;
        }
        return started;
    }

    /**
     * The return value tells the scheduler whether to repeat.
     */
    private boolean tick() {
        if (this.closed) {
            this.ticker = null;
            return false;
        }
        final long now = System.currentTimeMillis();
        final ExplosionSettings snapshot = this.settings;
        final double perTick = snapshot.blocksPerTick();
        // Iterates over a copy because finish removes jobs during the loop.
        for (Job job : new ArrayList<>(this.jobs.values())) {
            if (now < job.startAt) {
                continue;
            }
            // Fractional rates accumulate; the carry is capped at two ticks' worth.
            job.budget = Math.min(job.budget + perTick,
                    Math.max(1.0D, perTick) * 2.0D);
            Block last = null;
            while (job.budget >= 1.0D && job.index < job.blocks.size()) {
                job.budget -= 1.0D;
                // The index advances even when restore returns null, so a taken or broken spot
                // uses up its share of the budget.
                CapturedBlock data = job.blocks.get(job.index++);
                final Block restored = restore(job, data);
                if (restored != null) {
                    last = restored;
                    if (snapshot.effects()) {
                        particle(restored);
                    }
                }
            }
            if (last != null && snapshot.effects()) {
                // Once per tick at the newest block, not once per block.
                last.getWorld().playSound(last.getLocation().add(0.5, 0.5, 0.5), CHIME, 0.6F,
                        1.0F);
            }
            // Only a job with blocks left is rewritten; finish deletes the journal instead.
            if (job.index >= job.blocks.size()) {
                finish(job);
            } else if (job.dirty) {
                // Rewrites the journal once a block holding items has been handled.
                persist(job);
            }
        }
        // Clearing ticker lets the next start create a new one.
        if (this.jobs.isEmpty()) {
            this.ticker = null;
            return false;
        }
        return true;
    }

    /**
     * Folia: ticks a job on the region of its centre. Blocks owned by other regions are restored
     * by tasks on those regions.
     */
    private void tickFoliaJob(final Job job) {
        // A task that is still queued for a job already finished or released does nothing.
        if (this.closed || !this.jobs.containsKey(job.id)) {
            return;
        }

        final long now = System.currentTimeMillis();
        final ExplosionSettings snapshot = this.settings;
        // The centre's region is looked up again each run, for rescheduling.
        final ServerThread owner = BukkitServerThread.region(this.plugin, job.world,
                (int) Math.floor(job.centerX) >> 4, (int) Math.floor(job.centerZ) >> 4);

        if (now >= job.startAt) {
            final double perTick = snapshot.blocksPerTick();
            job.budget = Math.min(job.budget + perTick,
                    Math.max(1.0D, perTick) * 2.0D);
            Block last = null;
            while (job.budget >= 1.0D && job.index < job.blocks.size()) {
                job.budget -= 1.0D;
                final CapturedBlock data = job.blocks.get(job.index++);
                final ServerThread target = BukkitServerThread.region(this.plugin, job.world,
                        data.x() >> 4, data.z() >> 4);
                // True when the current thread owns the region of this block, so it can be changed
                // here directly.
                if (target.isServerThread()) {
                    final Block restored = restore(job, data);
                    if (restored != null) {
                        last = restored;
                        if (snapshot.effects()) {
                            particle(restored);
                        }
                    }
                } else {
                    // Counted until the task has run or been rejected; the job finishes after it.
                    job.inFlightCrossRegion.incrementAndGet();
                    final TaskHandle handle = this.plugin.getScheduler().runOn(target,
                            () -> {
                                try {
                                    final Block placed = restore(job, data);
                                    if (placed != null && snapshot.effects()) {
                                        particle(placed);
                                        placed.getWorld().playSound(placed.getLocation()
                                                        .add(0.5D, 0.5D, 0.5D), CHIME,
                                                0.6F, 1.0F);
                                    }
                                } finally {
                                    job.inFlightCrossRegion.decrementAndGet();
                                }
                            },
                            job.inFlightCrossRegion::decrementAndGet, 0L);
                    // A NONE handle is taken to mean nothing was scheduled, so the count is undone
                    // here.
                    if (handle == TaskHandle.NONE) {
                        job.inFlightCrossRegion.decrementAndGet();
                    }
                }
            }
            if (last != null && snapshot.effects()) {
                last.getWorld().playSound(last.getLocation().add(0.5D, 0.5D, 0.5D), CHIME,
                        0.6F, 1.0F);
            }
        }

        // Once every block has been handed out, the job rechecks every 50 ms until the other
        // regions' restores have all run.
        if (job.index >= job.blocks.size()) {
            if (job.inFlightCrossRegion.get() > 0) {
                // Waits for the restores still queued on other regions.
                job.task = this.plugin.getScheduler().runOn(owner, () -> tickFoliaJob(job),
                        () -> { }, 50L);
            } else {
                finish(job);
            }
        } else {
            if (job.dirty) {
                persist(job);
            }
            // Reschedules itself on the centre's region for the next tick.
            job.task = this.plugin.getScheduler().runOn(owner, () -> tickFoliaJob(job),
                    () -> { }, 50L);
        }
    }

    /**
     * Puts the matching jobs back at once, outside any tick budget. Used on disable and world
     * unload.
     */
    private void restoreNow(final Predicate<Job> take) {
        for (final Job job : new ArrayList<>(this.jobs.values())) {
            if (!take.test(job)) {
                continue;
            }
            final TaskHandle handle = job.task;
            // Cancelled first, so a queued Folia tick cannot restore the same job at the same
            // time.
            if (handle != null) {
                handle.cancel();
                job.task = null;
            }

            // On Folia, blocks owned by other regions cannot be touched from here. What remains is
            // journaled, and the next enable resumes it.
            if (BukkitServerThread.isFolia() && !ownsAllRemaining(job)) {
                if (job.index < job.blocks.size()) {
                    // Rewrites the journal from the current index, so blocks already back are not
                    // replayed.
                    persist(job);
                }
                releaseStateWithoutDeletingJournal(job);
                continue;
            }
            // Results are ignored here; a spot that is taken or fails still counts as handled.
            while (job.index < job.blocks.size()) {
                restore(job, job.blocks.get(job.index++));
            }
            finish(job);
        }
    }

    private boolean ownsAllRemaining(final Job job) {
        // Only the blocks from index onward are checked.
        for (int i = job.index; i < job.blocks.size(); i++) {
            final CapturedBlock data = job.blocks.get(i);
            if (!BukkitServerThread.region(this.plugin, job.world, data.x() >> 4,
                    data.z() >> 4).isServerThread()) {
                return false;
            }
        }
        return true;
    }

    /** Removes in-memory ownership only; the journal remains available to a later enable. */
    private void releaseStateWithoutDeletingJournal(final Job job) {
        this.jobs.remove(job.id);
        for (int i = 0; i < job.blocks.size(); i++) {
            final CapturedBlock data = job.blocks.get(i);
            // The two-argument remove only drops a key that still maps to this job.
            this.pending.remove(new BlockKey(job.world.getUID(), data.x(), data.y(), data.z()), job);
        }
        for (final ChunkKey chunk : job.chunks) {
            // Counts are lowered and a count of 1 is removed; removePluginChunkTicket is not
            // called here.
            this.tickets.computeIfPresent(chunk, (ignored, count) ->
                    count <= 1 ? null : count - 1);
        }
    }

    /**
     * @return the restored block, or {@code null} when something else now holds the place or the
     *         block could not be put back.
     */
    private @Nullable Block restore(final Job job, final CapturedBlock data) {
        // The pending entry is dropped before the spot is checked, so a taken spot stops blocking
        // placement either way.
        final Block block = job.world.getBlockAt(data.x(), data.y(), data.z());
        final BlockKey capturedKey = new BlockKey(job.world.getUID(), data.x(), data.y(), data.z());
        if (this.pending.get(capturedKey) == job) {
            this.pending.remove(capturedKey);
        }

        // A block holding items changes what the journal must keep.
        if (data.hasItems()) {
            // Set even when the spot is taken, so the next tick rewrites the journal without this
            // container.
            job.dirty = true;
        }
        // Same material: treated as already back and left alone. Different material: any items the
        // block held are dropped at the spot.
        if (!replaceable(block)) {
            if (!block.getType().getKey().toString().equals(data.material())) {
                drop(block, data);
            }
            return null;
        }

        // Living entities in the spot are lifted on top first.
        lift(block, data);

        try {
            if (data.live() != null) {
                // The captured state, forced back without physics.
                data.live().update(true, false);
                return block;
            }
            // With no live state, the block is rebuilt from its data string and tile snapshot.
            final BlockData restored = blockData(data);
            if (restored == null) {
                // A block this server does not have: only its items are dropped.
                drop(block, data);
                return null;
            }
            // Placed with physics off, like the live path.
            block.setBlockData(restored, false);
            if (data.tile() != null) {
                // The tile data goes onto a fresh state of the placed block, which is then forced
                // back.
                final BlockState state = block.getState();
                data.tile().apply(state, this.codec, notice -> warnOnce(
                        "apply:" + notice, "Regeneration: " + notice + "."));
                state.update(true, false);
            }
            return block;
        } catch (final RuntimeException failure) {
            // One block that cannot be put back leaves a hole; the rest still come back.
            warnOnce("restore:" + data.material(), "A regenerating " + data.material()
                    + " at " + data.x() + ", " + data.y() + ", " + data.z()
                    + " could not be put back: " + failure.getMessage());
            return null;
        }
    }

    /**
     * Parses the captured block data. Falls back to the material's default data, or {@code null}
     * when the material is no block on this server.
     */
    private @Nullable BlockData blockData(final CapturedBlock data) {
        try {
            return Bukkit.createBlockData(data.data());
        } catch (final IllegalArgumentException string) {
            final Material material = Material.matchMaterial(data.material());
            if (material != null && material.isBlock()) {
                return material.createBlockData();
            }
            warnOnce("unknown:" + data.material(), "Regeneration: " + data.material()
                    + " is no block on this server; it was not put back.");
            return null;
        }
    }

    /** Air, fire and flowing liquid may be overwritten; anything else keeps the spot. */
    private static boolean replaceable(final Block block) {
        final Material material = block.getType();
        // Both kinds of fire count as replaceable, so fire that crept in never blocks a restore.
        if (material.isAir() || material == Material.FIRE || material == Material.SOUL_FIRE) {
            return true;
        }
        // Level 0 is a source block, which keeps the spot; any flowing level is overwritten.
        return (material == Material.WATER || material == Material.LAVA)
                // A source block is kept.
                && block.getBlockData() instanceof Levelled
                && ((Levelled) block.getBlockData()).getLevel() != 0;
    }

    /**
     * The material comes from the live state when there is one, and otherwise from the captured
     * material key.
     */
    private static void lift(final Block block, final CapturedBlock data) {
        // Only solid blocks push living entities up.
        final Material solid = data.live() != null
                ? data.live().getType() : Material.matchMaterial(data.material());
        if (solid == null || !solid.isSolid()) {
            return;
        }
        // The box covers the whole block, so any living entity overlapping it is considered.
        final BoundingBox box = BoundingBox.of(block);
        for (Entity near : block.getWorld().getNearbyEntities(box,
                entity -> entity instanceof LivingEntity)) {
            // Entities riding a vehicle are left where they are.
            if (near.isInsideVehicle()) {
                continue;
            }
            final Location where = near.getLocation();
            // Example: for a block at y 64, an entity standing at 64.3 moves to 65.0; its x, z and
            // facing are kept.
            if (where.getY() >= block.getY() + 1.0D) {
                // Already on top of the block.
                continue;
            }
            where.setY(block.getY() + 1.0D);
            // On Folia the teleport goes through the regional helper.
            if (BukkitServerThread.isFolia()) {
                BukkitServerThread.teleportRegional(near, where,
                        PlayerTeleportEvent.TeleportCause.PLUGIN);
            } else {
                near.teleport(where);
            }
        }
    }

    private void drop(final Block block, final CapturedBlock data) {
        // Blocks without items drop nothing, and nothing is logged for them.
        if (!data.hasItems()) {
            return;
        }
        try {
            // Items are decoded from the tile snapshot by the shared codec; each drop is logged as
            // info.
            for (ItemStack item : data.tile().items(this.codec)) {
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), item);
            }
            this.plugin.logger().info("Regeneration: the spot of a " + data.material()
                    + " at " + data.x() + ", " + data.y() + ", " + data.z() + " in "
                    + block.getWorld().getName() + " was taken; what it held was dropped there.");
        } catch (final IOException | RuntimeException failure) {
            this.plugin.logger().warning("Regeneration: the items of a " + data.material()
                    + " at " + data.x() + ", " + data.y() + ", " + data.z()
                    + " could not be read: " + failure.getMessage());
        }
    }

    private void particle(final Block block) {
        // Resolved by name; a server without it shows no particle.
        final Particle heart = BukkitParticles.resolve("heart").orElse(null);
        if (heart != null) {
            block.getWorld().spawnParticle(heart, block.getLocation().add(0.5, 0.7, 0.5),
                    1, 0.2, 0.2, 0.2, 0.0);
        }
    }

    /** Rewrites the job's journal with the blocks still to come. */
    private void persist(final Job job) {
        // Cleared before writing, so a failed write is not retried until another container is
        // handled.
        job.dirty = false;
        try {
            this.journal.write(job.remaining());
        } catch (final IOException | RuntimeException failure) {
            // The previous journal stays on disk; warned once per job.
            if (!job.persistWarned) {
                job.persistWarned = true;
                this.plugin.logger().warning("Regeneration journal " + job.id
                        + " could not be updated: " + failure.getMessage());
            }
        }
    }

    private void finish(final Job job) {
        // Removing the job first makes any queued Folia tick for it return at once.
        this.jobs.remove(job.id);
        for (int i = 0; i < job.blocks.size(); i++) {
            CapturedBlock data = job.blocks.get(i);
            final BlockKey capturedKey = new BlockKey(job.world.getUID(), data.x(), data.y(), data.z());
            if (this.pending.get(capturedKey) == job) {
                this.pending.remove(capturedKey);
            }
        }
        // The last job in a chunk removes its ticket.
        for (ChunkKey chunk : job.chunks) {
            // compute returns null both when the count drops out and when none existed, so either
            // case removes the ticket.
            if (this.tickets.compute(chunk, (ignored, count) ->
                    count == null || count <= 1 ? null : count - 1) == null) {
                UtilitySupport.onRegion(this.plugin, job.world, chunk.x(), chunk.z(),
                        () -> job.world.removePluginChunkTicket(chunk.x(), chunk.z(), this.plugin));
            }
        }
        // The journal goes last, after all in-memory state is released.
        deleteJournal(job.id);
    }

    private void deleteJournal(final UUID id) {
        try {
            // Failures are logged and not rethrown, so finishing still completes.
            this.journal.delete(id);
        } catch (final IOException failure) {
            // A leftover journal would be resumed on the next enable.
            this.plugin.logger().warning("Regeneration journal " + id
                    + " could not be deleted: " + failure.getMessage());
        }
    }

    /**
     * Opens a window for the primed entity, so hanging entities broken by its explosion can be
     * judged. Windows no explosion closed are cleared by a sweep on the next tick.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPrime(final ExplosionPrimeEvent event) {
        // MONITOR priority, so a cancelled prime never opens a window.
        final Entity entity = event.getEntity();
        final ExplosionSettings snapshot = this.settings;

        // Stored as commandExplosive, which makes onHangingBreak skip its claim check.
        final boolean explosiveEntity = explosive(entity) != null;
        // Hanging entities are protected from nukes and from blasts that regenerate.
        final boolean protect = snapshot.protectHanging()
                && (explosive(entity) == ExplosionSettings.Explosive.NUKE
                || snapshot.worldEnabled(entity.getWorld().getName())
                && regenerates(entity));

        // A stack: onHangingBreak peeks at the window pushed most recently on this thread.
        this.windows.get().push(new Window(entity.getUniqueId(), protect, explosiveEntity));
        // One sweep task per thread and tick, not one per primed entity.
        if (Boolean.TRUE.equals(this.sweepQueued.get())) {
            return;
        }
        this.sweepQueued.set(Boolean.TRUE);
        // Clears every window on the thread it runs on, which ends any window whose explosion
        // never fired.
        final Runnable sweep = () -> {
            this.windows.get().clear();
            this.sweepQueued.set(Boolean.FALSE);
        };
        // On Folia the sweep is sent to the entity's region; otherwise it runs as a later task on
        // the server thread.
        if (BukkitServerThread.isFolia()) {
            final Location where = entity.getLocation();
            if (where.getWorld() != null) {
                final ServerThread owner = BukkitServerThread.region(this.plugin, where.getWorld(),
                        where.getBlockX() >> 4, where.getBlockZ() >> 4);
                this.plugin.getScheduler().runOn(owner, sweep, () -> { }, 0L);
            } else {
                sweep.run();
            }
        } else {
            this.plugin.getScheduler().runOnServer(sweep);
        }
    }

    /** Closes the exploding entity's window. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onExplodeDone(final EntityExplodeEvent event) {
        final UUID id = event.getEntity().getUniqueId();
        this.windows.get().removeIf(window -> window.entity().equals(id));
    }

    /** Whether the block is waiting to be put back. */
    private boolean waiting(final Block block) {
        // The isEmpty test skips building a key while nothing is waiting.
        return !this.pending.isEmpty() && this.pending.containsKey(key(block));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(final BlockPlaceEvent event) {
        // LOW priority, so the cancel is in place before most handlers see the event; the player
        // is told why.
        if (!waiting(event.getBlockPlaced())) {
            return;
        }
        event.setCancelled(true);
        this.plugin.getMessageManager().send(event.getPlayer(),
                Messages.EXPLOSION_REGENERATING);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucket(final PlayerBucketEmptyEvent event) {
        // Stops a bucket from emptying onto a waiting spot, with the same message.
        if (waiting(event.getBlock())) {
            event.setCancelled(true);
            this.plugin.getMessageManager().send(event.getPlayer(),
                    Messages.EXPLOSION_REGENERATING);
        }
    }

    /** Keeps liquids from flowing into a spot that is waiting to be put back. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFlow(final BlockFromToEvent event) {
        // Only the destination spot counts; flow out of a waiting spot is not affected.
        if (waiting(event.getToBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onForm(final BlockFormEvent event) {
        // Nothing may form on a waiting spot.
        if (waiting(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onIgnite(final BlockIgniteEvent event) {
        // Fire may not take a waiting spot.
        if (waiting(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityChange(final EntityChangeBlockEvent event) {
        // Falling blocks landing and changes that turn a block to air are allowed through.
        if (event.getEntity() instanceof FallingBlock || event.getTo().isAir()
                || !waiting(event.getBlock())) {
            return;
        }
        // An entity placing something on a waiting spot, such as an enderman, is stopped.
        event.setCancelled(true);
    }

    /** A piston may not push into a spot that is waiting to be put back. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonExtend(final BlockPistonExtendEvent event) {
        if (this.pending.isEmpty()) {
            return;
        }
        // The spot in front of the piston head is checked first, then where each moved block would
        // go.
        if (waiting(event.getBlock().getRelative(event.getDirection()))) {
            event.setCancelled(true);
            return;
        }
        for (final Block block : event.getBlocks()) {
            if (waiting(block.getRelative(event.getDirection()))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /** A retracting piston may not pull blocks into a spot that is waiting to be put back. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonRetract(final BlockPistonRetractEvent event) {
        if (this.pending.isEmpty()) {
            return;
        }
        // Checks where each moved block would land, one step in the event's direction.
        for (final Block block : event.getBlocks()) {
            if (waiting(block.getRelative(event.getDirection()))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(final HangingBreakEvent event) {
        final Hanging hanging = event.getEntity();
        if (event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION) {
            // The window is the newest one on this thread, or null when nothing primed here.
            final Window window = this.windows.get().peek();
            if (window == null || !window.protect()) {
                return;
            }

            // With skipClaims, hanging entities in claims break as usual, unless the explosive
            // came from a command.
            final ProtectionService claims = !window.commandExplosive() && this.settings.skipClaims()
                    ? this.plugin.getProtectionService() : null;
            // Under skipClaims a claimed hanging entity breaks as usual.
            if (claims != null && claims.claimed(hanging.getLocation())) {
                return;
            }

            event.setCancelled(true);
            return;
        }

        // Other causes, or nothing waiting, leave the break alone.
        if (event.getCause() != HangingBreakEvent.RemoveCause.PHYSICS || this.pending.isEmpty()) {
            return;
        }
        // Hanging entities attached to a waiting block stay until it is back.
        final BoundingBox box = hanging.getBoundingBox();
        final BlockFace support = hanging.getAttachedFace();
        // Scans every block the hanging box covers, shifted by the attached face. Example: a box
        // from x 10.0 to 10.06 floors to 10 and ceils to 11, so only x 10 is checked.
        for (int x = (int) Math.floor(box.getMinX());
                x < Math.ceil(box.getMaxX()); x++) {
            for (int y = (int) Math.floor(box.getMinY());
                    y < Math.ceil(box.getMaxY()); y++) {
                for (int z = (int) Math.floor(box.getMinZ());
                        z < Math.ceil(box.getMaxZ()); z++) {
                    final BlockKey attached = new BlockKey(hanging.getWorld().getUID(),
                            x + support.getModX(), y + support.getModY(),
                            z + support.getModZ());
                    if (this.pending.containsKey(attached)) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }
        }
    }

    /** Puts a world's jobs back as it unloads. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(final WorldUnloadEvent event) {
        // MONITOR, so this runs after other plugins have had their say; jobs in that world are put
        // back before it unloads.
        final UUID world = event.getWorld().getUID();
        restoreNow(job -> job.world.getUID().equals(world));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(final WorldLoadEvent event) {
        // Journals for this world that were left at enable start now, waiting the delay from this
        // moment.
        final int resumed = resume(event.getWorld());
        if (resumed > 0) {
            this.plugin.logger().info("Regenerating " + resumed
                    + " interrupted explosion(s) in " + event.getWorld().getName() + ".");
        }
    }

    private static BlockKey key(final Block block) {
        // Only the world UUID and integer coordinates are used, so no Block object is kept.
        return new BlockKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * Set.add returns false for a kind already present, which suppresses the repeat.
     */
    private void warnOnce(final String kind, final String message) {
        if (this.warned.add(kind)) {
            this.plugin.logger().warning(message);
        }
    }

    /** One explosion: its captured blocks, put back in order from {@code index}. */
    private static final class Job {
        final UUID id;
        final World world;
        final double centerX;
        final double centerY;
        final double centerZ;
        final long created;
        /** In restore order. */
        final List<CapturedBlock> blocks;
        /** Chunks this job holds a ticket for. */
        final Set<ChunkKey> chunks = new HashSet<>();
        /** When restoring may begin. */
        final long startAt;
        /** The next block to put back. */
        int index;
        /**
         * Fractional blocks carried over between ticks, capped in tick and tickFoliaJob.
         */
        double budget;
        /** Set when a block holding items was handled; persist clears it. */
        volatile boolean dirty;
        /**
         * Makes persist warn only once per job.
         */
        boolean persistWarned;

        /** Folia: the job's next scheduled tick. */
        volatile @Nullable TaskHandle task;
        /** Folia: restores still queued on other regions. */
        final AtomicInteger inFlightCrossRegion = new AtomicInteger();

        Job(final UUID id, final World world, final double centerX, final double centerY,
                final double centerZ, final long created, final List<CapturedBlock> blocks,
                final long startAt) {
            this.id = id;
            this.world = world;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.created = created;
            this.blocks = blocks;
            this.startAt = startAt;
            // The set collapses blocks that share a chunk, so each chunk is counted once per job.
            for (CapturedBlock data : blocks) {
                this.chunks.add(new ChunkKey(world.getUID(), data.x() >> 4, data.z() >> 4));
            }
        }

        /** The journal entry for the blocks not yet put back. */
        RegenJournal.Entry remaining() {
            // subList is a view over blocks from index onward, handed straight to the journal
            // write.
            return new RegenJournal.Entry(this.id, this.world.getUID(), this.world.getName(),
                    this.centerX, this.centerY, this.centerZ, this.created,
                    this.blocks.subList(this.index, this.blocks.size()));
        }
    }

    /**
     * protect decides whether blast-broken hanging entities are spared; commandExplosive skips the
     * claim check.
     */
    private record Window(UUID entity, boolean protect, boolean commandExplosive) {
    }

    /**
     * Chunk coordinates plus world UUID; the key for tickets and for each job's chunk set.
     */
    private record ChunkKey(UUID world, int x, int z) {
    }

    /** UUID plus integers: no location or Bukkit object is retained by the lookup table. */
    private record BlockKey(UUID world, int x, int y, int z) {
    }
}
