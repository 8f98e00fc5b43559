/*
 * Takes inventory snapshots on configured player events and on a repeating autosave, and stores
 * them through an IO executor. Snapshots can be applied at once with apply(), or queued in the
 * repository and applied the next time the player is online. Event handlers and IO tasks both read
 * the volatile settings, and the closed flag stops late scheduled work once disable() has run.
 * Every repository call goes through submit(), whose false result lets callers fail their futures.
 * Receipt ids in the player's persistent data stop a queued entry from being applied twice when
 * removing it from the queue fails.
 */
package codes.castled.allium.restore;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.item.SlotCodec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.SignsModule;
import codes.castled.allium.restore.SnapshotRepository.Snapshot;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Inventory snapshots and restores.
 * Snapshots are captured on the server thread, written through the restore queue, and live until their
 * retention window purges them. Restores close the target's inventory so live editors cannot overwrite
 * a completed operation, then save the changed player data. Levels, experience, held slot, and hotbar
 * are restored with inventory slots.
 */
public final class RestoreService implements Listener {

    public static final String PERMISSION = "allium.restore";
    public static final String PERMISSION_OTHERS = "allium.restore.others";
    public static final String PERMISSION_EDIT = "allium.restore.edit";

    /**
     * apply() maps INVENTORY to slots 0-35 plus the held slot, ARMOR to slots 36-40, EXPERIENCE to
     * level and progress, and ENDER_CHEST to the 27 ender chest slots. The label is used in player
     * messages and in audit logs.
     */
    public enum Part {
        INVENTORY("inventory"),
        ARMOR("armor and offhand"),
        EXPERIENCE("experience"),
        ENDER_CHEST("ender chest");

        private final String label;

        Part(String label) {
            this.label = label;
        }

        /**
         * Labels follow the set's iteration order. An EnumSet gives declaration order, so {ARMOR,
         * INVENTORY} yields "inventory, armor and offhand". An empty set yields an empty string.
         */
        public static String describe(Set<Part> parts) {
            List<String> labels = new ArrayList<>();
            for (Part part : parts) {
                labels.add(part.label);
            }
            return String.join(", ", labels);
        }
    }

    /** Decoded snapshot contents. */
    public record Contents(ItemStack[] inventory, ItemStack[] enderChest, int level, float progress,
                           int held) {
    }

    /**
     * Built from the "restore" section, with a default used for any value when the section is
     * missing.
     */
    record Settings(Set<String> triggers, long autosaveMillis, long retentionMillis, int maxPerPlayer) {
        static Settings read(@Nullable ConfigurationSection section) {
            Set<String> triggers = new LinkedHashSet<>();
            // A missing section or an empty list both select the six default triggers.
            List<String> configured = section == null ? List.of() : section.getStringList("snapshot-on");
            for (String trigger : configured.isEmpty()
                    ? List.of("death", "login", "logout", "world-change", "gamemode-change", "autosave")
                    : configured) {
                // Lowercasing lets the handlers' contains("death")-style checks match whatever
                // case the configuration uses.
                triggers.add(trigger.toLowerCase(Locale.ROOT));
            }
            // The autosave interval is at least one minute and defaults to ten.
            long autosave = Math.max(1, section == null ? 10 : section.getInt("autosave-minutes", 10));
            // Values at or below zero become 0, and purge() treats 0 as "never purge".
            long retention = Math.max(0, section == null ? 14 : section.getInt("retention-days", 14));
            // The per-player cap is clamped to 1..500 and defaults to 50; save() passes it to the
            // repository.
            int max = Math.max(1, Math.min(500, section == null ? 50 : section.getInt("max-snapshots-per-player", 50)));
            // Minutes and days become milliseconds: 5 minutes gives 300,000 and 14 days gives
            // 1,209,600,000.
            return new Settings(Set.copyOf(triggers), autosave * 60_000L, retention * 86_400_000L, max);
        }
    }

