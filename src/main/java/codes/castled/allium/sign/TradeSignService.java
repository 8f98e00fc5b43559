/*
 * Runs trade signs where an owner stocks one offer (items or money) and customers pay with
 * another, with each sign's stock, earnings and version kept in a repository. Database and economy
 * calls run on the `io` executor. Money that must be taken from a player goes through
 * PaidActionService live requests, which take a guard, an operation callback and a completion
 * callback; payouts use direct synchronous deposits. Inventory and block changes are handed back
 * through onPlayer and onSignRegion, which under Folia may run a failure branch instead. busySigns
 * and busyPlayers work as try-locks taken before queued work starts and freed on each exit path,
 * and closed is re-checked before queued steps touch signs.
 */
package codes.castled.allium.sign;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.EconomyRequest;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidActionOutcome;
import codes.castled.allium.economy.PaidActionResult;
import codes.castled.allium.economy.PaidActionService;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Handles trade signs that exchange items or money. {@link #closed} stops queued work from
 * touching signs or records after close.
 */
public final class TradeSignService implements AutoCloseable {
    private final PluginStart plugin;
    private final TradeSignRepository repository;
    /**
     * Every repository and deposit call in this class, except those of handleBreak, runs here. The
     * pool can reject work, so each execute is wrapped to catch RejectedExecutionException and undo
     * what the caller already did.
     */
    private final Executor io;
    /**
     * Built on the same executor, so paid actions and plain repository tasks share one queue.
     */
    private final PaidActionService actions;
    /**
     * Sign ids with an interaction or break in progress. A failed add means the sign is taken, and
     * the caller answers with ECO_BUSY instead of waiting.
     */
    private final Set<UUID> busySigns = ConcurrentHashMap.newKeySet();
    /**
     * Player ids with an interaction in progress, so a player runs one trade at a time. Only
     * interact takes this lock, and its release runnable frees it.
     */
    private final Set<UUID> busyPlayers = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public TradeSignService(PluginStart plugin, TradeSignRepository repository) {
        // The executor is named "Allium-TradeSign" and obtained from the plugin scheduler; the
        // package-private constructor lets a caller pass any executor.
        this(plugin, repository, plugin.getScheduler().boundedPool("Allium-TradeSign", 1, 128));
    }

    TradeSignService(PluginStart plugin, TradeSignRepository repository, Executor io) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.repository = Objects.requireNonNull(repository, "repository");
        this.io = Objects.requireNonNull(io, "io");
        // The paid-action service is created here and owned by this instance; close() closes it.
        this.actions = new PaidActionService(plugin, io);
    }

    public TradeSignRepository repository() {
        return repository;
    }

    @Override
    public void close() {
        // closed is set before anything else, so queued tasks that check it afterwards back out.
        // Clearing the busy sets drops locks still held by in-flight work; their later release
        // calls remove ids that are absent, which has no effect.
        closed = true;
        actions.close();
        busySigns.clear();
        busyPlayers.clear();
    }

    // —— Setup ————————————————————————————————————————————————————————————

    /**
     * Persists a new item-stocked trade sign whose items were already taken from the owner.
     * On any failure the items are restored.
     */
    void createItemStocked(Player player, Block signBlock, Side side, TradeSignSpec spec, SignIdentity identity,
            List<ItemStack> reservedItems, NamespacedKey key, String[] expected) {
        // The creating player's uuid becomes the record's owner id, and the name is read now, on
        // the calling thread.
        UUID operation = player.getUniqueId();
        String ownerName = player.getName();
        // The record is built before queuing, with stock at the spec's initial stock, earnings 0
        // and version 1 (see newRecord).
        TradeSignRepository.TradeSignRecord record = newRecord(identity.id(), operation, ownerName, signBlock, side, spec);
        try {
            // Order: persist the record, then tag the sign on its region thread. If the sign no
            // longer matches, the record is deleted and the reserved items go back to the player.
            io.execute(() -> {
                try {
                    repository.create(record);
                } catch (SQLException | RuntimeException exception) {
                    plugin.logger().warning("Could not create trade sign " + identity.id() + ": " + exception.getMessage());
                    // Restoring items touches the inventory, so it is handed to the player's
                    // thread.
                    onPlayer(player, () -> {
                        PaidSignService.restoreItems(player, reservedItems);
                        plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR);
                    }, () -> {
                    });
                    return;
                }
                // The failure branch (chunk not loaded or region task refused under Folia) rolls
                // back the same way as a mismatched sign.
                onSignRegion(signBlock, () -> {
                    // The sign must still be a sign block whose lines on this side equal the text
                    // seen when creation began. A broken or edited sign must not receive the
                    // identity tag of a stocked record.
                    if (closed || !(signBlock.getState() instanceof Sign state) || !Arrays.equals(state.getSide(side).getLines(), expected)) {
                        rollbackCreatedSign(identity.id(), player, reservedItems);
                        return;
                    }
                    // The encoded identity in the sign's persistent data is what later lets
                    // interact and handleBreak find this record. update(false, false) writes the
                    // state without forcing and without physics updates.
                    state.getPersistentDataContainer().set(key, PersistentDataType.STRING, identity.encode());
                    state.update(false, false);
                    onPlayer(player, () -> plugin.getMessageManager().send(player, Messages.SIGN_TRADE_CREATED,
                            "{stock}", formatAmount(spec.give(), spec.initialStock())), () -> {
                            });
                }, () -> rollbackCreatedSign(identity.id(), player, reservedItems));
            });
        } catch (RejectedExecutionException exception) {
            // Nothing was queued or persisted, so returning the items on the calling thread is the
            // whole rollback.
            PaidSignService.restoreItems(player, reservedItems);
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
        }
    }

    /**
     * Funds a money-stocked trade sign through a live payment; the record is created and the sign
     * tagged before the payment is reported as delivered.
     */
    void createMoneyStocked(Player player, Block signBlock, Side side, TradeSignSpec spec, SignIdentity identity,
            NamespacedKey key, String[] expected) {
        // Unlike the item path, every funding attempt gets a fresh random operation id.
        UUID operation = UUID.randomUUID();
        // The initial stock is used directly as the money amount in minor units.
        Money amount = new Money(spec.initialStock());
        String formatted = display().format(amount);
        // The fingerprint combines the action kind, the sign id and the stock amount.
        String fingerprint = EconomyReservations.fingerprint("TRADE_SIGN_CREATE", identity.id().toString(),
                Long.toString(spec.initialStock()));
        // The guard supplier makes the request valid only while the service is open and the player
        // is online. The operation callback persists and tags, and the completion callback reports
        // the result to the player.
        actions.execute(new PaidActionService.LiveRequest(
                EconomyReservations.Kind.SIGN, operation, player, amount, fingerprint,
                "Trade sign funding", () -> !closed && player.isOnline(), (valid, operationResult) -> {
                    // The guard is checked again when the operation runs, because the player can
                    // leave between reserving and running.
                    if (!valid.getAsBoolean()) {
                        operationResult.accept(PaidActionOutcome.refused("refused"));
                        return;
                    }
                    // The record is created inside the operation, so nothing is persisted unless
                    // the paid action got this far.
                    TradeSignRepository.TradeSignRecord record = newRecord(identity.id(), player.getUniqueId(), player.getName(),
                            signBlock, side, spec);
                    try {
                        repository.create(record);
                    } catch (SQLException | RuntimeException exception) {
                        plugin.logger().warning("Could not persist funded trade sign " + identity.id() + ": " + exception.getMessage());
                        // A storage failure reports refused instead of delivered.
                        operationResult.accept(PaidActionOutcome.refused("refused"));
                        return;
                    }
                    onSignRegion(signBlock, () -> {
                        if (closed || !(signBlock.getState() instanceof Sign state) || !Arrays.equals(state.getSide(side).getLines(), expected)) {
                            // The record is removed before refusing, so no stored stock is left
                            // without a tagged sign pointing at it.
                            deleteQuietly(identity.id());
                            operationResult.accept(PaidActionOutcome.refused("refused"));
                            return;
                        }
                        state.getPersistentDataContainer().set(key, PersistentDataType.STRING, identity.encode());
                        state.update(false, false);
                        // Delivered is reported only after the tag is written, so the sign is
                        // tagged before the payment is treated as delivered.
                        operationResult.accept(PaidActionOutcome.delivered());
                    }, () -> {
                        deleteQuietly(identity.id());
                        operationResult.accept(PaidActionOutcome.refused("refused"));
                    });
                }, result -> {
                    // Any status other than CAPTURED leads here. The sign's first line is marked
                    // red, but only if its text is still the original, and then the status is
                    // explained.
                    if (result.status() == PaidActionResult.Status.CAPTURED) {
                        plugin.getMessageManager().send(player, Messages.SIGN_TRADE_CREATED, "{stock}", formatted);
                    } else {
                        markSignUnfunded(signBlock, side, expected);
                        handlePaidFailure(player, formatted, result);
                    }
                }, true));
    }

    // —— Interaction ——————————————————————————————————————————————————————

    void interact(Player player, Block signBlock, Side side, SignIdentity decoded, BooleanSupplier validSession,
            Function<String, ItemStack> itemResolver) {
        // A closed service ignores clicks without any message.
        if (closed) {
            return;
        }
        // The player's uuid keys the busyPlayers lock and is compared with the encoded owner to
        // choose the owner or customer path.
        UUID operation = player.getUniqueId();
        UUID signId = decoded.id();
        TradeSignSpec.Encoded signEncoded;
        try {
            // The argument is decoded before any lock or I/O, so a malformed tag leaves no lock
            // behind.
            signEncoded = TradeSignSpec.decodeArgument(decoded.argument());
        } catch (IllegalArgumentException exception) {
            return; // fail closed before any I/O
        }
        if (UtilitySupport.isInventoryBusy(plugin, player)) {
            plugin.getMessageManager().send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        // The player lock is taken first, then the sign lock. If the sign is busy, the player lock
        // just taken is given back.
        if (!busyPlayers.add(operation)) {
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
            return;
        }
        if (!busySigns.add(signId)) {
            busyPlayers.remove(operation);
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
            return;
        }
        // Both locks are freed together. Every branch below, including scheduling failures and the
        // paths inside handleOwner and handleCustomer, runs this on its way out.
        Runnable release = () -> {
            busySigns.remove(signId);
            busyPlayers.remove(operation);
        };
        try {
            io.execute(() -> {
                Optional<TradeSignRepository.TradeSignRecord> loaded;
                try {
                    // The record is loaded on the io thread, and either failure frees both locks
                    // before the player is told.
                    loaded = repository.load(signId);
                } catch (SQLException | RuntimeException exception) {
                    release.run();
                    onPlayer(player, () -> plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR), () -> {
                    });
                    return;
                }
                if (loaded.isEmpty()) {
                    release.run();
                    onPlayer(player, () -> plugin.getMessageManager().send(player, Messages.SIGN_TRADE_MISSING), () -> {
                    });
                    return;
                }
                TradeSignRepository.TradeSignRecord record = loaded.get();
                // Back on the player's thread, the session is checked again because the load was
                // asynchronous. The failure runnable is release, so a player task refused under
                // Folia still unlocks.
                onPlayer(player, () -> {
                    if (closed || !player.isOnline() || !validSession.getAsBoolean()) {
                        release.run();
                        return; // session no longer valid
                    }
                    // Ownership comes from the owner uuid encoded in the sign's tag, not from the
                    // loaded record.
                    if (operation.equals(signEncoded.ownerUuid())) {
                        handleOwner(player, signBlock, side, record, validSession, itemResolver, release);
                    } else {
                        handleCustomer(player, signBlock, side, record, validSession, itemResolver, release);
                    }
                }, release);
            });
        } catch (RejectedExecutionException exception) {
            release.run();
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
        }
    }

    /**
     * Reclaims the contents of a broken trade sign and returns whether the break may proceed.
     * Item stock and earnings go to the breaker's inventory only after a fit check; money stock
     * and earnings are deposited to the owner's balance, and a refused deposit cancels the break.
     */
    boolean handleBreak(Player player, SignIdentity decoded, Function<String, ItemStack> itemResolver) {
        // Everything here, including the repository load, deleteAndReclaim and the money refund,
        // runs synchronously on the calling thread.
        TradeSignSpec.Encoded signEncoded;
        try {
            signEncoded = TradeSignSpec.decodeArgument(decoded.argument());
        } catch (IllegalArgumentException exception) {
            return true; // undecodable argument: allow the break
        }
        // Owners without permission are refused silently, while a non-owner without the others
        // permission gets a message.
        boolean owner = player.getUniqueId().equals(signEncoded.ownerUuid());
        if (owner) {
            if (!player.hasPermission("allium.signs.break.trade")) {
                return false;
            }
        } else if (!player.hasPermission("allium.signs.break.trade.others")) {
            plugin.getMessageManager().send(player, Messages.SIGN_TRADE_NOT_OWNER);
            return false;
        }
        UUID signId = decoded.id();
        // Only the sign lock is taken here. A break during a pending interaction is refused and
        // returns false.
        if (!busySigns.add(signId)) {
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
            return false;
        }
        try {
            TradeSignRepository.TradeSignRecord record;
            try {
                Optional<TradeSignRepository.TradeSignRecord> loaded = repository.load(signId);
                if (loaded.isEmpty()) {
                    return true; // record already gone: nothing to reclaim, let the sign drop normally
                }
                record = loaded.get();
                // A sign holding stock or earnings may be broken only by its owner, and only when
                // every item portion resolves and fits.
                if (record.stockAmount() > 0L || record.earnedAmount() > 0L) {
                    if (!owner) {
                        plugin.getMessageManager().send(player, Messages.SIGN_TRADE_BREAK_NOT_EMPTY_OTHER, "{owner}", record.ownerName());
                        return false;
                    }
                    // A template is resolved only for a side that is an item with a positive
                    // amount. The separate flags below tell "nothing to return" apart from "item
                    // spec could not be resolved" (null template).
                    ItemStack giveTemplate = record.giveKind() == TradeSignSpec.Kind.ITEM && record.stockAmount() > 0L
                            ? itemResolver.apply(record.giveItem()) : null;
                    ItemStack payTemplate = record.payKind() == TradeSignSpec.Kind.ITEM && record.earnedAmount() > 0L
                            ? itemResolver.apply(record.payItem()) : null;
                    boolean giveItem = record.giveKind() == TradeSignSpec.Kind.ITEM && record.stockAmount() > 0L;
                    boolean payItem = record.payKind() == TradeSignSpec.Kind.ITEM && record.earnedAmount() > 0L;
                    if ((giveItem && giveTemplate == null) || (payItem && payTemplate == null)) {
                        plugin.getMessageManager().send(player, Messages.SIGN_TRADE_BREAK_COLLECT_FIRST);
                        return false;
                    }
                    // The fit check works on storage contents only, so armour and off-hand slots
                    // are not counted as room.
                    ItemStack[] contents = player.getInventory().getStorageContents();
                    if (!canFitBoth(contents, giveTemplate, giveItem ? record.stockAmount() : 0L,
                            payTemplate, payItem ? record.earnedAmount() : 0L)) {
                        plugin.getMessageManager().send(player, Messages.SIGN_TRADE_BREAK_COLLECT_FIRST);
                        return false;
                    }
                }
                // The amounts delivered come from the reclaim result and its snapshot taken at
                // deletion, not from the record loaded above.
                Optional<TradeSignRepository.ReclaimResult> reclaimed = repository.deleteAndReclaim(signId);
                if (reclaimed.isEmpty()) {
                    return true; // already removed concurrently
                }
                TradeSignRepository.ReclaimResult result = reclaimed.get();
                record = result.snapshot();
                long moneyRefund = 0L;
                if (record.giveKind() == TradeSignSpec.Kind.ITEM && result.stockAmount() > 0L) {
                    ItemStack item = itemResolver.apply(record.giveItem());
                    if (item != null) {
                        PaidSignService.deliverItems(player, item, (int) result.stockAmount());
                    }
                } else if (record.giveKind() == TradeSignSpec.Kind.MONEY && result.stockAmount() > 0L) {
                    // Money stock and money earnings are summed into a single refund in minor
                    // units.
                    moneyRefund += result.stockAmount();
                }
                if (record.payKind() == TradeSignSpec.Kind.ITEM && result.earnedAmount() > 0L) {
                    ItemStack item = itemResolver.apply(record.payItem());
                    if (item != null) {
                        PaidSignService.deliverItems(player, item, (int) result.earnedAmount());
                    }
                } else if (record.payKind() == TradeSignSpec.Kind.MONEY && result.earnedAmount() > 0L) {
                    moneyRefund += result.earnedAmount();
                }
                if (moneyRefund > 0L) {
                    long refund = moneyRefund;
                    UUID ownerId = record.ownerUuid();
                    UUID reclaimedSignId = record.signId();
                    // The deposit goes to the owner id from the snapshot and runs here, so a
                    // refused refund puts the money (not the items delivered above) back on the
                    // sign and cancels the break.
                    if (!depositRefundOnBreak(player, ownerId, reclaimedSignId, refund)) {
                        repository.create(new TradeSignRepository.TradeSignRecord(reclaimedSignId, ownerId, record.ownerName(),
                                record.worldName(), record.x(), record.y(), record.z(), record.side(),
                                record.payKind(), record.payItem(), record.payAmount(),
                                record.giveKind(), record.giveItem(), record.giveAmount(),
                                record.giveKind() == TradeSignSpec.Kind.MONEY ? result.stockAmount() : 0L,
                                record.payKind() == TradeSignSpec.Kind.MONEY ? result.earnedAmount() : 0L, 1L, 0L));
                        return false;
                    }
                }
                // The reclaimed message is sent only when something was actually returned.
                if (result.stockAmount() > 0L || result.earnedAmount() > 0L) {
                    plugin.getMessageManager().send(player, Messages.SIGN_TRADE_RECLAIMED);
                }
                return true;
            } catch (SQLException | RuntimeException exception) {
                plugin.logger().warning("Could not process break for trade sign " + signId + ": " + exception.getMessage());
                plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR);
                return false;
            }
        } finally {
            // The sign lock is freed on every return above, including the early permission-free
            // paths after it was taken.
            busySigns.remove(signId);
        }
    }

    /**
     * Pure fit check for combined reclaim: simulates delivering the give stock first, then checks
     * the earnings against the result, so both deliveries share the same free space.
     */
    static boolean canFitBoth(ItemStack[] contents, @Nullable ItemStack giveTemplate, long giveAmount,
            @Nullable ItemStack payTemplate, long payAmount) {
        // canFit takes an int count, so amounts above Integer.MAX_VALUE fail outright.
        if (giveAmount > Integer.MAX_VALUE || payAmount > Integer.MAX_VALUE) {
            return false;
        }
        // When at most one side has something to deliver, a single canFit for that side decides,
        // and with nothing on either side the answer is true.
        if (!(giveTemplate != null && giveAmount > 0L) || !(payTemplate != null && payAmount > 0L)) {
            if (giveTemplate != null && giveAmount > 0L) {
                return PaidSignService.canFit(contents, giveTemplate, (int) giveAmount);
            }
            if (payTemplate != null && payAmount > 0L) {
                return PaidSignService.canFit(contents, payTemplate, (int) payAmount);
            }
            return true;
        }
        // For the same item, both amounts go into one check. For example, 40 stock plus 30
        // earnings of one item means room for 70 is needed, and a combined total above the int
        // range fails.
        if (matches(giveTemplate, payTemplate)) {
            long combined = giveAmount + payAmount;
            return combined <= Integer.MAX_VALUE && PaidSignService.canFit(contents, giveTemplate, (int) combined);
        }
        // Different items: the give delivery is simulated on detached copies; the real inventory
        // is never mutated by the check.
        ItemStack[] simulated = new ItemStack[contents.length];
        // With no server running, copies keep only type and amount, and matches compares types
        // only.
        boolean live = Bukkit.getServer() != null;
        for (int i = 0; i < contents.length; i++) {
            simulated[i] = contents[i] == null ? null
                    : (live ? contents[i].clone() : new ItemStack(contents[i].getType(), contents[i].getAmount()));
        }
        int giveRemaining = (int) giveAmount;
        // The floor of 1 keeps a reported max stack size of 0 from stopping the loops.
        int maxStack = Math.max(1, giveTemplate.getMaxStackSize());
        // Partial stacks of the give item are topped up first. For example, a slot holding 60 with
        // a max of 64 takes 4 of 10, leaving 6.
        for (int i = 0; i < simulated.length && giveRemaining > 0; i++) {
            if (simulated[i] != null && !simulated[i].getType().isAir()
                    && matches(giveTemplate, simulated[i]) && simulated[i].getAmount() < maxStack) {
                int room = Math.min(giveRemaining, maxStack - simulated[i].getAmount());
                simulated[i].setAmount(simulated[i].getAmount() + room);
                giveRemaining -= room;
            }
        }
        // The rest goes into empty or air slots in chunks of at most maxStack. For example, 70
        // left at 64 per stack uses two empty slots (64 then 6).
        for (int i = 0; i < simulated.length && giveRemaining > 0; i++) {
            if (simulated[i] == null || simulated[i].getType().isAir()) {
                int chunk = Math.min(giveRemaining, maxStack);
                // In the live branch the clone keeps the template's metadata, and its amount is
                // set to the chunk on the next line.
                ItemStack placed = live ? giveTemplate.clone() : new ItemStack(giveTemplate.getType(), chunk);
                placed.setAmount(chunk);
                simulated[i] = placed;
                giveRemaining -= chunk;
            }
        }
        // The earnings must fit into what the simulated give delivery left, and any give remainder
        // fails the check.
        return giveRemaining == 0 && PaidSignService.canFit(simulated, payTemplate, (int) payAmount);
    }

    /**
     * With a server, isSimilar compares type and metadata but ignores amount. Without one, only
     * material types are compared.
     */
    private static boolean matches(ItemStack left, ItemStack right) {
        return Bukkit.getServer() != null ? left.isSimilar(right) : left.getType() == right.getType();
    }

    private void handleOwner(Player player, Block signBlock, Side side, TradeSignRepository.TradeSignRecord record,
            BooleanSupplier validSession, Function<String, ItemStack> itemResolver, Runnable release) {
        // Runs on the player's thread with both locks held, and each branch ends by calling
        // release directly or from a later callback.
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack giveTemplate = record.giveKind() == TradeSignSpec.Kind.ITEM ? itemResolver.apply(record.giveItem()) : null;
        // Sneaking, or clicking with the give item in hand, means restock. Any other click
        // collects earnings or shows status.
        boolean holdingGiveItem = giveTemplate != null && hand != null && !hand.getType().isAir() && matches(giveTemplate, hand);
        if (player.isSneaking() || holdingGiveItem) {
            if (record.giveKind() == TradeSignSpec.Kind.ITEM) {
                ItemStack template = giveTemplate;
                if (template == null) {
                    release.run();
                    return;
                }
                int available = PaidSignService.countMatching(player.getInventory().getStorageContents(), template);
                // A held stack restocks up to that stack's size; sneaking restocks one give unit.
                // Both are capped by what the inventory holds. For example, a held 32 with 50 in
                // total gives 32, and sneaking with giveAmount 16 but only 10 held gives 10.
                int amount = holdingGiveItem
                        ? Math.min(hand.getAmount(), available)
                        : Math.min((int) Math.min(Integer.MAX_VALUE, record.giveAmount()), available);
                if (amount <= 0) {
                    release.run();
                    plugin.getMessageManager().send(player, Messages.SIGN_SELL_NOT_ENOUGH, "{amount}",
                            Long.toString(record.giveAmount()), "{item}", itemLabel(template, record.giveItem()), "{available}", "0");
                    return;
                }
                // Items are removed before the database write and returned on every failure path
                // below.
                List<ItemStack> removed = PaidSignService.removeMatching(player, template, amount);
                try {
                    io.execute(() -> {
                        try {
                            Optional<TradeSignRepository.TradeSignRecord> updated =
                                    repository.applyDelta(record.signId(), amount, 0L);
                            if (updated.isEmpty()) {
                                release.run();
                                onPlayer(player, () -> {
                                    PaidSignService.restoreItems(player, removed);
                                    plugin.getMessageManager().send(player, Messages.SIGN_TRADE_MISSING);
                                }, () -> {
                                });
                                return;
                            }
                            TradeSignRepository.TradeSignRecord after = updated.get();
                            // updateSignLines schedules its own region task, so it can be called
                            // from the io thread.
                            updateSignLines(signBlock, side, after);
                            release.run();
                            onPlayer(player, () -> plugin.getMessageManager().send(player, Messages.SIGN_TRADE_RESTOCKED,
                                    "{added}", Integer.toString(amount), "{item}", itemLabel(template, record.giveItem()),
                                    "{stock}", Long.toString(after.stockAmount())), () -> {
                                    });
                        } catch (SQLException | RuntimeException exception) {
                            release.run();
                            onPlayer(player, () -> {
                                PaidSignService.restoreItems(player, removed);
                                plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR);
                            }, () -> {
                            });
                        }
                    });
                } catch (RejectedExecutionException exception) {
                    release.run();
                    PaidSignService.restoreItems(player, removed);
                    plugin.getMessageManager().send(player, Messages.ECO_BUSY);
                }
                return;
            }
            // For a money give, one restock deposits exactly one give unit (giveAmount in minor
            // units) into the sign's stock.
            Money deposit = new Money(record.giveAmount());
            String formatted = display().format(deposit);
            UUID operation = UUID.randomUUID();
            // The fingerprint includes the record version as loaded, so it changes whenever the
            // stored version differs.
            String fingerprint = EconomyReservations.fingerprint("TRADE_SIGN_FUND", record.signId().toString(),
                    Long.toString(record.version()));
            actions.execute(new PaidActionService.LiveRequest(
                    EconomyReservations.Kind.SIGN, operation, player, deposit, fingerprint,
                    "Trade sign restock", () -> !closed && validSession.getAsBoolean(), (valid, operationResult) -> {
                        if (!valid.getAsBoolean()) {
                            operationResult.accept(PaidActionOutcome.refused("refused"));
                            return;
                        }
                        try {
                            Optional<TradeSignRepository.TradeSignRecord> updated =
                                    repository.applyDelta(record.signId(), deposit.minor(), 0L);
                            if (updated.isEmpty()) {
                                operationResult.accept(PaidActionOutcome.refused("refused"));
                                return;
                            }
                            updateSignLines(signBlock, side, updated.get());
                            operationResult.accept(PaidActionOutcome.delivered());
                        } catch (SQLException | RuntimeException exception) {
                            operationResult.accept(PaidActionOutcome.refused("refused"));
                        }
                    }, result -> {
                        // Release happens in the completion callback, so the locks cover the whole
                        // paid action, including failures.
                        release.run();
                        if (result.status() == PaidActionResult.Status.CAPTURED) {
                            plugin.getMessageManager().send(player, Messages.SIGN_TRADE_FUNDED, "{amount}", formatted);
                        } else {
                            handlePaidFailure(player, formatted, result);
                        }
                    }, true));
            return;
        }
        // With no earnings, the owner only sees a status line with current stock and zero earned.
        if (record.earnedAmount() <= 0L) {
            release.run();
            plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STATUS, "{stock}",
                    formatAmount(record.giveOffer(), record.stockAmount()), "{earned}", formatAmount(record.payOffer(), 0L));
            return;
        }
        if (record.payKind() == TradeSignSpec.Kind.ITEM) {
            ItemStack template = itemResolver.apply(record.payItem());
            if (template == null) {
                release.run();
                return;
            }
            // Only as many items as fit are collected. For example, 200 earned with room for 128
            // collects 128 and leaves 72 on the sign.
            int capacity = PaidSignService.maxFit(player.getInventory().getStorageContents(), template);
            if (capacity <= 0) {
                release.run();
                plugin.getMessageManager().send(player, Messages.SIGN_BUY_INVENTORY_FULL, "{amount}",
                        Long.toString(record.earnedAmount()), "{item}", itemLabel(template, record.payItem()));
                return;
            }
            try {
                io.execute(() -> {
                    try {
                        Optional<TradeSignRepository.CollectResult> collect = repository.collectEarned(record.signId(), capacity);
                        // Nothing to collect frees the locks without a message.
                        if (collect.isEmpty() || collect.get().collected() <= 0L) {
                            release.run();
                            return;
                        }
                        int collected = (int) collect.get().collected();
                        // If the delivery task cannot run, the collected count is added back to
                        // the sign's earnings.
                        onPlayer(player, () -> {
                            PaidSignService.deliverItems(player, template, collected);
                            release.run();
                            plugin.getMessageManager().send(player, Messages.SIGN_TRADE_COLLECTED_ITEMS,
                                    "{amount}", Integer.toString(collected), "{item}", itemLabel(template, record.payItem()));
                        }, () -> {
                            restoreEarnedQuietly(record.signId(), collected);
                            release.run();
                        });
                    } catch (SQLException | RuntimeException exception) {
                        release.run();
                        onPlayer(player, () -> plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR), () -> {
                        });
                    }
                });
            } catch (RejectedExecutionException exception) {
                release.run();
                plugin.getMessageManager().send(player, Messages.ECO_BUSY);
            }
            return;
        }
        // Money earnings are collected in full (the cap is Long.MAX_VALUE) and deposited
        // synchronously on the io thread.
        try {
            io.execute(() -> {
                // Declared outside the try, so the catch block knows whether earnings were already
                // taken out and need to be put back.
                long collected = 0L;
                try {
                    Optional<TradeSignRepository.CollectResult> collect = repository.collectEarned(record.signId(), Long.MAX_VALUE);
                    if (collect.isEmpty() || collect.get().collected() <= 0L) {
                        release.run();
                        return;
                    }
                    collected = collect.get().collected();
                    Money payout = new Money(collected);
                    UUID operation = UUID.randomUUID();
                    EconomyResult.Mutation deposit = depositMoney(operation, "TRADE_SIGN_COLLECT", player.getUniqueId(), payout);
                    if (deposit instanceof EconomyResult.Committed) {
                        release.run();
                        onPlayer(player, () -> plugin.getMessageManager().send(player, Messages.SIGN_TRADE_COLLECTED_MONEY,
                                "{amount}", display().format(payout)), () -> {
                                });
                    } else if (deposit instanceof EconomyResult.Unknown) {
                        // Outcome unknown: the earnings stay collected and the operation id is reported.
                        release.run();
                        plugin.logger().warning("Trade sign collect deposit unknown for " + player.getName()
                                + " (sign=" + record.signId() + ", op=" + operation + ", minor=" + collected + ").");
                        onPlayer(player, () -> plugin.getMessageManager().send(player, Messages.ECO_UNKNOWN,
                                "{operation}", operation.toString()), () -> {
                                });
                    } else {
                        // Any result other than committed or unknown (such as rejected or
                        // unavailable) adds the earnings back before the player is told why.
                        long restoreAmount = collected;
                        restoreEarnedQuietly(record.signId(), restoreAmount);
                        release.run();
                        onPlayer(player, () -> {
                            if (deposit instanceof EconomyResult.Rejected rejected) {
                                EconomyRuntime.sendRefusal(plugin, player, rejected.reason());
                            } else {
                                plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
                            }
                        }, () -> {
                        });
                    }
                } catch (SQLException | RuntimeException exception) {
                    // Earnings are put back only if the exception came after the collect
                    // succeeded.
                    if (collected > 0L) {
                        restoreEarnedQuietly(record.signId(), collected);
                    }
                    release.run();
                    onPlayer(player, () -> plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR), () -> {
                    });
                }
            });
        } catch (RejectedExecutionException exception) {
            release.run();
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
        }
    }

    private void handleCustomer(Player player, Block signBlock, Side side, TradeSignRepository.TradeSignRecord record,
            BooleanSupplier validSession, Function<String, ItemStack> itemResolver, Runnable release) {
        // The stock must cover one full give unit; partial trades are not offered.
        if (record.stockAmount() < record.giveAmount()) {
            release.run();
            plugin.getMessageManager().send(player, Messages.SIGN_TRADE_OUT_OF_STOCK);
            return;
        }
        // The customer pays money and receives the sign's items.
        if (record.payKind() == TradeSignSpec.Kind.MONEY && record.giveKind() == TradeSignSpec.Kind.ITEM) {
            ItemStack template = itemResolver.apply(record.giveItem());
            if (template == null) {
                release.run();
                return;
            }
            int requested = (int) record.giveAmount();
            String itemText = itemLabel(template, record.giveItem());
            // The fit is checked before any payment starts, and again inside the operation because
            // the inventory can change while the payment is reserved.
            if (!PaidSignService.canFit(player.getInventory().getStorageContents(), template, requested)) {
                release.run();
                plugin.getMessageManager().send(player, Messages.SIGN_BUY_INVENTORY_FULL,
                        "{amount}", Integer.toString(requested), "{item}", itemText);
                return;
            }
            Money price = new Money(record.payAmount());
            String formatted = display().format(price);
            UUID operation = UUID.randomUUID();
            // A version-based fingerprint, as for restocking, tied to the record as loaded.
            String fingerprint = EconomyReservations.fingerprint("TRADE_SIGN_BUY", record.signId().toString(),
                    Long.toString(record.version()));
            actions.execute(new PaidActionService.LiveRequest(
                    EconomyReservations.Kind.SIGN, operation, player, price, fingerprint,
                    "Trade sign purchase", () -> !closed && validSession.getAsBoolean(), (valid, operationResult) -> {
                        // The guard, the inventory lock and the fit are all checked again at
                        // operation time, before any stock changes.
                        if (!valid.getAsBoolean() || UtilitySupport.isInventoryBusy(plugin, player)
                                || !PaidSignService.canFit(player.getInventory().getStorageContents(), template, requested)) {
                            operationResult.accept(PaidActionOutcome.refused("refused"));
                            return;
                        }
                        try {
                            Optional<TradeSignRepository.TradeSignRecord> updated =
                                    repository.applyDelta(record.signId(), -record.giveAmount(), record.payAmount());
                            if (updated.isEmpty()) {
                                plugin.getMessageManager().send(player, Messages.SIGN_TRADE_OUT_OF_STOCK);
                                operationResult.accept(PaidActionOutcome.refused("refused"));
                                return;
                            }
                            // Items are delivered after the database change and before the
                            // operation reports delivered.
                            PaidSignService.deliverItems(player, template, requested);
                            updateSignLines(signBlock, side, updated.get());
                            operationResult.accept(PaidActionOutcome.delivered());
                        } catch (SQLException | RuntimeException exception) {
                            plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR);
                            operationResult.accept(PaidActionOutcome.refused("refused"));
                        }
                    }, result -> {
                        release.run();
                        if (result.status() == PaidActionResult.Status.CAPTURED) {
                            plugin.getMessageManager().send(player, Messages.SIGN_BUY_BOUGHT,
                                    "{amount}", Integer.toString(requested), "{item}", itemText, "{price}", formatted);
                            // Only a captured purchase is audited, recording sign, owner, items
                            // given and price.
                            UtilitySupport.audit(plugin, player, "trade_sign_buy", "sign=" + record.signId()
                                    + " owner=" + record.ownerUuid() + " give=" + requested + "x" + record.giveItem()
                                    + " pay=" + record.payAmount());
                        } else {
                            handlePaidFailure(player, formatted, result);
                        }
                    }, true));
            return;
        }
        // The customer hands over items and is paid money from the sign's money stock.
        if (record.payKind() == TradeSignSpec.Kind.ITEM && record.giveKind() == TradeSignSpec.Kind.MONEY) {
            ItemStack template = itemResolver.apply(record.payItem());
            if (template == null) {
                release.run();
                return;
            }
            int requested = (int) record.payAmount();
            String itemText = itemLabel(template, record.payItem());
            int available = PaidSignService.countMatching(player.getInventory().getStorageContents(), template);
            if (available < requested) {
                release.run();
                plugin.getMessageManager().send(player, Messages.SIGN_SELL_NOT_ENOUGH,
                        "{amount}", Integer.toString(requested), "{item}", itemText, "{available}", Integer.toString(available));
                return;
            }
            // The customer's items are taken up front and returned on every failure path below.
            List<ItemStack> taken = PaidSignService.removeMatching(player, template, requested);
            Money payout = new Money(record.giveAmount());
            String formatted = display().format(payout);
            try {
                io.execute(() -> {
                    // Tracks whether the database change was applied, so an exception reverses it
                    // only if it happened.
                    boolean deducted = false;
                    try {
                        Optional<TradeSignRepository.TradeSignRecord> updated =
                                repository.applyDelta(record.signId(), -record.giveAmount(), record.payAmount());
                        if (updated.isEmpty()) {
                            release.run();
                            onPlayer(player, () -> {
                                PaidSignService.restoreItems(player, taken);
                                plugin.getMessageManager().send(player, Messages.SIGN_TRADE_OUT_OF_STOCK);
                            }, () -> {
                            });
                            return;
                        }
                        deducted = true;
                        UUID operation = UUID.randomUUID();
                        // The customer is paid by a synchronous deposit on the io thread, after
                        // the sign's stock has already been reduced.
                        EconomyResult.Mutation deposit = depositMoney(operation, "TRADE_SIGN_SELL", player.getUniqueId(), payout);
                        if (deposit instanceof EconomyResult.Committed) {
                            updateSignLines(signBlock, side, updated.get());
                            release.run();
                            onPlayer(player, () -> {
                                plugin.getMessageManager().send(player, Messages.SIGN_SELL_SOLD,
                                        "{amount}", Integer.toString(requested), "{item}", itemText, "{price}", formatted);
                                UtilitySupport.audit(plugin, player, "trade_sign_sell", "sign=" + record.signId()
                                        + " owner=" + record.ownerUuid() + " pay=" + requested + "x" + record.payItem()
                                        + " give=" + record.giveAmount());
                            }, () -> {
                            });
                        } else if (deposit instanceof EconomyResult.Unknown) {
                            // An unknown deposit keeps the stock change and the taken items and
                            // reports the operation id.
                            updateSignLines(signBlock, side, updated.get());
                            release.run();
                            onPlayer(player, () -> plugin.getMessageManager().send(player, Messages.ECO_UNKNOWN,
                                    "{operation}", operation.toString()), () -> {
                                    });
                        } else {
                            // A failed deposit applies the opposite deltas (stock back up,
                            // earnings back down) and returns the items.
                            reverseDeltaQuietly(record.signId(), record.giveAmount(), -record.payAmount());
                            release.run();
                            onPlayer(player, () -> {
                                PaidSignService.restoreItems(player, taken);
                                if (deposit instanceof EconomyResult.Rejected rejected) {
                                    EconomyRuntime.sendRefusal(plugin, player, rejected.reason());
                                } else {
                                    plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
                                }
                            }, () -> {
                            });
                        }
                    } catch (SQLException | RuntimeException exception) {
                        if (deducted) {
                            reverseDeltaQuietly(record.signId(), record.giveAmount(), -record.payAmount());
                        }
                        release.run();
                        onPlayer(player, () -> {
                            PaidSignService.restoreItems(player, taken);
                            plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR);
                        }, () -> {
                        });
                    }
                });
            } catch (RejectedExecutionException exception) {
                release.run();
                PaidSignService.restoreItems(player, taken);
                plugin.getMessageManager().send(player, Messages.ECO_BUSY);
            }
            return;
        }
        // Item for item: the customer's items are taken only after the count and fit checks pass.
        ItemStack payTemplate = itemResolver.apply(record.payItem());
        // The give item is what the customer receives, and its fit is checked below before
        // anything is taken.
        ItemStack giveTemplate = itemResolver.apply(record.giveItem());
        if (payTemplate == null || giveTemplate == null) {
            release.run();
            return;
        }
        // Both amounts are cast to int for the inventory helpers.
        int payRequested = (int) record.payAmount();
        int giveRequested = (int) record.giveAmount();
        String payText = itemLabel(payTemplate, record.payItem());
        String giveText = itemLabel(giveTemplate, record.giveItem());
        int available = PaidSignService.countMatching(player.getInventory().getStorageContents(), payTemplate);
        if (available < payRequested) {
            release.run();
            plugin.getMessageManager().send(player, Messages.SIGN_SELL_NOT_ENOUGH,
                    "{amount}", Integer.toString(payRequested), "{item}", payText, "{available}", Integer.toString(available));
            return;
        }
        // Room for the received items is checked against the inventory before the payment items
        // are removed.
        if (!PaidSignService.canFit(player.getInventory().getStorageContents(), giveTemplate, giveRequested)) {
            release.run();
            plugin.getMessageManager().send(player, Messages.SIGN_BUY_INVENTORY_FULL,
                    "{amount}", Integer.toString(giveRequested), "{item}", giveText);
            return;
        }
        List<ItemStack> taken = PaidSignService.removeMatching(player, payTemplate, payRequested);
        try {
            io.execute(() -> {
                try {
                    Optional<TradeSignRepository.TradeSignRecord> updated =
                            repository.applyDelta(record.signId(), -record.giveAmount(), record.payAmount());
                    if (updated.isEmpty()) {
                        release.run();
                        onPlayer(player, () -> {
                            PaidSignService.restoreItems(player, taken);
                            plugin.getMessageManager().send(player, Messages.SIGN_TRADE_OUT_OF_STOCK);
                        }, () -> {
                        });
                        return;
                    }
                    TradeSignRepository.TradeSignRecord after = updated.get();
                    // Delivery and the sign update happen on the player's thread after the stock
                    // change has succeeded.
                    onPlayer(player, () -> {
                        PaidSignService.deliverItems(player, giveTemplate, giveRequested);
                        updateSignLines(signBlock, side, after);
                        release.run();
                        plugin.getMessageManager().send(player, Messages.SIGN_TRADE_TRADED,
                                "{pay_amount}", Integer.toString(payRequested), "{pay_item}", payText,
                                "{give_amount}", Integer.toString(giveRequested), "{give_item}", giveText);
                    }, () -> {
                        // The player task could not run: reverse the stock change.
                        reverseDeltaQuietly(record.signId(), record.giveAmount(), -record.payAmount());
                        release.run();
                    });
                } catch (SQLException | RuntimeException exception) {
                    release.run();
                    onPlayer(player, () -> {
                        PaidSignService.restoreItems(player, taken);
                        plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR);
                    }, () -> {
                    });
                }
            });
        } catch (RejectedExecutionException exception) {
            release.run();
            PaidSignService.restoreItems(player, taken);
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
        }
    }

    /**
     * A missing or not-ready runtime yields an Unavailable result instead of an exception.
     * Otherwise the deposit runs synchronously, with the operation id also used as the request's
     * key string, and its result is returned.
     */
    private EconomyResult.Mutation depositMoney(UUID operation, String reason, UUID playerId, Money amount) throws SQLException {
        EconomyRuntime runtime = PaidWorkflowSupport.runtime(plugin);
        if (runtime == null || !runtime.ready()) {
            return new EconomyResult.Unavailable("economy unavailable");
        }
        return runtime.synchronous(runtime.engine().request(operation, reason, operation.toString(),
                EconomyRequest.Kind.DEPOSIT, playerId.toString(), playerId, null, amount));
    }

    /**
     * Runs on the breaking thread for a break refund and returns whether the break may proceed:
     * true on commit, and on an unknown outcome, whose operation id the player is told, as for a
     * collect. Every other result or exception is logged, explained to the player and returns false.
     */
    private boolean depositRefundOnBreak(Player player, UUID ownerId, UUID signId, long refund) {
        try {
            Money refundAmount = new Money(refund);
            UUID operation = UUID.randomUUID();
            EconomyResult.Mutation result = depositMoney(operation, "TRADE_SIGN_BREAK", ownerId, refundAmount);
            if (result instanceof EconomyResult.Committed) {
                onPlayer(player, () -> plugin.getMessageManager().send(player, Messages.SIGN_TRADE_COLLECTED_MONEY,
                        "{amount}", display().format(refundAmount)), () -> {
                        });
                return true;
            }
            plugin.logger().warning("Could not deposit broken trade sign refund (" + refund + " minor) to "
                    + ownerId + " for sign " + signId + ": " + result);
            if (result instanceof EconomyResult.Unknown) {
                plugin.getMessageManager().send(player, Messages.ECO_UNKNOWN, "{operation}", operation.toString());
                return true;
            }
            if (result instanceof EconomyResult.Rejected rejected) {
                EconomyRuntime.sendRefusal(plugin, player, rejected.reason());
            } else {
                plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
            }
        } catch (SQLException | RuntimeException exception) {
            plugin.logger().warning("Failed to deposit broken trade sign refund for " + signId + ": " + exception.getMessage());
            plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR);
        }
        return false;
    }

    /**
     * The stock line text is built on the calling thread, then written as line index 2 on the
     * sign's region thread. Short prices default to true when no config value is set.
     */
    private void updateSignLines(Block signBlock, Side side, TradeSignRepository.TradeSignRecord record) {
        boolean shortPrices = plugin.getConfig() == null || plugin.getConfig().getBoolean("sign-short-prices", true);
        EconomyDisplay display = display();
        String stockLine = TradeSignSpec.formatStockLine(record.giveOffer(), record.stockAmount(),
                money -> display.formatSign(money, shortPrices));
        onSignRegion(signBlock, () -> {
            if (closed || !(signBlock.getState() instanceof Sign state)) {
                return;
            }
            state.getSide(side).setLine(2, stockLine);
            state.update(false, false);
        }, () -> {
        });
    }

    /**
     * The first line is marked only if the side's text still matches what creation expected, so an
     * edited sign is left alone.
     */
    private void markSignUnfunded(Block signBlock, Side side, String[] expected) {
        onSignRegion(signBlock, () -> {
            if (closed || !(signBlock.getState() instanceof Sign state)) {
                return;
            }
            SignSide target = state.getSide(side);
            if (!Arrays.equals(target.getLines(), expected)) {
                return;
            }
            target.setLine(0, ChatColor.RED + "[Trade]");
            state.update(false, false);
        }, () -> {
        });
    }

    /**
     * The record is deleted first, then the reserved items go back on the player's thread.
     */
    private void rollbackCreatedSign(UUID signId, Player player, List<ItemStack> reservedItems) {
        deleteQuietly(signId);
        onPlayer(player, () -> PaidSignService.restoreItems(player, reservedItems), () -> {
        });
    }

    private void deleteQuietly(UUID signId) {
        try {
            repository.delete(signId);
        } catch (SQLException | RuntimeException ignored) {
            // Best effort; failures are ignored.
        }
    }

    /**
     * Earnings are restored by adding the amount back with a zero stock delta.
     */
    private void restoreEarnedQuietly(UUID signId, long amount) {
        try {
            repository.applyDelta(signId, 0L, amount);
        } catch (SQLException | RuntimeException exception) {
            plugin.logger().warning("Could not restore trade sign earnings (" + amount + ") on " + signId + ": " + exception.getMessage());
        }
    }

    /**
     * Callers pass the negated original deltas, so this applies the opposite change.
     */
    private void reverseDeltaQuietly(UUID signId, long giveDelta, long payDelta) {
        try {
            repository.applyDelta(signId, giveDelta, payDelta);
        } catch (SQLException | RuntimeException exception) {
            plugin.logger().warning("Could not reverse trade sign delta on " + signId + ": " + exception.getMessage());
        }
    }

    /**
     * UNKNOWN_RESERVE without an operation id, and any status not listed, send nothing.
     */
    private void handlePaidFailure(Player player, String formatted, PaidActionResult result) {
        switch (result.status()) {
            case UNAVAILABLE -> plugin.getMessageManager().send(player, Messages.SIGN_PAID_UNAVAILABLE);
            case BUSY -> plugin.getMessageManager().send(player, Messages.ECO_BUSY);
            case INSUFFICIENT_FUNDS -> plugin.getMessageManager().send(player, Messages.SIGN_INSUFFICIENT_FUNDS, "{price}", formatted);
            case RESERVATION_REFUSED -> EconomyRuntime.sendRefusal(plugin, player, result.detail());
            case UNKNOWN_RESERVE -> {
                if (result.unknownOperationId() != null) {
                    plugin.getMessageManager().send(player, Messages.ECO_UNKNOWN, "{operation}", result.unknownOperationId().toString());
                }
            }
            case STORAGE_ERROR, CAPTURE_DEFERRED, RELEASE_DEFERRED ->
                    plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
            default -> {
            }
        }
    }

    /**
     * A block without a world is recorded as "world". New records start with the spec's initial
     * stock, zero earnings, version 1 and the current time.
     */
    private TradeSignRepository.TradeSignRecord newRecord(UUID signId, UUID ownerUuid, String ownerName,
            Block signBlock, Side side, TradeSignSpec spec) {
        String worldName = signBlock.getWorld() == null ? "world" : signBlock.getWorld().getName();
        return new TradeSignRepository.TradeSignRecord(signId, ownerUuid, ownerName, worldName,
                signBlock.getX(), signBlock.getY(), signBlock.getZ(), side.name(),
                spec.pay().kind(), spec.pay().itemSpec(), spec.pay().amount(),
                spec.give().kind(), spec.give().itemSpec(), spec.give().amount(),
                spec.initialStock(), 0L, 1L, System.currentTimeMillis());
    }

    /**
     * Display settings are read from the config on every call, so config changes apply without a
     * restart.
     */
    private EconomyDisplay display() {
        return plugin.getConfig() == null ? EconomyDisplay.DEFAULT : EconomyDisplay.read(plugin.getConfig());
    }

    /**
     * Money amounts are formatted as currency; items become "<amount>x <itemSpec>", for example
     * "16x " followed by the spec text.
     */
    private String formatAmount(TradeSignSpec.Offer offer, long amount) {
        if (offer.kind() == TradeSignSpec.Kind.MONEY) {
            return display().format(new Money(amount));
        }
        return amount + "x " + offer.itemSpec();
    }

    /**
     * Turns the material name into title case. For example, DIAMOND_SWORD becomes "Diamond Sword",
     * and empty words from repeated underscores are skipped.
     */
    private static String itemLabel(@Nullable ItemStack template, String fallback) {
        if (template == null || template.getType() == null || template.getType().isAir()) {
            return fallback;
        }
        String key = template.getType().name().toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (String word : key.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.length() > 0 ? out.toString() : fallback;
    }

    /**
     * Under Folia, the work runs inline if already on the player's entity thread; otherwise it is
     * scheduled, and failure runs if scheduling returns NONE. Outside Folia, work runs inline on
     * the server thread or is queued to it from other threads, and failure is not called there.
     */
    private void onPlayer(Player player, Runnable work, Runnable failure) {
        if (BukkitServerThread.isFolia()) {
            ServerThread target = BukkitServerThread.entity(plugin, player);
            if (target.isServerThread()) {
                work.run();
            } else if (plugin.getScheduler().runOn(target, work, failure, 0L) == TaskHandle.NONE) {
                failure.run();
            }
            return;
        }
        if (plugin.getScheduler() != null && !plugin.getScheduler().isServerThread()) {
            plugin.getScheduler().runOnServer(work);
        } else {
            work.run();
        }
    }

    /**
     * Chunk coordinates come from block coordinates shifted right by 4; for example, x = -1 gives
     * chunk -1 and x = 31 gives chunk 1. Under Folia the scheduled task checks again that the
     * chunk is loaded and runs failure if it is not.
     */
    private void onSignRegion(Block signBlock, Runnable work, Runnable failure) {
        if (BukkitServerThread.isFolia()) {
            World world = signBlock.getWorld();
            int chunkX = signBlock.getX() >> 4;
            int chunkZ = signBlock.getZ() >> 4;
            ServerThread target = BukkitServerThread.region(plugin, world, chunkX, chunkZ);
            if (target.isServerThread()) {
                work.run();
            } else if (plugin.getScheduler().runOn(target, () -> {
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    failure.run();
                    return;
                }
                work.run();
            }, failure, 0L) == TaskHandle.NONE) {
                failure.run();
            }
            return;
        }
        if (plugin.getScheduler() != null && !plugin.getScheduler().isServerThread()) {
            plugin.getScheduler().runOnServer(work);
        } else {
            work.run();
        }
    }
}
