/*
 * Loads kit definitions and registers a permission node for each kit, then serves listing,
 * preview, creation, deletion, usage reset and claiming. A claim is checked on the caller's
 * thread, waits for any skull profiles, and locks the target's inventory. It then records the
 * claim through the repository on the io executor. Delivery happens on the player's thread, a
 * receipt is saved into the player's data, and the claim is finished on io. Each join gets a new
 * epoch, so results from an older session are dropped. On join, saved receipts are matched against
 * this server's open claims. Paid kits also go through an economy reservation.
 */
package codes.castled.allium.kit;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.item.delivery.ItemDeliveryService;
import codes.castled.allium.item.library.ItemBuildException;
import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.library.SkullProfiles;
import codes.castled.allium.item.spec.ItemSpecException;
import codes.castled.allium.item.spec.ItemSpecParser;
import codes.castled.allium.mail.MailInventoryLock;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Kit definitions, previews, usage resets and durable kit claiming.
 */
public final class KitService implements Listener {
    /**
     * Keys passed to FaultInjection.trip at fixed points of a claim. The slow key sleeps
     * SLOW_MILLIS on the io thread after the claim is recorded. The two halt keys stop the JVM
     * just before and just after delivery. The write-fail key makes failIfArmed throw an
     * SQLException before a repository write.
     */
    public static final String FAULT_CLAIM_SLOW = "kit.claim.slow";
    public static final String FAULT_CLAIM_HALT_BEFORE = "kit.claim.halt-before-deliver";
    public static final String FAULT_CLAIM_HALT_AFTER = "kit.claim.halt-after-deliver";
    public static final String FAULT_WRITE_FAIL = "kit.write-fail";

    /**
     * Four seconds, used only when FAULT_CLAIM_SLOW trips, between recording a claim and
     * scheduling its delivery.
     */
    static final long SLOW_MILLIS = 4_000L;

    /**
     * Fixed command nodes. Access to one particular kit is a separate node, PERMISSION_PREFIX plus
     * the kit name, which hasKitAccess checks.
     */
    public static final String PERMISSION_KIT = "allium.kit";
    public static final String PERMISSION_KITS = "allium.kits";
    public static final String PERMISSION_KIT_OTHERS = "allium.kit.others";
    public static final String PERMISSION_CREATEKIT = "allium.createkit";
    public static final String PERMISSION_DELKIT = "allium.delkit";
    public static final String PERMISSION_SHOWKIT = "allium.showkit";
    public static final String PERMISSION_KITRESET = "allium.kitreset";
    public static final String PERMISSION_KITRESET_OTHERS = "allium.kitreset.others";
    /**
     * Passed to KitItemCapture when a kit is created, so a player without it is refused if the
     * inventory holds items that need it.
     */
    public static final String PERMISSION_GIVE_PRIVILEGED = "allium.give.privileged";
    /**
     * Bypasses the cooldown only on self claims; a claim given to another player always bypasses
     * it, and the flag is stored on the delivery record.
     */
    public static final String PERMISSION_BYPASS_COOLDOWN = "allium.kit.bypass.cooldown";

    /**
     * A kit named starter gets the node allium.kits.starter. ensurePermission adds each unblocked
     * kit node as a true child of allium.kits.*, which is registered with an OP default.
     */
    public static final String PERMISSION_PREFIX = "allium.kits.";
    public static final String PERMISSION_WILDCARD = PERMISSION_PREFIX + "*";

    private final PluginStart plugin;
    private final KitRepository repository;
    private final KitDefinitionLoader loader;
    /**
     * The parser, library and delivery suppliers are read again on every operation. showKit and
     * claim treat a null library or delivery service as a failed request and do not keep the
     * earlier reference.
     */
    private final Supplier<ItemSpecParser> parser;
    private final Supplier<ItemLibrary> library;
    private final Supplier<ItemDeliveryService> delivery;
    private final Executor io;
    /**
     * Stored as the claim owner on every delivery record. It is passed to claimingFor, finishClaim
     * and releaseClaim, so this server reconciles only claims it owns.
     */
    private final String serverId;
    /**
     * Key of the string tag in the player's persistent data that holds the formatted receipt list,
     * read and written by playerReceipt, receipts, addReceipt and removeReceipt.
     */
    private final NamespacedKey receiptKey;
    /**
     * Saved player files live here; playerFile resolves <uuid>.dat under it for the receipt proof
     * calls.
     */
    private final Path playerDataDirectory;
    /**
     * Per-player inventory lock, registered as its own listener in enable. It is held from the
     * start of a claim or recovery until finishInFlight, recoveryFailed, finishRecoveryRetired or
     * quit releases it. A quarantine keeps it held.
     */
    private final MailInventoryLock locks = new MailInventoryLock();

