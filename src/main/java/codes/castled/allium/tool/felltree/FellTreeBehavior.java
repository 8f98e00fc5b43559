/*
 * Decides whether a log broken with a fell-tree tool should start a felling job, then fells the
 * remaining logs in bounded batches. onBlockBreak passes a chain of gates: re-entry, cancellation,
 * held item and behaviour id, permission, sneak, busy and cooldown. It then scans from the broken
 * block, or from a nearby mangrove log when roots were hit, and fires a cancellable
 * LazyAxeFellEvent. Only then does it register the job in activeJobs and schedule stepJob, either
 * as a repeating task or as a self-rescheduling Folia chain. stepJob rechecks player, held tool
 * instance and loaded chunks on every run. finishJob, cancelJob, onChunkUnload and disable all end
 * jobs by removing them from activeJobs and cancelling their stored handle.
 */
package codes.castled.allium.tool.felltree;

import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.message.LangMessage;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.random.RandomGenerator;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Bukkit-bound felling engine for every {@link FellTreeTool}.
 *
 * <p>On {@link BlockBreakEvent}, for any player whose held item carries
 * a fell-tree behaviour id, the {@link TreeScanner} runs and — on a
 * {@link TreeScanner.Result#FELL FELL} verdict — schedules a
 * {@linkplain TaskScheduler#repeatOnServer repeating task} that fells up to
 * {@link FellTreeParameters#blocksPerTick} logs per run. The task handle
 * stored on the job is cancelled when the job ends.
 *
 * <p>Two break paths are selectable per-tool via
 * {@link FellTreeParameters#breakAsPlayer}:
 *
 * <ul>
 *   <li>{@code true} uses {@link Player#breakBlock(org.bukkit.block.Block)}.</li>
 *   <li>{@code false} uses {@link org.bukkit.block.Block#breakNaturally}
 *       and manually applies Unbreaking to durability damage.</li>
 * </ul>
 *
 * <p>Job state is kept in memory only. Jobs are aborted on disable and on
 * chunk unload.
 */
public final class FellTreeBehavior {

    /** Sends a tool message to a player. */
    @FunctionalInterface
    public interface Notifier {
        /**
         * Placeholders go as alternating token and value, as in the "{max}" and maximum-size pair
         * sent when a tree is too large.
         */
        void send(Player player, LangMessage message, String... placeholders);
    }

    /**
     * Active job snapshot. Immutable for every field except the task handle,
     * which is replaced whenever the job is (re)scheduled.
     */
    public static final class FellJob {
        private final UUID playerId;
        private final World world;
        private final String instanceUuid;
        private final FellTreeTool tool;
        /**
         * Not copied: the job owns the list built in onBlockBreak, and stepJob consumes it from
         * the front with remove(0), so it must stay mutable.
         */
        private final List<TreeScanner.Pos> remainingLogs;
        /**
         * Chunk keys packed by chunkKey; Set.copyOf makes this an immutable snapshot, unlike
         * remainingLogs.
         */
        private final Set<Long> chunks;
        @Nullable
        private final TreeFamily family;
        @Nullable
        private final String species;
        /**
         * Volatile because the handle is written when scheduling and read by cancel() from
         * whichever thread ends the job; starting at NONE means cancel() never dereferences null
         * even before scheduling.
         */
        private volatile TaskHandle handle = TaskHandle.NONE;

        public FellJob(
                UUID playerId,
                World world,
                String instanceUuid,
                FellTreeTool tool,
                List<TreeScanner.Pos> remainingLogs,
                Set<Long> chunks,
                @Nullable TreeFamily family,
                @Nullable String species) {
            this.playerId = playerId;
            this.world = world;
            this.instanceUuid = instanceUuid;
            this.tool = tool;
            this.remainingLogs = remainingLogs;
            this.chunks = Set.copyOf(chunks);
            this.family = family;
            this.species = species;
        }

        public UUID playerId() {
            return playerId;
        }

        public World world() {
            return world;
        }

        public String instanceUuid() {
            return instanceUuid;
        }

        /** The tool performing this felling. */
        public FellTreeTool tool() {
            return tool;
        }

        public List<TreeScanner.Pos> remainingLogs() {
            return remainingLogs;
        }

        public Set<Long> chunks() {
            return chunks;
        }

        @Nullable
        public TreeFamily family() {
            return family;
        }

        @Nullable
        public String species() {
            return species;
        }

        public void setHandle(TaskHandle handle) {
            this.handle = handle;
        }

        /**
         * Stops only the scheduled task; removal from activeJobs is done separately by finishJob,
         * cancelJob or disable.
         */
        public void cancel() {
            handle.cancel();
        }
    }

    /** Item id key carried by legacy Lazy Axe items. */
    static final NamespacedKey LEGACY_ITEM_ID = new NamespacedKey("allium", "custom_item_id");

    @Nullable
    private static Enchantment lookupUnbreaking() {
        // The registry lookup may fail on some server versions; treat Unbreaking as absent then.
        try {
            return Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Resolved once at class load; when null, breakDirect treats every tool as level 0 and applies
     * damage on every break.
     */
    @Nullable
    private static final Enchantment UNBREAKING = lookupUnbreaking();

    @Nullable
    private final Plugin plugin;
    private final ItemService items;
    private final ProtectionService protection;
    private final TaskScheduler scheduler;
    private final Notifier notifier;
    private final Consumer<String> diagnostics;
    private final LongSupplier clock;
    private final RandomGenerator random;
    /**
     * Players are looked up by UUID on every run, so a job holds only the id and never a stale
     * Player object.
     */
    private final Function<UUID, Player> players;
    /**
     * Receives the LazyAxeFellEvent before a job is registered; a cancelled event stops the job
     * from starting.
     */
    private final Consumer<Event> events;
    /**
     * Each tool appears under both its tool id and its behaviour id, so lookups by either key
     * reach it.
     */
    private final Map<String, FellTreeTool> tools;
    /**
     * At most one job per player; presence here is what makes onBlockBreak answer with the busy
     * message.
     */
    private final Map<UUID, FellJob> activeJobs = new ConcurrentHashMap<>();
    /**
     * Written only when a job starts for a tool whose cooldown is above zero, and never pruned
     * except by disable.
     */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();
    /**
     * Holds a player's UUID only while breakAsPlayer is inside player.breakBlock, so nested break
     * events can be told apart from real ones.
     */
    private final Set<UUID> breakingFor = ConcurrentHashMap.newKeySet();

    public FellTreeBehavior(
            ItemService items,
            ProtectionService protection,
            TaskScheduler scheduler,
            Notifier notifier,
            Consumer<String> diagnostics,
            LongSupplier clock,
            RandomGenerator random,
            Collection<FellTreeTool> toolList) {
        // Without a plugin the Folia path is never taken; players come from Bukkit and events go
        // to the plugin manager.
        this(
                null,
                items,
                protection,
                scheduler,
                notifier,
                diagnostics,
                clock,
                random,
                Bukkit::getPlayer,
                event -> Bukkit.getPluginManager().callEvent(event),
                toolList);
    }

    public FellTreeBehavior(
            @Nullable Plugin plugin,
            ItemService items,
            ProtectionService protection,
            TaskScheduler scheduler,
            Notifier notifier,
            Consumer<String> diagnostics,
            LongSupplier clock,
            RandomGenerator random,
            Collection<FellTreeTool> toolList) {
        this(
                plugin,
                items,
                protection,
                scheduler,
                notifier,
                diagnostics,
                clock,
                random,
                Bukkit::getPlayer,
                event -> Bukkit.getPluginManager().callEvent(event),
                toolList);
    }

    public FellTreeBehavior(
            ItemService items,
            ProtectionService protection,
            TaskScheduler scheduler,
            Notifier notifier,
            Consumer<String> diagnostics,
            LongSupplier clock,
            RandomGenerator random,
            Function<UUID, Player> playerLookup,
            Consumer<Event> eventSink,
            Collection<FellTreeTool> toolList) {
        // Same as the full constructor with no plugin, so scheduling always goes through
        // repeatOnServer.
        this(
                null,
                items,
                protection,
                scheduler,
                notifier,
                diagnostics,
                clock,
                random,
                playerLookup,
                eventSink,
                toolList);
    }

    public FellTreeBehavior(
            @Nullable Plugin plugin,
            ItemService items,
            ProtectionService protection,
            TaskScheduler scheduler,
            Notifier notifier,
            Consumer<String> diagnostics,
            LongSupplier clock,
            RandomGenerator random,
            Function<UUID, Player> playerLookup,
            Consumer<Event> eventSink,
            Collection<FellTreeTool> toolList) {
        this.plugin = plugin;
        this.items = Objects.requireNonNull(items, "items");
        this.protection = Objects.requireNonNull(protection, "protection");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.random = Objects.requireNonNull(random, "random");
        this.players = Objects.requireNonNull(playerLookup, "players");
        this.events = Objects.requireNonNull(eventSink, "events");
        // On duplicate keys the later tool in toolList wins; Map.copyOf then drops the insertion
        // order and rejects null ids.
        Map<String, FellTreeTool> index = new LinkedHashMap<>();
        for (FellTreeTool tool : toolList) {
            index.put(tool.id(), tool);
            index.put(tool.definition().behavior(), tool);
        }
        this.tools = Map.copyOf(index);
    }

    /** The tools this behaviour answers for (id and behaviour id each mapped). */
    public Collection<FellTreeTool> tools() {
        // Each tool is listed once per key, so a tool whose id differs from its behaviour id
        // appears twice here.
        return tools.values();
    }

    /**
     * Starts a felling job when a player breaks a log with a fell-tree tool.
     */
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Re-entry guard: an active job's per-block `player.breakBlock` fires
        // this event again.
        if (breakingFor.contains(player.getUniqueId())) {
            return;
        }
        // Ignore breaks already cancelled by other listeners.
        if (event.isCancelled()) {
            return;
        }
        Block source = event.getBlock();
        TreeScanner.Pos sourcePos = new TreeScanner.Pos(source.getX(), source.getY(), source.getZ());
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            return;
        }
        // May replace the held stack with an adopted copy, so the identification below sees the
        // imported item.
        held = checkLegacyAdoption(player, held);
        Optional<ItemRef> ref = items.identify(held);
        if (ref.isEmpty() || ref.get().behaviorId().isEmpty()) {
            return;
        }
        // Resolved through the behaviour id, which is one of the two keys each tool is indexed
        // under.
        FellTreeTool tool = tools.get(ref.get().behaviorId().get());
        if (tool == null) {
            return;
        }
        // Permission and sneak gates.
        if (!player.hasPermission(tool.usePermission())) {
            return;
        }
        if (!tool.parameters().fellsWhileSneaking(player.isSneaking())) {
            return;
        }
        // Checked after the permission and sneak gates, so only a break that would otherwise fell
        // triggers the busy message.
        if (activeJobs.containsKey(player.getUniqueId())) {
            send(player, tool, FellTreeBehaviorType.MSG_BUSY);
            return;
        }

        // Optional cooldown gate.
        long now = clock.getAsLong();
        if (tool.parameters().cooldownMillis() > 0L) {
            Long last = lastUse.get(player.getUniqueId());
            // Example: cooldown 1000, last use 5000, now 5600 gives 600 < 1000, so the break is
            // ignored without any message.
            if (last != null && now - last < tool.parameters().cooldownMillis()) {
                return;
            }
        }

        // Mangrove roots are not logs: search up to five blocks above and
        // below for a mangrove log and start the scan there.
        World world = source.getWorld();
        BukkitBlockView view = new BukkitBlockView(world);
        TreeScanner.Pos scanStart = sourcePos;
        String sourceMaterial = source.getType().name().toLowerCase(java.util.Locale.ROOT);
        if (sourceMaterial.equals("mangrove_roots") || sourceMaterial.equals("muddy_mangrove_roots")) {
            // Tries up then down at each distance, so the nearest log wins and upward wins a tie:
            // a log 2 above beats one 2 below.
            for (int dy = 1; dy <= 5; dy++) {
                if (isMangroveLog(view.material(scanStart.x(), scanStart.y() + dy, scanStart.z()))) {
                    scanStart = scanStart.offset(0, dy, 0);
                    break;
                }
                if (isMangroveLog(view.material(scanStart.x(), scanStart.y() - dy, scanStart.z()))) {
                    scanStart = scanStart.offset(0, -dy, 0);
                    break;
                }
            }
        }

        TreeScanner.Scan scan =
                TreeScanner.scan(view, scanStart, tool.parameters().families(), tool.parameters().limits());
        if (scan.result() == TreeScanner.Result.TOO_LARGE) {
            send(
                    player,
                    tool,
                    FellTreeBehaviorType.MSG_TOO_LARGE,
                    "{max}",
                    Integer.toString(tool.parameters().maxBlocks()));
            return;
        }
        // Any result other than FELL or TOO_LARGE ends here silently and leaves the block break
        // itself untouched.
        if (scan.result() != TreeScanner.Result.FELL) {
            return;
        }

        // Copied into a mutable list because stepJob removes entries from it while felling.
        List<TreeScanner.Pos> remaining = new ArrayList<>(scan.logs());
        if (!scanStart.equals(sourcePos)) {
            // The scan started from a shifted log; fell that log first.
            remaining.add(0, scanStart);
        }
        if (remaining.isEmpty()) {
            return;
        }

        // Without an instance UUID the job cannot notice the tool being
        // swapped mid-fell, so such items cannot fell.
        Optional<String> instanceId = items.instanceUuid(held);
        if (instanceId.isEmpty()) {
            return;
        }

        // Collect the chunks the job will touch so a chunk unload can abort it.
        Set<Long> chunks = new HashSet<>();
        // The source block's chunk is included even when the scan was shifted away from it; >> 4
        // floors, so x = -1 falls in chunk -1.
        chunks.add(chunkKey(source.getX() >> 4, source.getZ() >> 4));
        for (TreeScanner.Pos pos : remaining) {
            chunks.add(chunkKey(pos.x() >> 4, pos.z() >> 4));
        }

        FellJob job = new FellJob(
                player.getUniqueId(), world, instanceId.get(), tool, remaining, chunks, scan.family(), scan.species());

        // Other listeners may cancel the felling before it starts.
        LazyAxeFellEvent fellEvent = new LazyAxeFellEvent(
                player, source, tool.id(), scan.logs().size(), tool.parameters().breakAsPlayer());
        events.accept(fellEvent);
        if (fellEvent.isCancelled()) {
            return;
        }

        // The job and cooldown are recorded only after the event survives, so a vetoed felling
        // costs no cooldown.
        activeJobs.put(player.getUniqueId(), job);
        if (tool.parameters().cooldownMillis() > 0L) {
            lastUse.put(player.getUniqueId(), now);
        }

        if (BukkitServerThread.isFolia() && plugin != null) {
            scheduleFoliaStep(player, job);
        } else {
            // The repeating task keeps calling stepJob until finishJob cancels this handle;
            // stepJob's return value is ignored on this path.
            job.setHandle(scheduler.repeatOnServer(() -> stepJob(job), 50L, 50L));
        }
    }

    /**
     * On Folia, runs one felling step for the player and re-enqueues itself
     * while the job continues and the player is still online and alive.
     */
    private void scheduleFoliaStep(Player player, FellJob job) {
        // Each step is a single delayed run that schedules the next one only if the job is still
        // current. The second callback finishes the job when the scheduled run does not go ahead.
        TaskHandle handle = BukkitServerThread.runFor(
                plugin,
                scheduler,
                player,
                () -> {
                    // Identity check: a finished or replaced job must not run another step through
                    // a chain scheduled earlier.
                    if (activeJobs.get(job.playerId) != job) {
                        return;
                    }
                    // A false result means stepJob has already finished the job; the second check
                    // catches a job ended during the step.
                    if (!stepJob(job) || activeJobs.get(job.playerId) != job) {
                        return;
                    }
                    Player current = players.apply(job.playerId);
                    if (current == null || !current.isOnline() || current.isDead()) {
                        finishJob(job);
                        return;
                    }
                    // Rescheduled with the freshly looked-up Player rather than the one captured
                    // when the chain started.
                    scheduleFoliaStep(current, job);
                },
                () -> finishJob(job),
                50L);
        job.setHandle(handle);
        // NONE means nothing was scheduled, so the job is finished here to free the player's busy
        // slot.
        if (handle == TaskHandle.NONE) {
            finishJob(job);
        }
    }

    /**
     * One run's worth of felling. Returns true if the loop should keep
     * running; false if a termination condition was met.
     */
    private boolean stepJob(FellJob job) {
        // Finishes the job when the player is gone, dead or has changed world since the job
        // started.
        Player player = players.apply(job.playerId);
        if (player == null || !player.isOnline() || player.isDead() || !player.getWorld().equals(job.world)) {
            finishJob(job);
            return false;
        }
        // Stop as soon as the felling tool is no longer the item in hand.
        ItemStack currentHeld = player.getInventory().getItemInMainHand();
        Optional<String> heldUuid = items.instanceUuid(currentHeld);
        if (heldUuid.isEmpty() || !heldUuid.get().equals(job.instanceUuid)) {
            finishJob(job);
            return false;
        }
        // Every chunk the job touches must still be loaded.
        for (long key : job.chunks) {
            // Unpacks the key as chunkKey packed it: the high half is chunk X and the low half is
            // chunk Z.
            if (!job.world.isChunkLoaded((int) (key >> 32), (int) key)) {
                finishJob(job);
                return false;
            }
        }
        FellTreeTool tool = job.tool;
        int perTick = tool.parameters().blocksPerTick();
        // Only logs that are actually broken count towards the per-run budget.
        int felled = 0;
        // Skipped logs are removed but not counted, so one run can drop many entries. Example:
        // with 6 per run and 10 protected logs first, all 10 are dropped and up to 6 more are
        // broken.
        while (felled < perTick && !job.remainingLogs.isEmpty()) {
            // Rechecked before every break because the previous break may have moved or destroyed
            // the tool; breakDirect clears the hand when it breaks.
            ItemStack heldBeforeBreak = player.getInventory().getItemInMainHand();
            Optional<String> stillHeld = items.instanceUuid(heldBeforeBreak);
            if (stillHeld.isEmpty() || !stillHeld.get().equals(job.instanceUuid)) {
                finishJob(job);
                return false;
            }
            // Stop while the tool still has one use left rather than breaking it.
            if (tool.parameters().stopBeforeBreak() && player.getGameMode() != GameMode.CREATIVE) {
                ItemMeta meta = heldBeforeBreak.getItemMeta();
                if (meta instanceof Damageable damage && !meta.isUnbreakable()) {
                    int maxDurability = heldBeforeBreak.getType().getMaxDurability();
                    // Example: a maximum durability of 2031 and damage of 2030 leave 1, so the job
                    // stops with the stopped message.
                    int remaining = maxDurability - damage.getDamage();
                    if (remaining <= 1) {
                        send(player, tool, FellTreeBehaviorType.MSG_STOPPED);
                        finishJob(job);
                        return false;
                    }
                }
            }
            // Removed before any check, so a skipped log is dropped for good and never retried.
            TreeScanner.Pos next = job.remainingLogs.remove(0);
            if (!job.world.isChunkLoaded(next.x() >> 4, next.z() >> 4)) {
                finishJob(job);
                return false;
            }
            // On Folia, logs in regions not owned by the current thread are skipped.
            if (BukkitServerThread.isFolia() && plugin != null
                    && !BukkitServerThread.region(plugin, job.world, next.x() >> 4, next.z() >> 4)
                            .isServerThread()) {
                continue;
            }
            Block block = job.world.getBlockAt(next.x(), next.y(), next.z());
            String material = block.getType().name().toLowerCase(java.util.Locale.ROOT);
            // Guards against a block changed since the scan: it must still be a log of the family,
            // respecting the stripped setting, and of the same species.
            if (job.family != null) {
                // Skip blocks that are no longer a log of the scanned species.
                if (!job.family.isLog(material, tool.parameters().stripped())
                        || !TreeScanner.species(material).equals(job.species)) {
                    continue;
                }
            }
            // Each log needs its own protection check, so a tree crossing a protected boundary is
            // felled only where allowed.
            if (!protection.checkBlockBreak(player, block.getLocation(), "allium:fell_tree", null).allowed()) {
                continue;
            }
            if (tool.parameters().breakAsPlayer()) {
                breakAsPlayer(player, block);
            } else {
                breakDirect(player, block, heldBeforeBreak);
            }
            felled++;
        }
        // An empty list ends the job on the same run that broke the last log.
        if (job.remainingLogs.isEmpty()) {
            finishJob(job);
            return false;
        }
        return true;
    }

    /**
     * The real-player break path. Holds a reentrancy flag in
     * {@link #breakingFor} so our own {@code player.breakBlock} doesn't
     * start new felling work in {@link #onBlockBreak}.
     */
    private void breakAsPlayer(Player player, Block block) {
        // The flag is per player, so another player's breaks during this call are still handled
        // normally by onBlockBreak.
        UUID id = player.getUniqueId();
        breakingFor.add(id);
        try {
            player.breakBlock(block);
        } catch (RuntimeException ex) {
            // Report the failure and carry on with the next log.
            diagnostics.accept("player.breakBlock threw at " + block.getLocation() + ": " + ex);
        } finally {
            // Cleared in finally so a throwing break cannot leave the player stuck unable to start
            // new jobs.
            breakingFor.remove(id);
        }
    }

    /**
     * True while a {@link FellTreeBehavior} synthetic break is in progress
     * for the given player.
     */
    public boolean isFelling(UUID playerId) {
        return breakingFor.contains(playerId);
    }

    /**
     * Breaks the block with the held item's drops, then applies one point of durability wear
     * itself outside creative mode, honouring Unbreaking.
     */
    private void breakDirect(Player player, Block block, ItemStack held) {
        block.breakNaturally(held);
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        ItemMeta meta = held.getItemMeta();
        if (!(meta instanceof Damageable damage) || meta.isUnbreakable()) {
            return;
        }
        // Example: Unbreaking III gives nextInt(4), which is 0 one time in four, so damage lands
        // on about 25% of breaks.
        int unbreaking = UNBREAKING == null ? 0 : held.getEnchantmentLevel(UNBREAKING);
        // Unbreaking: damage applies with a chance of 1 / (level + 1).
        if (unbreaking == 0 || random.nextInt(unbreaking + 1) == 0) {
            damage.setDamage(damage.getDamage() + 1);
            held.setItemMeta(damage);
            // Clearing the main hand makes the next loop check find no instance id, so the job
            // finishes on its following break attempt.
            if (damage.getDamage() >= held.getType().getMaxDurability()) {
                player.getInventory().setItemInMainHand(null);
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
            }
        }
    }

    private void finishJob(FellJob job) {
        // Removing before cancelling frees the busy slot even if cancel throws; calling this twice
        // for the same job does no harm.
        activeJobs.remove(job.playerId);
        job.cancel();
    }

    /**
     * Force-cancel any job for the given player.
     */
    public void cancelJob(UUID playerId) {
        FellJob job = activeJobs.remove(playerId);
        if (job != null) {
            job.cancel();
        }
    }

    /**
     * Called when a chunk unloads. Any job whose chunk set contains the
     * unloading chunk is finished immediately.
     */
    public void onChunkUnload(World world, int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        // ConcurrentHashMap iteration tolerates finishJob removing entries during the loop.
        for (FellJob job : activeJobs.values()) {
            if (job.world.equals(world) && job.chunks.contains(key)) {
                finishJob(job);
            }
        }
    }

    /**
     * Called by the plugin on disable. Cancels all tasks and clears
     * every live job.
     */
    public void disable() {
        // Cancels handles directly rather than through finishJob, then clears all three maps,
        // including cooldowns and re-entry flags.
        for (FellJob job : activeJobs.values()) {
            job.cancel();
        }
        activeJobs.clear();
        lastUse.clear();
        breakingFor.clear();
    }

    /** Read-only view of the running jobs. */
    public Map<UUID, FellJob> activeJobs() {
        // A live view, not a copy: it reflects jobs started or finished after it was obtained.
        return Collections.unmodifiableMap(activeJobs);
    }

    /**
     * Adopt a legacy Lazy Axe if it is held: a single netherite axe with the
     * legacy item id and no behaviour id, imported into a tool that allows it.
     */
    private ItemStack checkLegacyAdoption(Player player, ItemStack held) {
        // Only a single netherite axe qualifies; stacked or other items pass through unchanged.
        if (held == null
                || held.getType() != Material.NETHERITE_AXE
                || held.getAmount() != 1) {
            return held;
        }
        ItemMeta meta = held.getItemMeta();
        PersistentDataContainer pdc = meta == null ? null : meta.getPersistentDataContainer();
        // An item that already has a behaviour id was adopted before, so it is never imported
        // twice.
        if (pdc == null || pdc.has(ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)) {
            return held;
        }
        String legacyId = pdc.get(LEGACY_ITEM_ID, PersistentDataType.STRING);
        if (!"tree_axe".equals(legacyId)) {
            return held;
        }
        // Preference order: the tool registered under the fell-tree behaviour id, then
        // "allium:lazy_axe", then the first tool allowing legacy import.
        FellTreeTool destination = tools.get(FellTreeBehaviorType.ID);
        if (destination == null) {
            destination = tools.get("allium:lazy_axe");
        }
        if (destination == null) {
            destination = tools.values().stream()
                    .filter(tool -> tool.parameters().importLegacy())
                    .findFirst()
                    .orElse(null);
        }
        // The first two lookups do not filter on importLegacy, so the chosen tool is checked here
        // before importing.
        if (destination == null || !destination.parameters().importLegacy()) {
            return held;
        }
        boolean imported = items.adoptLegacy(held, ProviderKey.allium("lazy_axe"), destination.definition().id(), Map.of());
        if (imported) {
            // The adopted stack is written back into the main hand, and the stack returned is the
            // one read back from the inventory.
            player.getInventory().setItemInMainHand(held);
            diagnostics.accept("Imported legacy Lazy Axe for " + player.getName() + ".");
            return player.getInventory().getItemInMainHand();
        }
        return held;
    }

    private void send(Player player, FellTreeTool tool, String messageKey, String... placeholders) {
        notifier.send(player, tool.message(messageKey), placeholders);
    }

    private static boolean isMangroveLog(@Nullable String material) {
        // A null material, as the block view may give, counts as not a log.
        return material != null
                && (material.equals("mangrove_log")
                        || material.equals("mangrove_wood")
                        || material.equals("stripped_mangrove_log")
                        || material.equals("stripped_mangrove_wood"));
    }

    /**
     * Pack a chunk's X into the high 32 bits and its Z into the low 32 bits
     * of a single {@code long}.
     */
    public static long chunkKey(int chunkX, int chunkZ) {
        // The mask stops a negative Z from sign-extending over X: (-1, 2) packs to
        // 0xFFFFFFFF00000002, and (0, -1) gives 0x00000000FFFFFFFF.
        return ((long) chunkX) << 32 | (chunkZ & 0xFFFF_FFFFL);
    }
}