    private final PluginStart plugin;
    private final SnapshotRepository repository;
    private final Executor io;
    /**
     * Encodes item arrays for storage; decode() reads them back at fixed lengths of 41 and 27.
     */
    private final SlotCodec slots = new SlotCodec();
    /**
     * Under this key, the ids of queued restores already applied to the player are kept as one
     * comma-joined string.
     */
    private final NamespacedKey receiptKey;
    /**
     * Volatile because reload() replaces it while server-thread handlers and IO tasks read it.
     */
    private volatile Settings settings;
    /**
     * Replaced on each reload() and cancelled by disable().
     */
    private TaskHandle autosave;
    /**
     * Set once by disable(). Autosave ticks and scheduled restore callbacks check it so that work
     * arriving late does nothing.
     */
    private volatile boolean closed;

    public RestoreService(PluginStart plugin, SnapshotRepository repository, Executor io) {
        this.plugin = plugin;
        this.repository = repository;
        this.io = io;
        receiptKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "restore_receipts");
        settings = Settings.read(plugin.getConfig().getConfigurationSection("restore"));
    }

    /**
     * Listeners are registered first, then autosave starts and old snapshots are purged in the
     * background. Last, players already online get their queued restores checked, since no join
     * event will fire for them.
     */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        scheduleAutosave();
        purge();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            applyPending(player);
        }
    }

    public void disable() {
        // Setting the flag before unregistering means tasks already scheduled see it. The IO
        // executor is not shut down here.
        closed = true;
        HandlerList.unregisterAll(this);
        if (autosave != null) {
            autosave.cancel();
        }
    }

    /** Applies only this module's configuration; listener identity stays and the autosave reschedules. */
    public void reload() {
        // Retention is read here but only used by purge(), which in this class runs only from
        // enable().
        settings = Settings.read(plugin.getConfig().getConfigurationSection("restore"));
        if (autosave != null) {
            autosave.cancel();
        }
        scheduleAutosave();
    }

    public SnapshotRepository repository() {
        return repository;
    }

    private void scheduleAutosave() {
        long interval = settings.autosaveMillis();
        // The task returns false once closed and true otherwise. The trigger set is rechecked on
        // every tick, so a reload that drops "autosave" takes effect at once.
        autosave = plugin.getScheduler().repeatOnServer(() -> {
            if (closed) {
                return false;
            }
            if (settings.triggers().contains("autosave")) {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    // Each player's capture is handed to UtilitySupport.onOwner. closed is checked
                    // again inside because that run may happen after disable().
                    UtilitySupport.onOwner(plugin, player, () -> {
                        if (!closed) {
                            snapshot(player, "AUTOSAVE", "Allium");
                        }
                    });
                }
            }
            return true;
        }, interval, interval);
    }

    private void purge() {
        long retention = settings.retentionMillis();
        if (retention <= 0) {
            return;
        }
        submit(() -> {
            try {
                // The cutoff is the current time minus the retention. The repository reports how
                // many rows it deleted, and only a nonzero count is logged.
                int purged = repository.purge(System.currentTimeMillis() - retention);
                if (purged > 0) {
                    plugin.logger().info("Purged " + purged + " inventory snapshot(s) older than the retention limit.");
                }
            } catch (SQLException exception) {
                plugin.logger().warning("Could not purge old inventory snapshots: " + exception.getMessage());
            }
        });
    }

    /**
     * Capture {@code player}'s inventory and store it off the critical path. The capture happens
     * immediately (on the calling thread) so the snapshot reflects the moment of the trigger; storage is
     * what moves to the IO queue. Failing to capture must not break the event that triggered it.
     */
    public void snapshot(Player player, String trigger, String actor) {
        // The capture runs on the calling thread, and a runtime failure is logged and swallowed so
        // the triggering event continues.
        Snapshot snapshot;
        try {
            snapshot = capture(player, trigger, actor);
        } catch (RuntimeException exception) {
            plugin.logger().warning("Could not capture " + player.getName()
                    + "'s inventory snapshot: " + exception.getMessage());
            return;
        }
        save(snapshot);
    }

    /**
     * maxPerPlayer is read at submit time, not when the task runs. The future completes normally
     * after storage, exceptionally with the SQLException on a database error, or with
     * IllegalStateException when the executor rejects the task.
     */
    public CompletableFuture<Void> save(Snapshot snapshot) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        int max = settings.maxPerPlayer();
        if (!submit(() -> {
            try {
                repository.save(snapshot, max);
                future.complete(null);
            } catch (SQLException exception) {
                plugin.logger().warning("Could not save an inventory snapshot: " + exception.getMessage());
                future.completeExceptionally(exception);
            }
        })) {
            future.completeExceptionally(new IllegalStateException("the snapshot queue is full"));
        }
        return future;
    }

    public Snapshot capture(Player player, String trigger, String actor) {
        PlayerInventory inventory = player.getInventory();
        // Indexes 0-35 are the main inventory and hotbar, 36-39 the armor and 40 the offhand,
        // matching the ranges apply() writes.
        ItemStack[] contents = new ItemStack[41];
        for (int i = 0; i < 41; i++) {
            // Cloning keeps later changes to the live inventory out of the snapshot, and air is
            // stored as null.
            contents[i] = cloneOrNull(inventory.getItem(i));
        }
        Location location = player.getLocation();
        // Each snapshot gets a random id. A location without a world is recorded as "unknown". The
        // ender chest is encoded straight from getContents().
        return new Snapshot(UUID.randomUUID(), player.getUniqueId(), System.currentTimeMillis(), trigger,
                location.getWorld() == null ? "unknown" : location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(),
                player.getLevel(), player.getExp(), slots.encode(contents),
                slots.encode(player.getEnderChest().getContents()), actor, inventory.getHeldItemSlot());
    }

    /**
     * A manual snapshot built from an edited copy. The player, world, and position come from {@code base};
     * inventory, armor, offhand, experience, held slot, and ender chest contents come from {@code contents}.
     */
    public Snapshot manual(Snapshot base, Contents contents, String actor) {
        // The timestamp is taken now and the trigger is fixed to "MANUAL", so a manual snapshot
        // keeps only the identity and position of its base.
        return new Snapshot(UUID.randomUUID(), base.player(), System.currentTimeMillis(), "MANUAL", base.world(),
                base.x(), base.y(), base.z(), base.yaw(), base.pitch(), contents.level(), contents.progress(),
                slots.encode(contents.inventory()), slots.encode(contents.enderChest()), actor, contents.held());
    }

    /**
     * The fixed lengths 41 and 27 match the indexes used by capture() and apply(). Bytes that
     * cannot be decoded raise IOException.
     */
    public Contents decode(Snapshot snapshot) throws IOException {
        return new Contents(slots.decode(snapshot.inventory(), 41), slots.decode(snapshot.enderChest(), 27),
                snapshot.level(), snapshot.progress(), snapshot.held());
    }

    /**
     * MONITOR priority runs after every other handler for this event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (settings.triggers().contains("death")) {
            snapshot(event.getEntity(), "DEATH", "Allium");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (settings.triggers().contains("login")) {
            snapshot(event.getPlayer(), "LOGIN", "Allium");
        }
        // Queued restores are checked on every join, whether or not the login trigger is enabled.
        applyPending(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (settings.triggers().contains("logout")) {
            snapshot(event.getPlayer(), "LOGOUT", "Allium");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        if (settings.triggers().contains("world-change")) {
            // This event fires after the move, so the recorded world name is the destination.
            snapshot(event.getPlayer(), "WORLD CHANGE: " + event.getPlayer().getWorld().getName(), "Allium");
        }
    }

    /**
     * LOWEST priority runs before the mode changes, so getGameMode() is the old mode and
     * getNewGameMode() the new one. Events already cancelled are skipped, and the isOnline check
     * skips players not online.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onGamemodeChange(PlayerGameModeChangeEvent event) {
        if (settings.triggers().contains("gamemode-change") && event.getPlayer().isOnline()) {
            snapshot(event.getPlayer(), "GAMEMODE: "
                            + event.getPlayer().getGameMode().name().toLowerCase(Locale.ROOT)
                            + " to " + event.getNewGameMode().name().toLowerCase(Locale.ROOT),
                    "Allium");
        }
    }

    /** Another module owns the live inventory while this returns true; an apply must not proceed. */
    public boolean busy(Player player) {
        // Three owners are checked: UtilitySupport's busy state, the signs module's paid repairs,
        // and the moderation module's inspection editor. Each module counts only when it is loaded
        // and enabled.
        if (UtilitySupport.isInventoryBusy(plugin, player)) {
            return true;
        }
        if (plugin.getModuleManager().getModule("signs") instanceof SignsModule signs && signs.isEnabled()
                && signs.paidRepairs() != null && signs.paidRepairs().busy(player)) {
            return true;
        }
        return plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled() && moderation.inspection() != null
                && moderation.inspection().editing(player.getUniqueId());
    }

    /**
     * Replace the selected parts on the server thread, then flush the player's data so the restored
     * state is the one persisted. The target inventory is closed first: an open editor's pending
     * clicks must not be able to overwrite the restored items after the fact.
     *
     * @return false when another owner busies the inventory; nothing was changed
     */
    public boolean apply(Player player, Contents contents, Set<Part> parts) {
        // The busy check runs before closeInventory(), so a refused apply leaves the player
        // untouched.
        if (busy(player)) {
            return false;
        }
        player.closeInventory();
        PlayerInventory inventory = player.getInventory();
        if (parts.contains(Part.INVENTORY)) {
            // Only slots 0-35 are written here. The held slot is restored only when it lies in
            // 0..8; any other stored value keeps the current selection.
            for (int slot = 0; slot < 36; slot++) {
                inventory.setItem(slot, cloneOrNull(contents.inventory()[slot]));
            }
            if (contents.held() >= 0 && contents.held() <= 8) {
                inventory.setHeldItemSlot(contents.held());
            }
        }
        if (parts.contains(Part.ARMOR)) {
            // Slots 36-40 cover armor and offhand and are written only when ARMOR is selected.
            for (int slot = 36; slot <= 40; slot++) {
                inventory.setItem(slot, cloneOrNull(contents.inventory()[slot]));
            }
        }
        if (parts.contains(Part.EXPERIENCE)) {
            // The level is floored at 0, and progress is clamped to 0..0.9999, so a stored 1.2
            // becomes 0.9999.
            player.setLevel(Math.max(0, contents.level()));
            player.setExp(Math.max(0.0F, Math.min(0.9999F, contents.progress())));
        }
        if (parts.contains(Part.ENDER_CHEST)) {
            for (int slot = 0; slot < 27; slot++) {
                player.getEnderChest().setItem(slot, cloneOrNull(contents.enderChest()[slot]));
            }
        }
        // Sends the changed inventory to the client before the data is saved.
        player.updateInventory();
        try {
            // A save failure is only logged and apply still returns true, because the live
            // inventory has already changed.
            player.saveData();
        } catch (RuntimeException exception) {
            plugin.logger().warning("Restored " + player.getName()
                    + " but could not save them yet: " + exception.getMessage());
        }
        return true;
    }

    /** Queue a restore for a player; it is applied when they are next online. */
    public CompletableFuture<Void> queue(UUID player, Snapshot snapshot, Set<Part> parts, String queuedBy) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The pending entry stores the snapshot and one flag per selected part, under its own
        // random id.
        SnapshotRepository.Pending pending = new SnapshotRepository.Pending(UUID.randomUUID(), player, snapshot,
                parts.contains(Part.INVENTORY), parts.contains(Part.ARMOR), parts.contains(Part.EXPERIENCE),
                parts.contains(Part.ENDER_CHEST), queuedBy, System.currentTimeMillis());
        // The future completes once the repository accepts the entry, fails with the SQLException,
        // or fails with IllegalStateException when the executor is full.
        if (!submit(() -> {
            try {
                repository.queue(pending);
                future.complete(null);
            } catch (SQLException exception) {
                future.completeExceptionally(exception);
            }
        })) {
            future.completeExceptionally(new IllegalStateException("the restore queue is full"));
        }
        return future;
    }

    private void applyPending(Player player) {
        applyPending(player, 0);
    }

    /**
     * attempts counts retries after a busy inventory. The flow reads pending entries on IO,
     * applies them on the player's thread, removes finished ids on IO, and then clears their
     * receipts on the player's thread.
     */
    private void applyPending(Player player, int attempts) {
        UUID uuid = player.getUniqueId();
        submit(() -> {
            List<SnapshotRepository.Pending> pending;
            try {
                pending = repository.pending(uuid);
            } catch (SQLException exception) {
                plugin.logger().warning("Could not read " + player.getName()
                        + "'s queued restores: " + exception.getMessage());
                return;
            }
            if (pending.isEmpty()) {
                // No queued restore: any receipts left over are dropped.
                runFor(player, () -> clearReceipts(player, Set.of()), 0);
                return;
            }
            runFor(player, () -> {
                // The player may have left, or rejoined as a new Player object, between the read
                // and this run. The identity comparison catches both cases.
                if (closed || plugin.getServer().getPlayer(uuid) != player) {
                    return;
                }
                // Receipts in the persistent container keep a queued restore from applying twice; each is
                // set before apply() saves the player's data and before the id leaves the queue.
                Set<String> receipts = receipts(player);
                List<UUID> completed = new ArrayList<>();
                boolean busy = false;
                for (SnapshotRepository.Pending entry : pending) {
                    // A receipt means the entry was applied earlier but its removal from the queue
                    // failed. It is counted as completed so it leaves the queue without being
                    // applied again.
                    if (receipts.contains(entry.id().toString())) {
                        completed.add(entry.id());
                        continue;
                    }
                    // EnumSet keeps declaration order, which fixes the order of the labels in the
                    // message and the audit line.
                    Set<Part> parts = EnumSet.noneOf(Part.class);
                    if (entry.inventory()) {
                        parts.add(Part.INVENTORY);
                    }
                    if (entry.armor()) {
                        parts.add(Part.ARMOR);
                    }
                    if (entry.experience()) {
                        parts.add(Part.EXPERIENCE);
                    }
                    if (entry.enderChest()) {
                        parts.add(Part.ENDER_CHEST);
                    }
                    Contents contents;
                    try {
                        contents = decode(entry.snapshot());
                    } catch (IOException exception) {
                        plugin.logger().warning("Queued restore " + entry.id() + " for " + player.getName()
                                + " cannot be read here and stays queued: " + exception.getMessage());
                        // An undecodable entry is neither applied nor completed, so it is read
                        // again on the next join.
                        continue;
                    }
                    // A busy inventory leaves this entry queued and marks the pass for a retry;
                    // later entries are still examined.
                    if (busy(player)) {
                        busy = true;
                        continue;
                    }
                    receipts.add(entry.id().toString());
                    setReceipts(player, receipts);
                    apply(player, contents, parts);
                    completed.add(entry.id());
                    plugin.getMessageManager().send(player, Messages.RESTORE_PENDING_APPLIED,
                            "{parts}", Part.describe(parts));
                    plugin.logger().info("[RestoreAudit] applied queued restore " + entry.id()
                            + " (" + Part.describe(parts) + ") to " + player.getName()
                            + ", queued by " + entry.queuedBy());
                }
                if (busy) {
                    // Up to 20 retries are scheduled, each with a delay of 1000, and each retry
                    // rereads the queue. Entries applied in this pass but not yet removed are
                    // caught by their receipts. After the last retry, entries wait for the next
                    // join.
                    if (attempts < 20) {
                        runFor(player, () -> {
                            if (!closed && plugin.getServer().getPlayer(uuid) == player) {
                                applyPending(player, attempts + 1);
                            }
                        }, 1000);
                    } else {
                        plugin.logger().warning("Queued restores for " + player.getName()
                                + " wait for their next join: inventory busy.");
                    }
                }
                if (completed.isEmpty()) {
                    return;
                }
                // Ids are removed in order on IO. The first SQLException stops the loop and skips
                // receipt clearing, so the remaining ids and every receipt stay for the next join.
                submit(() -> {
                    for (UUID id : completed) {
                        try {
                            repository.finish(id);
                        } catch (SQLException exception) {
                            plugin.logger().warning("Queued restore " + id
                                    + " is applied; removing it from the queue failed and is retried on the"
                                    + " next join: " + exception.getMessage());
                            return;
                        }
                    }
                    // The queue no longer holds any of these ids, so their receipts can go.
                    runFor(player, () -> clearReceipts(player,
                            Set.copyOf(completed.stream().map(UUID::toString).toList())), 0);
                });
            }, 0);
        });
    }

    private void runFor(Player player, Runnable action, long delay) {
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, action, () -> { }, delay);
    }

    private Set<String> receipts(Player player) {
        // The whole receipt list is one comma-joined string. A LinkedHashSet keeps its order and
        // drops duplicates; a missing or empty value gives an empty set.
        String raw = player.getPersistentDataContainer().get(receiptKey, PersistentDataType.STRING);
        Set<String> ids = new LinkedHashSet<>();
        if (raw != null && !raw.isEmpty()) {
            for (String id : raw.split(",")) {
                ids.add(id);
            }
        }
        return ids;
    }

    private void setReceipts(Player player, Set<String> ids) {
        // An empty set removes the key instead of storing an empty string.
        if (ids.isEmpty()) {
            player.getPersistentDataContainer().remove(receiptKey);
        } else {
            player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING,
                    String.join(",", ids));
        }
    }

    private void clearReceipts(Player player, Set<String> completedIds) {
        // Only ids that left the queue are forgotten; an empty set clears every receipt.
        if (closed || !player.isOnline()) {
            return;
        }
        Set<String> current = receipts(player);
        // With no receipts stored there is nothing to remove, and the container is left as it is.
        if (current.isEmpty()) {
            return;
        }
        if (completedIds.isEmpty()) {
            current.clear();
        } else {
            current.removeAll(completedIds);
        }
        setReceipts(player, current);
    }

    public static String formatTime(long millis) {
        // A new formatter is made per call because SimpleDateFormat instances are not thread-safe.
        // It formats in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** Run {@code task} on the restore queue, or fail {@code future} when it is full. */
    public void execute(Runnable task, CompletableFuture<?> future) {
        // Lets callers run their own repository work on the same executor, in order with snapshot
        // writes.
        if (!submit(task)) {
            future.completeExceptionally(new IllegalStateException("the restore queue is full"));
        }
    }

    /**
     * Only RejectedExecutionException is caught, and it is turned into false so callers can fail
     * their futures. The warning text speaks of a snapshot task whatever the task was.
     */
    private boolean submit(Runnable task) {
        try {
            io.execute(task);
            return true;
        } catch (RejectedExecutionException exception) {
            plugin.logger().warning("Restore storage queue is full; a snapshot task was skipped.");
            return false;
        }
    }

    @Nullable
    private static ItemStack cloneOrNull(@Nullable ItemStack item) {
        // Air counts as empty. Cloning keeps stored and applied items independent of the stack
        // they came from.
        return item == null || item.getType().isAir() ? null : item.clone();
    }

    static long days(int value) {
        return TimeUnit.DAYS.toMillis(value);
    }
}