    /**
     * Immutable snapshot of enabled kits only. Reload, create and delete swap in a whole new map,
     * so readers see either the old map or the new one, never one half built.
     */
    private volatile Map<String, KitDefinition> definitions = Map.of();
    /**
     * Kits whose node was already registered with a non-FALSE default. claim refuses them for
     * every sender, console included. showKit refuses them for everyone but the console, and
     * hasKitAccess excludes them.
     */
    private final Set<String> blockedPermissions = ConcurrentHashMap.newKeySet();
    /**
     * Session epoch per UUID, taken from generationCounter at join. Work that captured an epoch
     * compares it with generation() before acting, so a callback from a previous login does
     * nothing to a new one. An absent entry reads as -1.
     */
    private final Map<UUID, Long> generations = new ConcurrentHashMap<>();
    /**
     * Epoch per Player object, keyed by identity. At quit, the generations entry is removed only
     * if it still holds this connection's epoch, so the newer epoch of a quick rejoin survives.
     */
    private final Map<Player, Long> connections = Collections.synchronizedMap(new IdentityHashMap<>());
    private final AtomicLong generationCounter = new AtomicLong();
    /**
     * Delivery ids whose io work is still pending. recover backs off while any of a player's open
     * rows or receipts is listed here, so recovery does not race a live claim.
     */
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Players who still need reconciliation; the repeating timer in enable calls joined again for
     * each one. recoveryBusy marks a reconciliation that is running and stops joined from starting
     * a second one.
     */
    private final Set<Player> recovering = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));
    private final Set<Player> recoveryBusy = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Players kicked because of unknown partial inventory effects. The timer does not retry them,
     * and they stay blocked until quit clears the entry.
     */
    private final Set<Player> quarantined = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Consecutive recovery failures per session, reset on success or quit; recoveryFailed kicks
     * the player at five.
     */
    private final Map<Player, Integer> recoveryFailures = Collections.synchronizedMap(new IdentityHashMap<>());
    private TaskHandle recoveryTimer;
    private volatile boolean closed;

    /**
     * Uses the server's player data directory, resolved by PlayerDataFiles.
     */
    public KitService(
            PluginStart plugin,
            KitRepository repository,
            KitDefinitionLoader loader,
            Supplier<ItemSpecParser> parser,
            Supplier<ItemLibrary> library,
            Supplier<ItemDeliveryService> delivery,
            Executor io,
            String serverId
    ) {
        this(plugin, repository, loader, parser, library, delivery, io, serverId,
                PlayerDataFiles.directory(plugin.getServer()));
    }

    /**
     * Every argument is required. The receipt key is built here, so PluginStart.bukkitPlugin must
     * already resolve the plugin.
     */
    public KitService(
            PluginStart plugin,
            KitRepository repository,
            KitDefinitionLoader loader,
            Supplier<ItemSpecParser> parser,
            Supplier<ItemLibrary> library,
            Supplier<ItemDeliveryService> delivery,
            Executor io,
            String serverId,
            Path playerDataDirectory
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.repository = Objects.requireNonNull(repository, "repository");
        this.loader = Objects.requireNonNull(loader, "loader");
        this.parser = Objects.requireNonNull(parser, "parser");
        this.library = Objects.requireNonNull(library, "library");
        this.delivery = Objects.requireNonNull(delivery, "delivery");
        this.io = Objects.requireNonNull(io, "io");
        this.serverId = Objects.requireNonNull(serverId, "serverId");
        this.playerDataDirectory = Objects.requireNonNull(playerDataDirectory, "playerDataDirectory");
        receiptKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "kit_receipts");
    }

    public String serverId() {
        return serverId;
    }

    /**
     * Order matters. Defaults are installed first, and a failure is only logged. Definitions and
     * their permission nodes are loaded next, then the listeners are registered. Players already
     * online are reconciled after that, and finally a retry timer starts with an initial delay and
     * period of 2000.
     */
    public void enable() {
        try {
            loader.installDefaults();
        } catch (IOException exception) {
            plugin.logger().warning("Could not install default kit definitions: " + exception.getMessage());
        }
        reloadDefinitions();
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        plugin.getServer().getPluginManager().registerEvents(locks, PluginStart.bukkitPlugin(plugin));
        // Players online at enable get no join event, so they are reconciled here as if they had
        // just joined, inline when already on their thread.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            onPlayerNow(player, () -> joined(player), () -> { });
        }
        recoveryTimer = plugin.getScheduler().repeatOnServer(() -> {
            List<Player> players;
            // The synchronized set must be held while it is copied; iterating the copy lets joined
            // change the set without deadlock or concurrent modification.
            synchronized (recovering) {
                players = List.copyOf(recovering);
            }
            for (Player player : players) {
                onPlayer(player, () -> {
                    // Only retries a current session that is neither quarantined nor already
                    // running recovery; joined checks recoveryBusy again.
                    if (same(player) && !quarantined.contains(player) && !recoveryBusy.contains(player)) {
                        joined(player);
                    }
                }, () -> {
                    // If the player's thread cannot run the retry, the player is dropped from both
                    // recovery sets.
                    recovering.remove(player);
                    recoveryBusy.remove(player);
                });
            }
            return true;
        }, 2000L, 2000L);
    }

    /**
     * Setting closed first makes every pending onPlayer and onSender callback take its cancelled
     * branch and silences send. Io work that is already queued is not stopped.
     */
    public void disable() {
        closed = true;
        if (recoveryTimer != null) recoveryTimer.cancel();
        HandlerList.unregisterAll(this);
        HandlerList.unregisterAll(locks);
    }

    /**
     * Returns false when any file was rejected, while the valid kits from the same load are still
     * activated.
     */
    public boolean reloadDefinitions() {
        ensureWildcardPermission();
        KitDefinitionLoader.Loaded loaded = loader.load(parser.get());
        for (KitDefinitionLoader.Rejected rejected : loaded.rejected()) {
            for (String diagnostic : rejected.diagnostics()) {
                plugin.logger().warning("Rejected kit definition " + rejected.file() + " (" + diagnostic + ").");
            }
        }
        Map<String, KitDefinition> active = new LinkedHashMap<>();
        // Collects disabled kits too, so their nodes are registered and their blocked state is
        // kept across reloads.
        Set<String> names = new HashSet<>();
        for (KitDefinition definition : loaded.definitions().values()) {
            names.add(definition.name());
            ensurePermission(definition.name());
            if (definition.enabled()) {
                active.put(definition.name(), definition);
            }
        }
        // Drops blocked entries only for kits that no longer have any definition at all.
        blockedPermissions.retainAll(names);
        definitions = Map.copyOf(active);
        return loaded.rejected().isEmpty();
    }

    public Map<String, KitDefinition> definitions() {
        return definitions;
    }

    /**
     * True only for the current session of an online player with no pending, running or
     * quarantined recovery. Unlike busyOrLocked, it ignores the inventory lock and mail.
     */
    public boolean ready(Player player) {
        return same(player) && !recovering.contains(player)
                && !recoveryBusy.contains(player) && !quarantined.contains(player);
    }

    /**
     * The prefix is lowercased, and a non-empty prefix that is not a valid name returns nothing.
     * The administrative form offers every enabled kit to holders of delete, create or reset. The
     * player form filters by per-kit access and paid readiness. Both return at most 50 sorted
     * names.
     */
    public List<String> completeKits(CommandSender sender, boolean administrative, String prefix) {
        String q = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        if (!q.isEmpty() && !KitNames.isValid(q)) return List.of();
        if (administrative) {
            if (!sender.hasPermission(PERMISSION_DELKIT) && !sender.hasPermission(PERMISSION_CREATEKIT)
                    && !sender.hasPermission(PERMISSION_KITRESET)) return List.of();
            return definitions.keySet().stream()
                    .filter(KitNames::isValid)
                    .filter(name -> name.startsWith(q)).sorted().limit(50).toList();
        }
        if (!sender.hasPermission(PERMISSION_KIT) && !sender.hasPermission(PERMISSION_KITS)
                && !sender.hasPermission(PERMISSION_SHOWKIT)) return List.of();
        return definitions.values().stream().filter(kit -> KitNames.isValid(kit.name()))
                .filter(kit -> !kit.paid() || sender instanceof Player && PaidWorkflowSupport.ready(plugin))
                .filter(kit -> hasKitAccess(sender, kit.name()))
                .map(KitDefinition::name).filter(name -> name.startsWith(q)).sorted().limit(50).toList();
    }

    public void listKits(CommandSender sender) {
        List<String> names = definitions.values().stream()
                .filter(kit -> KitNames.isValid(kit.name()))
                .filter(kit -> !kit.paid() || sender instanceof Player && PaidWorkflowSupport.ready(plugin))
                .filter(kit -> hasKitAccess(sender, kit.name())).map(KitDefinition::name).sorted().toList();
        if (names.isEmpty()) {
            send(sender, Messages.KIT_NONE);
            return;
        }
        send(sender, Messages.KIT_LIST, "{kits}", String.join(", ", names));
    }

    /**
     * The checks run in order: current session, name, cooldown range, name free, capture, parse,
     * save. The first failure sends its message and stops before anything is written.
     */
    public void createKit(Player player, String rawName, long cooldownSeconds, boolean onceItem) {
        if (!same(player)) return;
        final String name;
        try {
            name = KitNames.validate(rawName);
        } catch (IllegalArgumentException exception) {
            send(player, Messages.KIT_NAME_INVALID);
            return;
        }
        // The upper bound is one year, 365 × 24 × 60 × 60 = 31,536,000 seconds.
        if (cooldownSeconds < 0L || cooldownSeconds > 365L * 24L * 60L * 60L) {
            send(player, Messages.NUMBER_INVALID, "{input}", Long.toString(cooldownSeconds));
            return;
        }
        // Checks the on-disk file as well as the active map, so the name of a disabled kit cannot
        // be reused.
        if (definitions.containsKey(name) || loader.exists(name)) {
            send(player, Messages.KIT_ALREADY_EXISTS, "{name}", name);
            return;
        }
        boolean privileged = player.hasPermission(PERMISSION_GIVE_PRIVILEGED);
        KitItemCapture.CaptureOutcome capture = KitItemCapture.captureInventory(
                plugin.getItemService(), player.getInventory().getStorageContents(), privileged);
        if (capture instanceof KitItemCapture.CaptureOutcome.PrivilegedDenied denied) {
            send(player, Messages.KIT_CAPTURE_PRIVILEGED, "{slot}", Integer.toString(denied.slot()),
                    "{item}", denied.item(), "{behavior}", denied.behavior(),
                    "{permission}", PERMISSION_GIVE_PRIVILEGED);
            return;
        }
        if (capture instanceof KitItemCapture.CaptureOutcome.Unsupported unsupported) {
            send(player, Messages.KIT_CAPTURE_UNSUPPORTED, "{slot}", Integer.toString(unsupported.slot()),
                    "{reason}", unsupported.reason());
            return;
        }
        // Only the three outcomes are handled, so this cast relies on Captured being the one left.
        List<String> items = ((KitItemCapture.CaptureOutcome.Captured) capture).specs();
        if (items.isEmpty()) {
            send(player, Messages.KIT_CREATE_EMPTY);
            return;
        }
        ItemSpecParser itemParser = parser.get();
        // Each captured spec is parsed again, so a capture that cannot be read back is refused
        // before anything is saved.
        for (String item : items) {
            try {
                itemParser.parse(item);
            } catch (ItemSpecException exception) {
                send(player, Messages.KIT_INVALID, "{name}", name, "{reason}", exception.getMessage());
                return;
            }
        }
        // New kits are enabled and cost "0.00", and their source file is kits/<name>.yml.
        KitDefinition definition = new KitDefinition(name, true, cooldownSeconds, onceItem, "0.00", items,
                "kits/" + name + ".yml");
        try {
            loader.save(definition);
        } catch (IOException exception) {
            plugin.logger().warning("Could not save kit " + name + ": " + exception.getMessage());
            send(player, Messages.KIT_FAILED);
            return;
        }
        // The node is registered on the global thread, while the in-memory map below is updated at
        // once.
        UtilitySupport.onGlobal(plugin, () -> ensurePermission(name));
        Map<String, KitDefinition> next = new LinkedHashMap<>(definitions);
        next.put(name, definition);
        definitions = Map.copyOf(next);
        send(player, Messages.KIT_CREATED, "{name}", name, "{items}", Integer.toString(items.size()));
    }

    /**
     * Works for any sender. A kit is reported missing only when neither a file was deleted nor an
     * active definition existed; deleting the file of a disabled kit still counts as deleted.
     */
    public void deleteKit(CommandSender sender, String rawName) {
        final String name;
        try {
            name = KitNames.validate(rawName);
        } catch (IllegalArgumentException exception) {
            send(sender, Messages.KIT_NAME_INVALID);
            return;
        }
        boolean removed;
        try {
            removed = loader.delete(name);
        } catch (IOException exception) {
            plugin.logger().warning("Could not delete kit " + name + ": " + exception.getMessage());
            send(sender, Messages.KIT_FAILED);
            return;
        }
        Map<String, KitDefinition> next = new LinkedHashMap<>(definitions);
        KitDefinition defined = next.remove(name);
        definitions = Map.copyOf(next);
        if (!removed && defined == null) {
            send(sender, Messages.KIT_NOT_FOUND, "{name}", name);
            return;
        }
        send(sender, Messages.KIT_DELETED, "{name}", name);
    }

    /**
     * An unreadable name is reported as not found, echoing the raw input. The console skips the
     * access and blocked checks.
     */
    public void showKit(CommandSender sender, String rawName) {
        final String name;
        try {
            name = KitNames.validate(rawName == null ? null : rawName.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            send(sender, Messages.KIT_NOT_FOUND, "{name}", rawName == null ? "" : rawName);
            return;
        }
        KitDefinition definition = definitions.get(name);
        if (definition == null || !definition.enabled()) {
            send(sender, Messages.KIT_NOT_FOUND, "{name}", name);
            return;
        }
        if (!(sender instanceof ConsoleCommandSender)
                && (blockedPermissions.contains(name) || !hasKitAccess(sender, name))) {
            send(sender, Messages.KIT_NO_PERMISSION, "{name}", name);
            return;
        }
        ItemLibrary itemLibrary = library.get();
        ItemSpecParser itemParser = parser.get();
        if (itemLibrary == null || itemParser == null) {
            send(sender, Messages.KIT_FAILED);
            return;
        }
        List<ItemLibrary.PreparedItem> prepared = new ArrayList<>();
        // Collects skull futures that are still resolving; the preview waits for all of them
        // before rendering.
        List<CompletableFuture<?>> pendingHeads = new ArrayList<>();
        try {
            for (String specificationText : definition.items()) {
                for (ItemLibrary.PreparedItem item
                        : itemLibrary.build(itemParser.parse(specificationText), true).items()) {
                    prepared.add(item);
                    if (item.skull() != null && !item.skull().isDone()) {
                        pendingHeads.add(item.skull());
                    }
                }
            }
        } catch (ItemSpecException | ItemBuildException exception) {
            plugin.logger().warning("Kit '" + name + "' could not build preview items: "
                    + exception.getMessage());
            send(sender, Messages.KIT_INVALID, "{name}", name, "{reason}", exception.getMessage());
            return;
        }

        // Players get a read-only chest. A console or other sender gets a header and one line per
        // stack, labelled by display name or formatted material.
        Runnable renderPreview = () -> {
            List<ItemStack> stacks = materializeStacks(prepared);
            if (sender instanceof Player player) {
                if (!same(player)) return;
                // Uses one row per nine stacks, from 1 to 6 rows. For example, 10 stacks give
                // (10+8)/9 = 2 rows; 0 stacks still give 1; 60 stacks are capped at 54 slots and
                // the rest are not shown.
                int rows = Math.max(1, Math.min(6, (stacks.size() + 8) / 9));
                String title = "Kit: " + definition.name();
                // Titles are cut to 32 characters.
                if (title.length() > 32) title = title.substring(0, 32);
                PreviewHolder holder = new PreviewHolder();
                Inventory inventory = plugin.getServer().createInventory(
                        holder, rows * 9, title);
                holder.inventory = inventory;
                int slot = 0;
                for (ItemStack stack : stacks) {
                    if (slot >= inventory.getSize()) break;
                    // Empty entries do not use a slot, so the shown items are packed from slot 0.
                    if (stack == null || stack.getType().isAir()) continue;
                    inventory.setItem(slot++, stack.clone());
                }
                player.openInventory(inventory);
                return;
            }
            send(sender, Messages.KIT_SHOW_HEADER, "{name}", definition.name(),
                    "{count}", Integer.toString(stacks.size()));
            for (ItemStack stack : stacks) {
                if (stack == null || stack.getType().isAir()) continue;
                String label = stack.hasItemMeta() && stack.getItemMeta() != null
                        && stack.getItemMeta().hasDisplayName()
                        ? stack.getItemMeta().getDisplayName()
                        : UtilitySupport.formatMaterialName(stack.getType());
                send(sender, Messages.KIT_SHOW_ENTRY, "{amount}", Integer.toString(stack.getAmount()),
                        "{item}", label);
            }
        };

        if (pendingHeads.isEmpty()) {
            renderPreview.run();
        } else {
            // Any failed skull future aborts the whole preview; otherwise rendering continues on
            // the sender's thread.
            CompletableFuture.allOf(pendingHeads.toArray(CompletableFuture[]::new))
                    .whenComplete((ignored, error) -> onSender(sender, () -> {
                        if (error != null) {
                            send(sender, Messages.KIT_FAILED);
                            return;
                        }
                        renderPreview.run();
                    }));
        }
    }

    /**
     * Marks an inventory as a preview for the click and drag handlers. The inventory is set after
     * creation, because createInventory needs the holder first.
     */
    private static final class PreviewHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        @NotNull
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Checks the top inventory of the view, so clicks in the player's own inventory are cancelled
     * too while a preview is open. It runs late and skips events that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreviewClick(InventoryClickEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof PreviewHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreviewDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof PreviewHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Only enabled kits can be reset. With no target, the sender must be a player who resets their
     * own usage; naming another player needs the others permission.
     */
    public void resetKit(CommandSender sender, String rawName, @Nullable String targetName) {
        final String name;
        try {
            name = KitNames.validate(rawName == null ? null : rawName.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            send(sender, Messages.KIT_NOT_FOUND, "{name}", rawName == null ? "" : rawName);
            return;
        }
        if (!definitions.containsKey(name)) {
            send(sender, Messages.KIT_NOT_FOUND, "{name}", name);
            return;
        }
        if (targetName == null) {
            if (!(sender instanceof Player player)) {
                send(sender, Messages.PLAYER_ONLY);
                return;
            }
            runKitReset(sender, player.getUniqueId(), player.getName(), name, true);
            return;
        }
        // Naming yourself counts as self, compared case-insensitively, and needs no others
        // permission.
        boolean self = sender instanceof Player player && player.getName() != null
                && player.getName().equalsIgnoreCase(targetName);
        if (!self && !sender.hasPermission(PERMISSION_KITRESET_OTHERS)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player online = plugin.getServer().getPlayerExact(targetName);
        if (online != null) {
            // A target the sender cannot see is reported as not found, the same as a missing
            // player.
            if (!PlayerNameVisibility.canSeeTarget(sender, online)) {
                send(sender, Messages.PLAYER_NOT_FOUND, "{player}", targetName);
                return;
            }
            runKitReset(sender, online.getUniqueId(), online.getName(), name, sender.equals(online));
            return;
        }
        // Offline targets are looked up by the name service, and the result is handled back on the
        // sender's thread.
        PlayerNameService names = plugin.getPlayerNames();
        if (names == null) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", targetName);
            return;
        }
        try {
            names.resolve(targetName).whenComplete((resolved, error) -> onSender(sender, () -> {
                if (error != null) {
                    send(sender, Messages.KIT_FAILED);
                    return;
                }
                if (resolved == null || resolved.isEmpty()) {
                    send(sender, Messages.PLAYER_NOT_FOUND, "{player}", targetName);
                    return;
                }
                NameCache.Entry entry = resolved.get();
                // For an offline target, self is decided by UUID rather than by name.
                boolean offlineSelf = sender instanceof Player actor
                        && actor.getUniqueId().equals(entry.uuid());
                runKitReset(sender, entry.uuid(), entry.name(), name, offlineSelf);
            }));
        } catch (RejectedExecutionException exception) {
            send(sender, Messages.KIT_FAILED);
        }
    }

    /**
     * The repository reset runs on io. It returns false when there was no usage to erase, which
     * sends the none message. A rejected executor or SQL error reports failure.
     */
    private void runKitReset(CommandSender sender, UUID targetId, String targetName,
            String kitName, boolean self) {
        try {
            io.execute(() -> {
                try {
                    boolean erased = repository.resetUsage(targetId, kitName);
                    onSender(sender, () -> {
                        if (!erased) {
                            send(sender, Messages.KIT_RESET_NONE,
                                    "{name}", kitName, "{player}", targetName);
                        } else if (self) {
                            send(sender, Messages.KIT_RESET_SELF, "{name}", kitName);
                        } else {
                            send(sender, Messages.KIT_RESET_OTHER,
                                    "{name}", kitName, "{player}", targetName);
                        }
                    });
                } catch (SQLException exception) {
                    plugin.logger().warning("Could not reset kit " + kitName + " for "
                            + targetName + ": " + exception.getMessage());
                    onSender(sender, () -> send(sender, Messages.KIT_FAILED));
                }
            });
        } catch (RejectedExecutionException exception) {
            send(sender, Messages.KIT_FAILED);
        }
    }

    /**
     * Uses the kit's own price, an anchor that is always valid, and no completion callback.
     */
    public void claim(CommandSender sender, Player player, String rawName) {
        claim(sender, player, rawName, null, () -> true, null);
    }

    /**
     * True only for the current session of an open service whose inventory is neither locked, in
     * recovery, quarantined nor busy with mail.
     */
    public boolean readyForOnboarding(Player player) {
        return !closed && same(player) && !busyOrLocked(player);
    }

    /**
     * The kit is claimed by the console with a zero price, so the claim counts as for another
     * player. A definition still treated as paid would be refused at the paid check. The callback
     * gets exactly one outcome.
     */
    public void grantOnboardingKit(
            Player player,
            String rawName,
            @Nullable Consumer<Boolean> done
    ) {
        Consumer<Boolean> once = onceOutcome(done);
        if (closed || !same(player)) {
            once.accept(false);
            return;
        }
        claim(plugin.getServer().getConsoleSender(), player, rawName,
                new Money(0L), () -> true, once);
    }

    /**
     * Several failure paths may report an end; the flag makes sure the callback sees only the
     * first one. A null callback becomes a no-op.
     */
    private static Consumer<Boolean> onceOutcome(@Nullable Consumer<Boolean> callback) {
        if (callback == null) return ignored -> { };
        AtomicBoolean reported = new AtomicBoolean();
        return successful -> {
            if (reported.compareAndSet(false, true)) callback.accept(successful);
        };
    }

    /**
     * Claims a kit into the player's own inventory, optionally with an overriding price.
     */
    public void claimFromSign(Player player, String rawName, @Nullable Money price) {
        claimFromSign(player, rawName, price, () -> true);
    }

    /** The supplier is checked again right before the items are delivered. */
    public void claimFromSign(Player player, String rawName, @Nullable Money price,
            BooleanSupplier anchorStillValid) {
        // Sign claims need the base kit permission here; the per-kit node is still checked in
        // claim. A null anchor supplier counts as always valid.
        if (!player.hasPermission(PERMISSION_KIT)) {
            send(player, Messages.NO_PERMISSION);
            return;
        }
        claim(player, player, rawName, price,
                anchorStillValid == null ? () -> true : anchorStillValid, null);
    }

    /**
     * Runs its checks on the caller's thread in a fixed order, then builds the items. It passes to
     * startDurableClaim on the target's thread. Every refusal sends its message and calls ended
     * with false exactly once.
     */
    private void claim(CommandSender sender, Player target, String rawName,
            @Nullable Money costOverride, BooleanSupplier anchorStillValid,
            @Nullable Consumer<Boolean> claimEnded) {
        Consumer<Boolean> ended = onceOutcome(claimEnded);
        if (!same(target)) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", target.getName());
            ended.accept(false);
            return;
        }
        // The console, or any sender with a different UUID, counts as giving to another player.
        boolean other = !(sender instanceof Player actor) || !actor.getUniqueId().equals(target.getUniqueId());
        if (other && !sender.hasPermission(PERMISSION_KIT_OTHERS)) {
            send(sender, Messages.NO_PERMISSION);
            ended.accept(false);
            return;
        }
        final String name;
        try {
            name = KitNames.validate(rawName == null ? null : rawName.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            send(sender, Messages.KIT_NOT_FOUND, "{name}", rawName);
            ended.accept(false);
            return;
        }
        KitDefinition definition = definitions.get(name);
        if (definition == null || !definition.enabled()) {
            send(sender, Messages.KIT_NOT_FOUND, "{name}", name);
            ended.accept(false);
            return;
        }
        // A price override copies the definition and replaces only its cost text.
        KitDefinition claimDefinition = costOverride == null ? definition
                : new KitDefinition(definition.name(), definition.enabled(),
                        definition.cooldownSeconds(), definition.oneTime(),
                        costOverride.toString(), definition.items(), definition.sourceFile());
        // Blocked kits are refused even for the console, unlike the access check below.
        if (blockedPermissions.contains(name)) {
            send(sender, Messages.KIT_NO_PERMISSION, "{name}", name);
            ended.accept(false);
            return;
        }
        if (!(sender instanceof ConsoleCommandSender) && !hasKitAccess(sender, name)) {
            send(sender, Messages.KIT_NO_PERMISSION, "{name}", name);
            ended.accept(false);
            return;
        }
        // Paid kits are claimed only by the player themselves, and only while the paid workflow is
        // ready.
        if (claimDefinition.paid() && (other || !PaidWorkflowSupport.ready(plugin))) {
            send(sender, Messages.KIT_PAID_DENIED, "{name}", name);
            ended.accept(false);
            return;
        }
        ItemLibrary itemLibrary = library.get();
        ItemDeliveryService deliveryService = delivery.get();
        if (itemLibrary == null || deliveryService == null) {
            send(sender, Messages.KIT_FAILED);
            ended.accept(false);
            return;
        }
        // Giving to another player always skips the cooldown. Here the cursor is checked only for
        // self claims, but startDurableClaim checks it again for every claim.
        boolean bypassCooldown = other || sender.hasPermission(PERMISSION_BYPASS_COOLDOWN);
        if (busyOrLocked(target) || (!other && !emptyCursor(target))) {
            send(sender, Messages.KIT_BUSY);
            ended.accept(false);
            return;
        }
        ItemSpecParser itemParser = parser.get();
        List<ItemLibrary.PreparedItem> prepared = new ArrayList<>();
        List<CompletableFuture<?>> pendingHeads = new ArrayList<>();
        try {
            for (String specificationText : claimDefinition.items()) {
                for (ItemLibrary.PreparedItem item
                        : itemLibrary.build(itemParser.parse(specificationText), true).items()) {
                    prepared.add(item);
                    if (item.skull() != null && !item.skull().isDone()) {
                        pendingHeads.add(item.skull());
                    }
                }
            }
        } catch (ItemSpecException | ItemBuildException exception) {
            plugin.logger().warning("Kit '" + name + "' could not build its items: "
                    + exception.getMessage());
            send(sender, Messages.KIT_INVALID, "{name}", name, "{reason}", exception.getMessage());
            ended.accept(false);
            return;
        }
        String recipientName = target.getName();
        // The not-found message goes only to a giver; a self claimer has already gone.
        Runnable missing = () -> {
            if (other) send(sender, Messages.PLAYER_NOT_FOUND, "{player}", recipientName);
            ended.accept(false);
        };
        // With no skulls to wait for, the stacks are built at once and the claim starts inline
        // when already on the target's thread.
        if (pendingHeads.isEmpty()) {
            List<ItemStack> stacks = materializeStacks(prepared);
            onPlayerNow(target, () -> startDurableClaim(sender, target, other, bypassCooldown,
                    claimDefinition, stacks, anchorStillValid, ended), missing);
            return;
        }
        CompletableFuture.allOf(pendingHeads.toArray(CompletableFuture[]::new))
                .whenComplete((ignored, error) -> {
                    if (error != null) {
                        send(sender, Messages.KIT_FAILED);
                        ended.accept(false);
                        return;
                    }
                    onPlayer(target, () -> {
                        // The wait may outlast the session, so the target is checked again on its
                        // own thread.
                        if (!same(target)) {
                            missing.run();
                            return;
                        }
                        startDurableClaim(sender, target, other, bypassCooldown, claimDefinition,
                                materializeStacks(prepared), anchorStillValid, ended);
                    }, missing);
                });
    }

    /**
     * Clones each prepared stack in order. It applies a resolved skull profile when the meta is a
     * skull and a profile exists. Callers reach here only after every skull future has completed,
     * so join returns without waiting.
     */
    private List<ItemStack> materializeStacks(List<ItemLibrary.PreparedItem> prepared) {
        List<ItemStack> stacks = new ArrayList<>(prepared.size());
        for (ItemLibrary.PreparedItem item : prepared) {
            ItemStack stack = item.stack().clone();
            if (item.skull() != null) {
                SkullProfiles.Resolved resolved = item.skull().join();
                if (stack.getItemMeta() instanceof SkullMeta meta && resolved.profile() != null) {
                    meta.setOwnerProfile(resolved.profile());
                    stack.setItemMeta(meta);
                }
            }
            stacks.add(stack);
        }
        return stacks;
    }

    /**
     * Captures the epoch and fresh delivery and token ids, then locks the inventory. The claim is
     * recorded on io; delivery follows on the player's thread only if the repository answers
     * Claiming.
     */
    private void startDurableClaim(CommandSender sender, Player target, boolean other,
            boolean bypassCooldown, KitDefinition definition, List<ItemStack> stacks,
            BooleanSupplier anchorStillValid, Consumer<Boolean> claimEnded) {
        if (!same(target)) {
            if (other) send(sender, Messages.PLAYER_NOT_FOUND, "{player}", target.getName());
            claimEnded.accept(false);
            return;
        }
        if (busyOrLocked(target) || !emptyCursor(target)) {
            send(sender, Messages.KIT_BUSY);
            claimEnded.accept(false);
            return;
        }
        UUID playerId = target.getUniqueId();
        long epoch = generation(playerId);
        UUID deliveryId = UUID.randomUUID();
        UUID token = UUID.randomUUID();
        // Counts single items, not stacks. For example, stacks of 64 and 16 give 80.
        int itemCount = stacks.stream().mapToInt(ItemStack::getAmount).sum();
        String payload = String.join("\n", definition.items());
        long now = System.currentTimeMillis();
        KitDeliveryRecord record = new KitDeliveryRecord(deliveryId, playerId, definition.name(),
                token, serverId, payload, itemCount, definition.cooldownMillis(), definition.oneTime(),
                bypassCooldown, now);
        // The lock is taken before the save and the io work, and every exit path that follows
        // releases it or keeps it through quarantine.
        locks.lock(target);
        if (definition.paid()) {
            try {
                // Paid claims prove the saved player file, so it is written first.
                target.saveData();
            } catch (RuntimeException exception) {
                // The lock is released here because no io work was submitted.
                locks.unlock(target);
                send(sender, Messages.KIT_FAILED);
                claimEnded.accept(false);
                return;
            }
        }
        // Snapshots the receipt and file path after any save, so proofs and a later release use
        // the same state the claim began from.
        String originalReceipt = playerReceipt(target);
        Path originalFile = playerFile(target);
        // Registered before submission so a concurrent recovery sees the claim as live.
        inFlight.add(deliveryId);
        submitCritical(target, deliveryId, () -> {
            try {
                failIfArmed();
                KitRepository.BeginOutcome outcome = beginClaim(
                        record, definition, originalFile, originalReceipt);
                if (!(outcome instanceof KitRepository.BeginOutcome.Claiming claiming)) {
                    // A refused begin is cleaned up and reported whether or not the player's
                    // thread is still available.
                    Runnable rejected = () -> {
                        finishInFlight(target, deliveryId);
                        reportRefusedBegin(sender, definition.name(), outcome);
                        claimEnded.accept(false);
                    };
                    onPlayer(target, rejected, rejected);
                    return;
                }
                if (FaultInjection.trip(FAULT_CLAIM_SLOW)) sleep(SLOW_MILLIS);
                // If the player's thread is gone, the recorded claim is released using the
                // snapshot taken before the claim began.
                onPlayer(target, () -> deliverClaim(sender, target, other, epoch,
                        claiming.delivery(), stacks, definition.paid(),
                        anchorStillValid, claimEnded), () -> {
                    claimEnded.accept(false);
                    releaseRetired(target, claiming.delivery().id(),
                            claiming.delivery().claimToken(), originalFile, originalReceipt);
                });
            } catch (SQLException exception) {
                // Nothing was delivered; recovery reconciles the claim later.
                plugin.logger().warning("Kit claim for " + target.getName()
                        + " failed before delivery: " + exception.getMessage());
                onPlayer(target, () -> {
                    finishInFlight(target, deliveryId);
                    deferRecovery(target);
                    send(sender, Messages.KIT_FAILED);
                    claimEnded.accept(false);
                }, () -> {
                    finishInFlight(target, deliveryId);
                    send(sender, Messages.KIT_FAILED);
                    claimEnded.accept(false);
                });
            }
        }, false, () -> {
            send(sender, Messages.KIT_FAILED);
            claimEnded.accept(false);
        });
    }

    /**
     * Free kits go straight to the repository. A paid kit whose cost fails to parse or is not
     * positive is refused. Otherwise the snapshot is proved, and the claim is recorded inside an
     * economy reservation keyed by the delivery id. Its fingerprint covers every field of the
     * record.
     */
    private KitRepository.BeginOutcome beginClaim(
            KitDeliveryRecord record,
            KitDefinition definition,
            Path originalFile,
            String originalReceipt
    ) throws SQLException {
        if (!definition.paid()) {
            return repository.beginClaim(record, System.currentTimeMillis());
        }
        Money amount;
        try {
            amount = Money.parse(definition.cost(), false).positive();
        } catch (RuntimeException exception) {
            return new KitRepository.BeginOutcome.CostRefused();
        }
        AtomicReference<KitRepository.BeginOutcome> captured = new AtomicReference<>();
        PaidWorkflowSupport.prove(originalFile, "allium:kit_receipts", originalReceipt);
        EconomyResult.Mutation result = PaidWorkflowSupport.reservations(plugin).reserve(
                EconomyReservations.Kind.KIT, record.id(), record.playerUuid(), amount,
                EconomyReservations.fingerprint(record.id().toString(), record.playerUuid().toString(),
                        record.kitName(), record.claimToken().toString(), record.claimOwner(),
                        record.itemsPayload(), Integer.toString(record.itemCount()),
                        Long.toString(record.cooldownMillis()), Boolean.toString(record.oneTime()),
                        Boolean.toString(record.bypassCooldown()), Long.toString(record.createdAt())),
                session -> {
                    KitRepository.BeginOutcome outcome = repository.beginClaim(
                            session, record, System.currentTimeMillis());
                    captured.set(outcome);
                    // The reservation commits only when this record's own id and token became the
                    // open claim.
                    return outcome instanceof KitRepository.BeginOutcome.Claiming claiming
                            && claiming.delivery().id().equals(record.id())
                            && claiming.delivery().claimToken().equals(record.claimToken());
                });
        if (result instanceof EconomyResult.Rejected) {
            // A claim owned by another record counts as already claiming; otherwise
            // report the repository outcome, or a refused cost when there is none.
            return captured.get() instanceof KitRepository.BeginOutcome.Claiming
                    ? new KitRepository.BeginOutcome.AlreadyClaiming()
                    : captured.get() != null
                            ? captured.get()
                            : new KitRepository.BeginOutcome.CostRefused();
        }
        // After the commit, the stored row is read back; if it is missing, the result is treated
        // as already claiming.
        PaidWorkflowSupport.committed(result);
        return repository.findDelivery(record.id()).<KitRepository.BeginOutcome>map(
                KitRepository.BeginOutcome.Claiming::new).orElseGet(
                        KitRepository.BeginOutcome.AlreadyClaiming::new);
    }

    /**
     * Free claims finish directly. A paid claim needs a Claimed receipt with this id and token in
     * the snapshot, a passing proof, and a workflow not resolved by an operator. The finish then
     * runs inside the reservation capture. Any unmet condition throws an SQLException, so callers
     * fall back to recovery.
     */
    private boolean finishClaim(
            UUID deliveryId,
            UUID token,
            long now,
            Path originalFile,
            String originalReceipt
    ) throws SQLException {
        if (!repository.paid(deliveryId)) {
            return repository.finishClaim(deliveryId, token, serverId, now);
        }
        if (KitReceipts.parse(originalReceipt).stream().noneMatch(entry ->
                entry instanceof KitReceipts.Claimed claimed
                && claimed.deliveryId().equals(deliveryId) && claimed.token().equals(token))) {
            throw new SQLException("missing matching kit receipt");
        }
        PaidWorkflowSupport.prove(originalFile, "allium:kit_receipts", originalReceipt);
        if (PaidWorkflowSupport.reservations(plugin).operatorResolved(
                EconomyReservations.Kind.KIT, deliveryId)) {
            throw new SQLException("operator-resolved workflow remains quarantined");
        }
        return PaidWorkflowSupport.committed(PaidWorkflowSupport.reservations(plugin).capture(
                EconomyReservations.Kind.KIT, deliveryId, session -> repository.finishClaim(
                        session, deliveryId, token, serverId, now)));
    }

    /**
     * Free claims release directly. A paid claim is refused if any Claimed receipt for this
     * delivery exists, whatever its token, because its items may already be in the inventory.
     * Otherwise the proof and the operator check run before the reservation is released.
     */
    private boolean releaseClaim(
            UUID deliveryId,
            UUID token,
            Path originalFile,
            String originalReceipt
    ) throws SQLException {
        if (!repository.paid(deliveryId)) {
            return repository.releaseClaim(deliveryId, token, serverId);
        }
        if (KitReceipts.parse(originalReceipt).stream().anyMatch(entry ->
                entry instanceof KitReceipts.Claimed claimed
                && claimed.deliveryId().equals(deliveryId))) {
            throw new SQLException("cannot release a kit with a delivery receipt");
        }
        PaidWorkflowSupport.prove(originalFile, "allium:kit_receipts", originalReceipt);
        if (PaidWorkflowSupport.reservations(plugin).operatorResolved(
                EconomyReservations.Kind.KIT, deliveryId)) {
            throw new SQLException("operator-resolved workflow remains quarantined");
        }
        return PaidWorkflowSupport.committed(PaidWorkflowSupport.reservations(plugin).release(
                EconomyReservations.Kind.KIT, deliveryId,
                session -> repository.releaseClaim(session, deliveryId, token, serverId)));
    }

    /**
     * Turns a refused begin into a message; an outcome not listed here sends nothing.
     */
    private void reportRefusedBegin(
            CommandSender sender,
            String kitName,
            KitRepository.BeginOutcome outcome
    ) {
        if (outcome instanceof KitRepository.BeginOutcome.CostRefused) {
            send(sender, Messages.KIT_COST_REFUSED);
            return;
        }
        if (outcome instanceof KitRepository.BeginOutcome.AlreadyClaiming) {
            send(sender, Messages.KIT_BUSY);
            return;
        }
        if (outcome instanceof KitRepository.BeginOutcome.OneTimeClaimed) {
            send(sender, Messages.KIT_ONE_TIME_CLAIMED, "{name}", kitName);
            return;
        }
        if (outcome instanceof KitRepository.BeginOutcome.OnCooldown cooldown) {
            send(sender, Messages.KIT_COOLDOWN, "{name}", kitName,
                    "{time}", formatDuration(cooldown.remainingMillis()));
        }
    }

    /**
     * Runs on the player's thread. A stale session or a failed anchor or cursor check releases the
     * claim. A plan that cannot place every item also releases it. After applying, a paid claim
     * must match the plan exactly, and a saved Claimed receipt must exist before success is
     * reported. Then io checks the saved file and finishes the claim.
     */
    private void deliverClaim(CommandSender sender, Player player, boolean notifyGiver,
            long epochAtCompletion, KitDeliveryRecord claim, List<ItemStack> items, boolean paid,
            BooleanSupplier anchorStillValid, Consumer<Boolean> claimEnded) {
        if (FaultInjection.trip(FAULT_CLAIM_HALT_BEFORE)) Runtime.getRuntime().halt(77);
        if (!same(player) || generation(player.getUniqueId()) != epochAtCompletion
                || !anchorStillValid.getAsBoolean()) {
            claimEnded.accept(false);
            release(player, claim.id(), claim.claimToken());
            return;
        }
        ItemDeliveryService deliveryService = delivery.get();
        if (deliveryService == null || !emptyCursor(player)) {
            claimEnded.accept(false);
            release(player, claim.id(), claim.claimToken());
            send(sender, Messages.KIT_FAILED);
            return;
        }
        // Plan the placement on this tick; only this plan may change the inventory.
        ItemDeliveryService.MailPlan plan = deliveryService.planMail(
                plugin.getServer().getConsoleSender(), player, items);
        // planMail may involve other code, so the session, epoch and cursor are checked again
        // before anything changes.
        if (plan == null || !same(player)
                || generation(player.getUniqueId()) != epochAtCompletion
                || !emptyCursor(player)) {
            claimEnded.accept(false);
            release(player, claim.id(), claim.claimToken());
            send(sender, Messages.KIT_FAILED);
            return;
        }
        if (!plan.remaining().isEmpty()) {
            send(sender, Messages.KIT_FULL, "{name}", claim.kitName());
            claimEnded.accept(false);
            release(player, claim.id(), claim.claimToken());
            return;
        }
        // Paid claims mark the attempt with a P/<id> receipt before applying. If that receipt
        // survives in saved data, the next join finds an Unknown entry and quarantines instead of
        // guessing.
        String pendingReceipt = "P/" + claim.id();
        if (paid) addReceipt(player, new KitReceipts.Unknown(pendingReceipt));
        boolean delivered;
        try {
            // An exception here may have changed the inventory in part. The player is saved and
            // quarantined, which keeps the lock; the claim is neither released nor finished.
            delivered = deliveryService.applyMail(player, plan);
        } catch (RuntimeException exception) {
            try {
                player.saveData();
            } catch (RuntimeException ignored) {
                // The player is quarantined below whether or not the save worked.
            }
            inFlight.remove(claim.id());
            quarantine(player, "Kit apply failed with unknown partial effects "
                    + claim.id(), exception);
            claimEnded.accept(false);
            return;
        }
        // Nothing was applied, so the pending marker is removed and the claim is released.
        if (!delivered) {
            if (paid) removeReceipt(player, entry ->
                    entry instanceof KitReceipts.Unknown unknown
                    && unknown.raw().equals(pendingReceipt));
            claimEnded.accept(false);
            release(player, claim.id(), claim.claimToken());
            send(sender, Messages.KIT_FAILED);
            return;
        }
        if (paid && !Arrays.equals(plan.after(), player.getInventory().getStorageContents())) {
            // A paid delivery must leave exactly the planned inventory; anything
            // else is saved as is and quarantined.
            try {
                player.saveData();
            } catch (RuntimeException ignored) {
                // The player is quarantined below whether or not the save worked.
            }
            inFlight.remove(claim.id());
            quarantine(player, "Kit inventory effects differ from the complete plan "
                    + claim.id(), null);
            claimEnded.accept(false);
            return;
        }
        // The pending marker is swapped for a Claimed receipt carrying id and token, which
        // recovery uses to finish rather than release.
        if (paid) {
            removeReceipt(player, entry -> entry instanceof KitReceipts.Unknown unknown
                    && unknown.raw().equals(pendingReceipt));
        }
        addReceipt(player, new KitReceipts.Claimed(
                claim.id(), claim.claimToken(), claim.kitName()));
        // The receipt must be in the saved file before the repository is told the claim finished;
        // if the save fails, the player is quarantined.
        try {
            player.saveData();
        } catch (RuntimeException exception) {
            inFlight.remove(claim.id());
            quarantine(player, "Kit claim " + claim.id()
                    + " could not save its delivery receipt", exception);
            claimEnded.accept(false);
            return;
        }
        // Success is reported once the receipt is saved, before the repository finish, which
        // recovery can complete later.
        claimEnded.accept(true);
        if (FaultInjection.trip(FAULT_CLAIM_HALT_AFTER)) Runtime.getRuntime().halt(77);
        // Snapshot of what was just saved; the io step verifies the file on disk against this
        // exact string.
        String expectedReceipt = playerReceipt(player);
        Path expectedPlayerFile = playerFile(player);
        submitCritical(player, claim.id(), () -> {
            try {
                PlayerDataReceiptProof.verify(
                        expectedPlayerFile, "allium:kit_receipts", expectedReceipt);
                failIfArmed();
                boolean finished = finishClaim(claim.id(), claim.claimToken(), System.currentTimeMillis(),
                        expectedPlayerFile, expectedReceipt);
                onPlayer(player, () -> {
                    finishInFlight(player, claim.id());
                    // The lock and in-flight entry are always cleared. If the session changed, the
                    // receipt stays for the next join to reconcile.
                    if (!same(player) || generation(player.getUniqueId()) != epochAtCompletion) return;
                    // The repository did not finish the claim, so the receipt is kept and recovery
                    // is queued.
                    if (!finished) {
                        deferRecovery(player);
                        return;
                    }
                    // The Claimed receipt is dropped in memory only; it reaches disk at the next
                    // player save.
                    removeReceipt(player, entry -> entry instanceof KitReceipts.Claimed claimed
                            && claimed.token().equals(claim.claimToken()));
                    send(player, Messages.KIT_RECEIVED, "{name}", claim.kitName());
                    if (notifyGiver) {
                        send(sender, Messages.KIT_GIVEN, "{name}", claim.kitName(),
                                "{player}", player.getName());
                    }
                }, () -> finishInFlight(player, claim.id()));
            } catch (IOException exception) {
                // The saved file could not be verified against the receipt.
                onPlayer(player, () -> {
                    finishInFlight(player, claim.id());
                    quarantine(player, "Kit claim " + claim.id()
                            + " has no confirmed saved delivery receipt", exception);
                }, () -> finishInFlight(player, claim.id()));
            } catch (SQLException exception) {
                plugin.logger().warning("Kit claim " + claim.id() + " awaits receipt recovery: "
                        + exception.getMessage());
                onPlayer(player, () -> {
                    finishInFlight(player, claim.id());
                    deferRecovery(player);
                }, () -> finishInFlight(player, claim.id()));
            }
        }, true);
    }

    /**
     * Proves against the player's current file and receipt. releaseRetired uses the snapshot from
     * before the claim, for when the player's thread is no longer available.
     */
    private void release(Player player, UUID deliveryId, UUID claimToken) {
        releaseWithProof(player, deliveryId, claimToken,
                playerFile(player), playerReceipt(player));
    }

    private void releaseRetired(Player player, UUID deliveryId, UUID claimToken,
            Path originalFile, @Nullable String originalReceipt) {
        releaseWithProof(player, deliveryId, claimToken, originalFile, originalReceipt);
    }

    /**
     * Any runtime failure defers recovery instead of quarantining. The release result is ignored,
     * and both branches end the in-flight state; an SQL error also queues recovery.
     */
    private void releaseWithProof(Player player, UUID deliveryId, UUID claimToken,
            Path originalFile, @Nullable String originalReceipt) {
        submitCritical(player, deliveryId, () -> {
            try {
                releaseClaim(deliveryId, claimToken, originalFile, originalReceipt);
                onPlayer(player, () -> finishInFlight(player, deliveryId), () -> finishInFlight(player, deliveryId));
            } catch (SQLException exception) {
                onPlayer(player, () -> {
                    finishInFlight(player, deliveryId);
                    deferRecovery(player);
                }, () -> finishInFlight(player, deliveryId));
            }
        }, false);
    }

    /**
     * Every end of a claim passes through here, so the inventory lock is freed together with the
     * in-flight entry.
     */
    private void finishInFlight(Player player, UUID deliveryId) {
        locks.unlock(player);
        inFlight.remove(deliveryId);
    }

    /**
     * Runs before other join handlers and gives each login a new epoch. For example, a first join
     * gets 1 and a rejoin gets 2, so any callback still holding 1 does nothing.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinEarly(PlayerJoinEvent event) {
        long epoch = generationCounter.incrementAndGet();
        generations.put(event.getPlayer().getUniqueId(), epoch);
        connections.put(event.getPlayer(), epoch);
    }

    /**
     * Runs after all other join handlers, once the early epoch is set.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        joined(event.getPlayer());
    }

    /**
     * The two-argument remove leaves a newer session's epoch in place. The lock and every recovery
     * set are cleared, so nothing carries over to the next Player object.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Long connection = connections.remove(player);
        if (connection != null) {
            generations.remove(player.getUniqueId(), connection);
        }
        locks.clear(player);
        recovering.remove(player);
        recoveryBusy.remove(player);
        quarantined.remove(player);
        recoveryFailures.remove(player);
    }

    /**
     * recoveryBusy.add is the gate, so only one reconciliation per Player runs at a time. The lock
     * is held from here until recovery succeeds, fails or retires. The epoch is created when
     * enable reaches a player with no join event.
     */
    private void joined(Player player) {
        if (!same(player) || !recoveryBusy.add(player)) return;
        recovering.add(player);
        locks.lock(player);
        generations.computeIfAbsent(player.getUniqueId(), ignored -> generationCounter.incrementAndGet());
        long expectedGeneration = generation(player.getUniqueId());
        connections.putIfAbsent(player, expectedGeneration);
        List<KitReceipts.Entry> originalReceipts = receipts(player);
        // Any Unknown receipt quarantines at once, with no repository work; the player also stays
        // in recovering.
        if (originalReceipts.stream().anyMatch(entry -> entry instanceof KitReceipts.Unknown)) {
            recoveryBusy.remove(player);
            quarantine(player, "Unknown kit receipt; preserve player data for operator recovery", null);
            return;
        }
        String expectedReceipt = playerReceipt(player);
        Path expectedPlayerFile = playerFile(player);
        submitRecovery(player, expectedGeneration, () -> {
            try {
                // The saved file is verified only when receipts exist. With none, each open paid
                // row still gets a proof against the current file.
                if (!originalReceipts.isEmpty()) {
                    PlayerDataReceiptProof.verify(
                            expectedPlayerFile, "allium:kit_receipts", expectedReceipt);
                }
                List<KitDeliveryRecord> durable = repository.claimingFor(
                        player.getUniqueId(), serverId);
                if (originalReceipts.isEmpty()) {
                    for (KitDeliveryRecord row : durable) {
                        if (repository.paid(row.id())) {
                            PaidWorkflowSupport.prove(expectedPlayerFile,
                                    "allium:kit_receipts", expectedReceipt);
                        }
                    }
                }
                // The matching itself runs on the player's thread; if that thread is gone, only
                // the busy flag and lock are cleared.
                onPlayer(player, () -> recover(player, expectedGeneration, originalReceipts, durable),
                        () -> finishRecoveryRetired(player));
            } catch (IOException exception) {
                onPlayer(player, () -> {
                    recoveryBusy.remove(player);
                    quarantine(player, "Kit recovery has no confirmed saved receipt for "
                            + player.getUniqueId(), exception);
                }, () -> finishRecoveryRetired(player));
            } catch (SQLException exception) {
                onPlayer(player, () -> recoveryFailed(player, expectedGeneration, exception),
                        () -> finishRecoveryRetired(player));
            }
        });
    }

    /**
     * Matches receipts against open rows and builds repository steps. Each steps is run in order
     * on io, and the first failure stops the rest. For example, receipts {A/t1} with rows {A/t1,
     * B/t2} finish A and release B. A receipt for C with no row must already be acknowledged.
     */
    private void recover(Player player, long expectedGeneration, List<KitReceipts.Entry> originalReceipts,
            List<KitDeliveryRecord> durable) {
        if (!same(player) || generation(player.getUniqueId()) != expectedGeneration) return;
        // A claim still in flight may be mid-delivery, so this pass backs off, unlocking but
        // staying in recovering for the timer to retry.
        if (durable.stream().anyMatch(row -> inFlight.contains(row.id()))
                || originalReceipts.stream().anyMatch(entry ->
                        entry instanceof KitReceipts.Claimed claimed
                                && inFlight.contains(claimed.deliveryId()))) {
            recoveryBusy.remove(player);
            locks.unlock(player);
            return;
        }
        Path expectedPlayerFile = playerFile(player);
        List<RecoveryStep> steps = new ArrayList<>();
        for (KitReceipts.Entry entry : originalReceipts) {
            if (!(entry instanceof KitReceipts.Claimed claimed)) continue;
            KitDeliveryRecord record = durable.stream().filter(row ->
                            row.id().equals(claimed.deliveryId())
                                    && row.claimToken().equals(claimed.token()))
                    .findFirst().orElse(null);
            if (record == null) {
                // No open claim matches this receipt; it may only be cleared once
                // the repository has acknowledged the token.
                steps.add(() -> {
                    if (!repository.claimAcknowledged(claimed.deliveryId(), claimed.token())) {
                        throw new SQLException("missing kit claim acknowledgement " + claimed.token());
                    }
                });
                continue;
            }
            // A delivered receipt must finish its open claim before it is cleared.
            steps.add(() -> {
                // Passes the snapshot receipts, formatted again, as the proof string, the same
                // value used for releases below.
                if (!finishClaim(claimed.deliveryId(), claimed.token(),
                        System.currentTimeMillis(), expectedPlayerFile,
                        KitReceipts.format(originalReceipts)))
                    throw new SQLException("kit claim ownership changed " + claimed.token());
            });
        }
        for (KitDeliveryRecord row : durable) {
            boolean received = originalReceipts.stream().anyMatch(entry ->
                    entry instanceof KitReceipts.Claimed claimed
                            && claimed.deliveryId().equals(row.id())
                            && claimed.token().equals(row.claimToken()));
            if (!received) steps.add(() -> releaseClaim(row.id(), row.claimToken(),
                    expectedPlayerFile, KitReceipts.format(originalReceipts)));
        }
        submitRecovery(player, expectedGeneration, () -> {
            try {
                for (RecoveryStep step : steps) step.run();
                onPlayer(player, () -> {
                    if (!same(player) || generation(player.getUniqueId()) != expectedGeneration) return;
                    // Only entries present when recovery began are removed, so a receipt added
                    // meanwhile survives, and the result is saved.
                    if (!originalReceipts.isEmpty()) {
                        removeReceipt(player, originalReceipts::contains);
                        player.saveData();
                    }
                    recovering.remove(player);
                    recoveryBusy.remove(player);
                    recoveryFailures.remove(player);
                    locks.unlock(player);
                }, () -> finishRecoveryRetired(player));
            } catch (SQLException exception) {
                onPlayer(player, () -> recoveryFailed(player, expectedGeneration, exception),
                        () -> finishRecoveryRetired(player));
            }
        });
    }

    /**
     * Lets a step throw SQLException, so one failure aborts the rest of the list.
     */
    @FunctionalInterface
    private interface RecoveryStep { void run() throws SQLException; }

    /**
     * Stale sessions are ignored. Each failure frees the busy flag and lock so the timer can
     * retry. The first and fifth failures are logged, and the fifth stops retries and kicks the
     * player.
     */
    private void recoveryFailed(Player player, long expectedGeneration, Exception exception) {
        if (!same(player) || generation(player.getUniqueId()) != expectedGeneration) return;
        // Receipts and open claims are left untouched.
        recoveryBusy.remove(player);
        locks.unlock(player);
        int failures = recoveryFailures.merge(player, 1, Integer::sum);
        if (failures == 1 || failures == 5) {
            plugin.logger().warning("Kit recovery postponed for " + player.getUniqueId()
                    + ": " + exception.getMessage());
        }
        if (failures >= 5) {
            // Stop retrying; the player's receipts are recovered on the next join.
            recovering.remove(player);
            player.kickPlayer("Kit recovery is temporarily unavailable; please try again shortly.");
        }
    }

    /**
     * Stale sessions are skipped; the timer picks the player up again on its next run.
     */
    private void deferRecovery(Player player) {
        if (same(player)) recovering.add(player);
    }

    /**
     * Always logs at severe. For a current session, it takes the lock and kicks only the first
     * time the player enters the quarantined set; the lock stays held until quit.
     */
    private void quarantine(Player player, String reason, @Nullable Exception exception) {
        plugin.logger().severe(reason + (exception == null ? "" : ": " + exception));
        if (same(player)) {
            locks.lock(player);
            if (quarantined.add(player)) {
                player.kickPlayer("Your inventory needs kit recovery; please reconnect shortly.");
            }
        }
    }

    /**
     * Needs a valid, enabled and unblocked kit, plus either its exact node or the wildcard.
     */
    private boolean hasKitAccess(CommandSender sender, String canonicalName) {
        return KitNames.isValid(canonicalName)
                && definitions.containsKey(canonicalName)
                && !blockedPermissions.contains(canonicalName)
                && (sender.hasPermission(PERMISSION_PREFIX + canonicalName)
                || sender.hasPermission(PERMISSION_WILDCARD));
    }

    /**
     * Registers the wildcard with an OP default if no plugin has done so, and returns the
     * registered instance.
     */
    private Permission ensureWildcardPermission() {
        PluginManager manager = plugin.getServer().getPluginManager();
        Permission wildcard = manager.getPermission(PERMISSION_WILDCARD);
        if (wildcard == null) {
            wildcard = new Permission(PERMISSION_WILDCARD, PermissionDefault.OP);
            manager.addPermission(wildcard);
        }
        return wildcard;
    }

    /**
     * A missing node is registered with a FALSE default and unblocked. A node that already exists
     * with any other default blocks the kit, logged once. A FALSE node unblocks it. Unblocked kits
     * then become true children of the wildcard, and permissibles are recalculated only when that
     * child changes.
     */
    private void ensurePermission(String rawName) {
        String name = KitNames.validate(rawName);
        PluginManager manager = plugin.getServer().getPluginManager();
        Permission wildcard = ensureWildcardPermission();
        String nodeName = PERMISSION_PREFIX + name;
        Permission exact = manager.getPermission(nodeName);
        if (exact == null) {
            manager.addPermission(new Permission(nodeName, PermissionDefault.FALSE));
            blockedPermissions.remove(name);
        } else if (exact.getDefault() != PermissionDefault.FALSE) {
            if (blockedPermissions.add(name)) {
                plugin.logger().severe("Kit access blocked: " + nodeName + " already has a "
                        + "non-false default; grant access explicitly with a false-default node");
            }
        } else {
            blockedPermissions.remove(name);
        }
        if (wildcard != null && !blockedPermissions.contains(name)
                && !Boolean.TRUE.equals(wildcard.getChildren().get(nodeName))) {
            wildcard.getChildren().put(nodeName, Boolean.TRUE);
            wildcard.recalculatePermissibles();
        }
    }

    /**
     * Adds the mail module's busy state to the local checks; the public busy below looks only at
     * this service's own state.
     */
    private boolean busyOrLocked(Player player) {
        if (locks.locked(player) || recovering.contains(player)
                || recoveryBusy.contains(player) || quarantined.contains(player)) return true;
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("mail")
                instanceof MailModule module
                && module.isEnabled() && module.mail() != null && module.mail().busy(player);
    }

    public boolean busy(Player player) {
        return locks.locked(player) || recovering.contains(player)
                || recoveryBusy.contains(player) || quarantined.contains(player);
    }

    /**
     * Runs io work. A runtime failure is handled on the player's thread, or just ends the
     * in-flight state if that thread is gone. A rejected submission is handled at once on the
     * calling thread.
     */
    private void submitCritical(
            Player player,
            UUID deliveryId,
            Runnable work,
            boolean quarantineOnFailure
    ) {
        submitCritical(player, deliveryId, work, quarantineOnFailure, () -> { });
    }

    private void submitCritical(
            Player player,
            UUID deliveryId,
            Runnable work,
            boolean quarantineOnFailure,
            Runnable failed
    ) {
        try {
            io.execute(() -> {
                try {
                    work.run();
                } catch (RuntimeException exception) {
                    failed.run();
                    onPlayer(player, () -> rejectedCritical(player, deliveryId,
                            quarantineOnFailure, exception), () -> finishInFlight(player, deliveryId));
                }
            });
        } catch (RejectedExecutionException exception) {
            failed.run();
            rejectedCritical(player, deliveryId, quarantineOnFailure, exception);
        }
    }

    /**
     * With quarantine, the lock stays held and the player is kicked; otherwise the lock is freed
     * and recovery is queued.
     */
    private void rejectedCritical(
            Player player,
            UUID deliveryId,
            boolean quarantineOnFailure,
            RuntimeException exception
    ) {
        inFlight.remove(deliveryId);
        if (quarantineOnFailure) {
            quarantine(player, "Kit operation " + deliveryId
                    + " stopped before receipt verification", exception);
        } else {
            // Leave receipts untouched and let recovery reconcile the claim.
            locks.unlock(player);
            deferRecovery(player);
            plugin.logger().warning("Kit operation " + deliveryId
                    + " awaits reconciliation: " + exception);
        }
    }

    /**
     * Any runtime failure or rejected submission counts toward the player's recovery failures, as
     * an SQL error does.
     */
    private void submitRecovery(Player player, long expectedGeneration, Runnable work) {
        try {
            io.execute(() -> {
                try {
                    work.run();
                } catch (RuntimeException exception) {
                    onPlayer(player, () -> recoveryFailed(player, expectedGeneration, exception),
                            () -> finishRecoveryRetired(player));
                }
            });
        } catch (RejectedExecutionException exception) {
            recoveryFailed(player, expectedGeneration, exception);
        }
    }

    /**
     * Used when the player's thread can no longer run the follow-up; recovering membership is left
     * for quit to clear.
     */
    private void finishRecoveryRetired(Player player) {
        recoveryBusy.remove(player);
        locks.unlock(player);
    }

    /**
     * Null when the player has no receipt tag.
     */
    private String playerReceipt(Player player) {
        return player.getPersistentDataContainer().get(receiptKey, PersistentDataType.STRING);
    }

    private Path playerFile(Player player) {
        return playerDataDirectory.resolve(player.getUniqueId() + ".dat");
    }

    private List<KitReceipts.Entry> receipts(Player player) {
        return KitReceipts.parse(player.getPersistentDataContainer()
                .get(receiptKey, PersistentDataType.STRING));
    }

    /**
     * Rewrites the whole tag; an equal entry already present is not merged, so duplicates can
     * exist.
     */
    private void addReceipt(Player player, KitReceipts.Entry entry) {
        List<KitReceipts.Entry> entries = new ArrayList<>(receipts(player));
        entries.add(entry);
        player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING,
                KitReceipts.format(entries));
    }

    /**
     * Skips stale sessions and writes nothing when no entry matched. When the last entry goes, the
     * tag is removed rather than left empty.
     */
    private void removeReceipt(Player player, Predicate<KitReceipts.Entry> removed) {
        if (!same(player)) return;
        List<KitReceipts.Entry> entries = new ArrayList<>(receipts(player));
        if (entries.removeIf(removed)) {
            if (entries.isEmpty()) {
                player.getPersistentDataContainer().remove(receiptKey);
            } else {
                player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING,
                        KitReceipts.format(entries));
            }
        }
    }

    /**
     * Compares by identity, so a reconnect with a new Player object makes the old reference stale
     * even though the UUID matches.
     */
    private boolean same(Player player) {
        return !closed && player.isOnline()
                && plugin.getServer().getPlayer(player.getUniqueId()) == player;
    }

    /**
     * A null, air or non-positive cursor counts as empty; anything else blocks claims, since
     * delivery would have no plan for it.
     */
    private boolean emptyCursor(Player player) {
        ItemStack cursor = player.getItemOnCursor();
        return cursor == null || cursor.getType().isAir() || cursor.getAmount() <= 0;
    }

    private long generation(UUID playerId) {
        return generations.getOrDefault(playerId, -1L);
    }

    private void failIfArmed() throws SQLException {
        if (FaultInjection.trip(FAULT_WRITE_FAIL)) throw new SQLException("fault " + FAULT_WRITE_FAIL);
    }

    /**
     * Exactly one of action or cancelled runs, guarded by the done flag. Cancelled runs when the
     * service is closed, when scheduling throws, when the task is retired, or on Folia when no
     * handle is returned.
     */
    private void onPlayer(Player player, Runnable action, Runnable cancelled) {
        if (closed) {
            cancelled.run();
            return;
        }
        AtomicBoolean done = new AtomicBoolean();
        Runnable once = () -> {
            if (done.compareAndSet(false, true)) cancelled.run();
        };
        try {
            TaskHandle handle = BukkitServerThread.runFor(plugin, plugin.getScheduler(),
                    player, () -> {
                        if (done.compareAndSet(false, true)) {
                            if (closed) cancelled.run(); else {
                                action.run();
                            }
                        }
                    }, once, 0L);
            if (BukkitServerThread.isFolia() && handle == TaskHandle.NONE) once.run();
        } catch (RuntimeException exception) {
            plugin.logger().warning("Kit could not schedule player work for "
                    + player.getName() + ": " + exception.getMessage());
            once.run();
        }
    }

    /**
     * Runs inline unless, on Folia, the caller is not on the player's thread; then it defers
     * through onPlayer.
     */
    private void onPlayerNow(Player player, Runnable action, Runnable cancelled) {
        if (closed) {
            cancelled.run();
            return;
        }
        if (BukkitServerThread.isFolia()
                && !BukkitServerThread.entity(plugin, player).isServerThread()) {
            onPlayer(player, action, cancelled);
            return;
        }
        action.run();
    }

    /**
     * No cancel branch: work for a player whose thread is gone is dropped, and console work runs
     * on the server thread only while open.
     */
    private void onSender(CommandSender sender, Runnable action) {
        if (closed) return;
        if (sender instanceof Player player) onPlayer(player, action, () -> {});
        else plugin.getScheduler().runOnServer(() -> {
            if (!closed) action.run();
        });
    }

    /**
     * Delivered on the sender's own thread, and dropped when the service is closed or the player's
     * session is stale.
     */
    private void send(CommandSender sender, Messages message, String... replacements) {
        if (closed) return;
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender, () -> {
            if (closed || sender instanceof Player player && !same(player)) return;
            plugin.getMessageManager().send(sender, message, replacements);
        });
    }

    /**
     * Restores the interrupt flag so the io thread's owner still sees it.
     */
    private static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Rounds up to whole seconds with a minimum of one, and omits zero units. For example, 90,500
     * ms becomes 91 s, giving "1m 31s"; 3,600,000 ms gives "1h"; 0 gives "1s".
     */
    public static String formatDuration(long milliseconds) {
        long seconds = Math.max(1L, (milliseconds + 999L) / 1000L);
        long days = seconds / 86_400;
        seconds %= 86_400;
        long hours = seconds / 3_600;
        seconds %= 3_600;
        long minutes = seconds / 60;
        seconds %= 60;
        StringBuilder builder = new StringBuilder();
        if (days > 0L) builder.append(days).append("d ");
        if (hours > 0L) builder.append(hours).append("h ");
        if (minutes > 0L) builder.append(minutes).append("m ");
        if (seconds > 0L || builder.isEmpty()) builder.append(seconds).append("s");
        return builder.toString().trim();
    }
}
