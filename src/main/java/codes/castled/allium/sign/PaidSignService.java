/*
 * Charges or pays players for using shop-style signs, moving each request between the IO executor
 * and the player's own thread. Paid interaction signs and buy signs send a fingerprinted request
 * to the paid action service. That service charges first, then calls back a delivery step and a
 * result handler, and handleResult turns the final status into a message and an audit line. Sell
 * signs run their own four-hop workflow: an account probe off-thread, item removal on the player's
 * thread, a deposit off-thread, then a message or item restoration on the player's thread. The
 * selling map is a per-player lock that every exit path of a sell must release.
 */
package codes.castled.allium.sign;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.EconomyRequest;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.PaidActionOutcome;
import codes.castled.allium.economy.PaidActionResult;
import codes.castled.allium.economy.PaidActionService;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The paid, per-player executions of signs:
 *
 * <ul>
 *     <li><b>Paid interaction sign</b> - charges the sign's price through the paid
 *         action service, then runs the sign's action.</li>
 *     <li><b>Buy sign</b> - charges the price, then delivers the stock if it still
 *         fits in the inventory.</li>
 *     <li><b>Sell sign</b> - probes the account off-thread, removes the listed stock
 *         on the player's thread, deposits the proceeds, and restores the removed
 *         items if the deposit is rejected or unavailable.</li>
 * </ul>
 */
public final class PaidSignService {

    private final PluginStart plugin;
    /**
     * Built from the plugin scheduler and handed to the paid action service, so sell work and
     * paid-action work run on the same pool.
     */
    private final Executor io;
    /**
     * Owns the charge-then-deliver workflow and the busy and isCurrentSession checks used
     * throughout this class.
     */
    private final PaidActionService actions;
    /** Players with a sell in progress, so one player never runs two sells at once. */
    private final Map<UUID, Player> selling = new ConcurrentHashMap<>();
    /** Set once {@link #close()} has run; re-checked when work returns to the player's thread. */
    private volatile boolean closed;

    /**
     * The executor is built before the action service because the service takes it as a
     * constructor argument.
     */
    public PaidSignService(PluginStart plugin) {
        this.plugin = plugin;
        this.io = plugin.getScheduler()
                .boundedPool("Allium-PaidSign", 1, 128);
        this.actions = new PaidActionService(plugin, io);
    }

    /**
     * Sets closed first so that sell probes reaching the player's thread afterwards release their
     * lock and stop. It then closes the action service and drops every sell lock.
     */
    public void close() {
        closed = true;
        actions.close();
        selling.clear();
    }

    /** Whether the player is mid paid action or sell sign. */
    public boolean busy(Player player) {
        UUID uuid = player.getUniqueId();
        // A player is busy if either workflow holds them; startSell tests both the same way before
        // taking its lock.
        return actions.busy(player) || selling.containsKey(uuid);
    }

    /** Delivery run after payment; reports a typed outcome. */
    @FunctionalInterface
    interface TypedAction {
        /**
         * Implementations receive the request's availability check and report through the
         * consumer, as the buy delivery in startBuy does with a refused or Delivered outcome.
         */
        void deliver(BooleanSupplier stillAvailable, Consumer<PaidActionOutcome> outcome);
    }

    /** Delivery run after payment; reports success as a boolean. */
    @FunctionalInterface
    interface Action {
        void deliver(BooleanSupplier stillAvailable, Consumer<Boolean> success);
    }

    /** Starts a paid, per-player execution. */
    void start(Player player, SignIdentity identity, BooleanSupplier stillAvailable, Action action) {
        // Adapts the boolean callback into a typed one by mapping each success value through
        // PaidActionOutcome.of, so both entry points share startTyped.
        startTyped(player, identity, stillAvailable, (available, outcome) ->
                action.deliver(available, success -> outcome.accept(PaidActionOutcome.of(success))));
    }

    void startTyped(Player player, SignIdentity identity, BooleanSupplier stillAvailable,
            TypedAction action) {
        // A fresh id per click keeps two uses of the same sign apart even when their fingerprints
        // are equal.
        UUID operationId = UUID.randomUUID();
        // Display settings are read from the live config on each call, so the formatted price
        // follows config changes.
        EconomyDisplay display = EconomyDisplay.read(plugin.getConfig());
        String price = display.format(identity.price());
        // The fingerprint binds the request to the sign id, type key, argument and price in minor
        // units under the SIGN tag, so a sign changed to another price or action gives a different
        // fingerprint.
        String fingerprint = EconomyReservations.fingerprint(
                "SIGN", identity.id().toString(), identity.type().key(),
                identity.argument(), Long.toString(identity.price().minor()));
        // The action service charges, calls action::deliver, and passes every final result to
        // handleResult with the price formatted above.
        actions.execute(new PaidActionService.LiveRequest(
                EconomyReservations.Kind.SIGN,
                operationId,
                player,
                identity.price(),
                fingerprint,
                "Paid sign",
                stillAvailable,
                action::deliver,
                result -> handleResult(player, identity, price, result),
                true));
    }

    /** Buys one prepared batch. The payer is charged first; delivery rechecks the
     * sign and the inventory capacity on the player's thread. */
    void startBuy(Player player, SignIdentity identity, ItemStack stock, int quantity,
            String itemName, BooleanSupplier stillAvailable) {
        // Only the sell lock is checked here; overlap with another paid action is not tested in
        // this method.
        if (selling.containsKey(player.getUniqueId())) {
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
            return;
        }
        UUID operationId = UUID.randomUUID();
        EconomyDisplay display = EconomyDisplay.read(plugin.getConfig());
        String price = display.format(identity.price());
        // Unlike startTyped, this fingerprint leaves out the type key and uses the BUY_SIGN tag
        // with the sign id, argument and price.
        String fingerprint = EconomyReservations.fingerprint(
                "BUY_SIGN", identity.id().toString(), identity.argument(),
                Long.toString(identity.price().minor()));
        actions.execute(new PaidActionService.LiveRequest(
                EconomyReservations.Kind.SIGN,
                operationId,
                player,
                identity.price(),
                fingerprint,
                "Buy sign",
                stillAvailable,
                (available, outcome) -> {
                        // Runs after the charge. The sign may have changed or the player may have
                        // opened an inventory meanwhile, so both are rechecked before any item
                        // moves.
                        if (!available.getAsBoolean()
                                || UtilitySupport.isInventoryBusy(plugin, player)) {
                            outcome.accept(PaidActionOutcome.refused("inventory_busy"));
                            return;
                        }
                        // Capacity is measured on the live storage. For example, with 64-stack
                        // items, one empty slot plus a matching stack of 60 fits 68, so a quantity
                        // of 70 gets the full-inventory message.
                        if (!canFit(player.getInventory().getStorageContents(), stock, quantity)) {
                            plugin.getMessageManager().send(
                                    player, Messages.SIGN_BUY_INVENTORY_FULL,
                                    "{amount}", Integer.toString(quantity),
                                    "{item}", itemName);
                            outcome.accept(PaidActionOutcome.refused("inventory_full"));
                            return;
                        }
                        // Reached only after both checks pass; anything addItem still returns is
                        // dropped at the player's feet.
                        deliverItems(player, stock, quantity);
                        outcome.accept(PaidActionOutcome.Delivered.OK);
                    },
                result -> {
                    // A capture gets the buy-specific message and audit line; every other status
                    // reuses the generic handling.
                    if (result.status() == PaidActionResult.Status.CAPTURED) {
                        // No feedback is sent if the player's session changed since the request
                        // began.
                        if (actions.isCurrentSession(player)) {
                            plugin.getMessageManager().send(player, Messages.SIGN_BUY_BOUGHT,
                                    "{amount}", Integer.toString(quantity), "{item}", itemName,
                                    "{price}", price);
                            UtilitySupport.audit(plugin, player, "buy_sign",
                                    "arg=" + identity.argument() + " price=" + identity.price().minor()
                                            + " op=" + result.captureOperationId()
                                            + " workflow=" + result.workflowId());
                        }
                    } else {
                        handleResult(player, identity, price, result);
                    }
                },
                true));
    }

    /**
     * Runs a sell sign. The account is probed off-thread (missing account, balance cap,
     * availability); on the player's thread the sign and the stock are rechecked and the
     * items removed; the deposit then runs off-thread, and the removed items are restored
     * if it is rejected or unavailable.
     */
    void startSell(Player player, SignIdentity identity, ItemStack stock, int quantity,
            String itemName, BooleanSupplier stillAvailable) {
        // These checks run before the lock is taken, so a closed service or an economy that is not
        // ready ends the sell with no state touched.
        if (closed || io == null || !PaidWorkflowSupport.ready(plugin)) {
            plugin.getMessageManager().send(player, Messages.SIGN_PAID_UNAVAILABLE);
            return;
        }
        UUID uniqueId = player.getUniqueId();
        // putIfAbsent acts as the per-player lock and fails while a sell is already running. From
        // here on, every way out must call selling.remove(uniqueId, player), including each async
        // callback and fallback. The two-argument remove clears the entry only while it still maps
        // to this same Player object.
        if (actions.busy(player) || selling.putIfAbsent(uniqueId, player) != null) {
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
            return;
        }
        EconomyDisplay display = EconomyDisplay.read(plugin.getConfig());
        String price = display.format(identity.price());
        try {
            // First hop, off-thread: the account is only read here, so the later deposit is a
            // separate request that can still be refused.
            io.execute(() -> {
                String probeRejection;
                try {
                    EconomyRuntime runtime = PaidWorkflowSupport.runtime(plugin);
                    if (runtime == null || !runtime.ready()) {
                        probeRejection = "UNAVAILABLE"; // ECO_STORAGE post-process
                    } else {
                        EconomyResult.Balance current = runtime.synchronousBalance(uniqueId);
                        if (current instanceof EconomyResult.Found found) {
                            // The cap is checked in minor units. With a maximum of 1000 and a
                            // price of 50, a balance of 951 gives CAP, while 950 passes and would
                            // end at exactly 1000.
                            long maximum = runtime.engine().settings().maximum().minor();
                            probeRejection = found.book().minor()
                                    > maximum - identity.price().minor() ? "CAP" : null;
                        } else {
                            // A Missing account maps to its own refusal code; any other non-Found
                            // result counts as unavailable.
                            probeRejection =
                                    current instanceof EconomyResult.Missing ? "MISSING_ACCOUNT" : "UNAVAILABLE";
                        }
                    }
                } catch (SQLException | RuntimeException e) {
                    // Storage errors and runtime failures fold into UNAVAILABLE, so control still
                    // reaches the player's thread, where the lock is released.
                    probeRejection = "UNAVAILABLE";
                }
                // An effectively final copy lets the next lambda capture the probe result.
                String subsystemRejection = probeRejection;
                // Second hop, on the player's thread; the trailing fallback only releases the lock
                // if that thread cannot take the task.
                onPlayer(player, () -> {
                    // Stops without a message if the service closed or the player's session
                    // changed while the probe ran.
                    if (closed || !actions.isCurrentSession(player)) {
                        selling.remove(uniqueId, player);
                        return;
                    }
                    if (subsystemRejection != null) {
                        selling.remove(uniqueId, player);
                        // UNAVAILABLE becomes the storage message, while CAP and MISSING_ACCOUNT
                        // go to sendRefusal as reason codes.
                        if ("UNAVAILABLE".equals(subsystemRejection)) {
                            plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
                        } else {
                            EconomyRuntime.sendRefusal(plugin, player, subsystemRejection);
                        }
                        return;
                    }
                    // Rechecked because the sign or the player's open inventory may have changed
                    // during the probe.
                    if (!stillAvailable.getAsBoolean()
                            || UtilitySupport.isInventoryBusy(plugin, player)) {
                        selling.remove(uniqueId, player);
                        return;
                    }
                    // All-or-nothing removal | a counting miss takes nothing
                    int available = countMatching(player.getInventory().getStorageContents(), stock);
                    if (available < quantity) {
                        selling.remove(uniqueId, player);
                        plugin.getMessageManager().send(player, Messages.SIGN_SELL_NOT_ENOUGH,
                                "{amount}", Integer.toString(quantity),
                                "{item}", itemName,
                                "{available}", Integer.toString(available));
                        return;
                    }
                    // Items leave the inventory before any money moves; removed keeps the exact
                    // stacks so a refused deposit can give them back.
                    List<ItemStack> removed = removeMatching(player, stock, quantity);
                    // One id serves as both the operation id and the deposit's reference, and it
                    // appears in the warnings, the audit line and the unknown-outcome message.
                    final UUID operationId = UUID.randomUUID();
                    try {
                        // Third hop, off-thread: the deposit itself.
                        io.execute(() -> {
                        EconomyResult.Mutation settlement;
                        try {
                            EconomyRuntime runtime = PaidWorkflowSupport.runtime(plugin);
                            // If the runtime went away since the probe, the result is Unavailable
                            // instead of a request, which leads to restoration below.
                            settlement = runtime == null || !runtime.ready()
                                    ? new EconomyResult.Unavailable("economy unavailable")
                                    : runtime.synchronous(runtime.engine().request(
                                    operationId, "SELL_SIGN", operationId.toString(),
                                    EconomyRequest.Kind.DEPOSIT, uniqueId.toString(),
                                    uniqueId, null, identity.price()));
                        } catch (SQLException | RuntimeException e) {
                            // Exceptions become Unavailable; String.valueOf keeps a null exception
                            // message from failing here.
                            settlement = new EconomyResult.Unavailable(String.valueOf(e.getMessage()));
                        }
                        EconomyResult.Mutation finalSettlement = settlement;
                        // Fourth hop, back on the player's thread; the lock is released first so
                        // every branch below ends the sell.
                        onPlayer(player, () -> {
                            selling.remove(uniqueId, player);
                            // The session changed, so the old session gets no messages. A refused
                            // or unavailable deposit still returns the items to whichever Player
                            // is online now under the same id. Committed and unknown deposits keep
                            // the items removed.
                            if (!actions.isCurrentSession(player)) {
                                if (finalSettlement instanceof EconomyResult.Rejected
                                        || finalSettlement instanceof EconomyResult.Unavailable) {
                                Player owner = plugin.getServer() == null ? null
                                        : plugin.getServer().getPlayer(uniqueId);
                                // With no online instance the items cannot be returned, and only a
                                // warning records the operation.
                                if (owner == null || !owner.isOnline()) {
                                    plugin.logger().warning(
                                            "Could not return refused sell-sign items to offline player "
                                                    + player.getName() + " (op=" + operationId
                                                    + ", arg=" + identity.argument() + ").");
                                } else {
                                    // Restoration is scheduled on the new instance's own thread;
                                    // if that thread refuses the task, the fallback logs a warning
                                    // instead.
                                    onPlayer(owner,
                                            () -> restoreItems(owner, removed),
                                            () -> plugin.logger().warning(
                                                    "Could not return refused sell-sign items to retired player "
                                                            + owner.getName() + " (op=" + operationId + ")."));
                                }
                                }
                                return;
                            }
                            // Committed: the items stay removed and the sale is reported and
                            // audited.
                            if (finalSettlement instanceof EconomyResult.Committed) {
                                plugin.getMessageManager().send(player, Messages.SIGN_SELL_SOLD,
                                        "{amount}", Integer.toString(quantity),
                                        "{item}", itemName,
                                        "{price}", price);
                                UtilitySupport.audit(plugin, player, "sell_sign",
                                        "arg=" + identity.argument()
                                                + " price=" + identity.price().minor()
                                                + " op=" + operationId);
                            } else if (finalSettlement instanceof EconomyResult.Rejected rejection) {
                                // Rejected: the money never arrived, so the items go back before
                                // the refusal reason is shown.
                                restoreItems(player, removed);
                                EconomyRuntime.sendRefusal(plugin, player, rejection.reason());
                            } else if (finalSettlement instanceof EconomyResult.Unknown) {
                                // The deposit may have committed, so the items stay removed
                                // and the player gets the operation id
                                plugin.logger().warning("Sell sign deposit outcome unknown for "
                                        + player.getName() + " (op=" + operationId
                                        + ", price=" + identity.price().minor() + ").");
                                plugin.getMessageManager().send(player, Messages.ECO_UNKNOWN,
                                        "{operation}", operationId.toString());
                            } else {
                                // Every remaining result, Unavailable included, restores the items
                                // and shows the storage message.
                                restoreItems(player, removed);
                                plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
                            }
                            }, () -> {
                            // The player's thread could not run the result handler. The lock is
                            // still released, but items from a refused or unavailable deposit can
                            // only be logged.
                            selling.remove(uniqueId, player);
                            if (finalSettlement instanceof EconomyResult.Rejected
                                    || finalSettlement instanceof EconomyResult.Unavailable) {
                                plugin.logger().warning(
                                        "Could not return refused sell-sign items to retired player "
                                                + player.getName() + " (op=" + operationId + ").");
                            }
                            });
                        });
                    } catch (RejectedExecutionException rejected) {
                        // The executor refused the deposit task, so no money moved; this still
                        // runs on the player's thread, so the items are restored directly.
                        selling.remove(uniqueId, player);
                        restoreItems(player, removed);
                        plugin.getMessageManager().send(player, Messages.ECO_BUSY);
                    }
                }, () -> selling.remove(uniqueId, player));
            });
        } catch (RejectedExecutionException e) {
            // The executor refused the probe; nothing was removed, so only the lock needs
            // releasing.
            selling.remove(uniqueId, player);
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
        }
    }

    /**
     * Runs a task on the thread that owns the player. On Folia, the task runs inline if already on
     * the entity's thread; otherwise it is scheduled with no delay, and a TaskHandle.NONE result
     * runs the fallback at once. On other servers, the task runs inline on the server thread or is
     * queued with runOnServer, and the fallback is not used.
     */
    private void onPlayer(Player player, Runnable task, Runnable fallback) {
        if (BukkitServerThread.isFolia()) {
            ServerThread owner = BukkitServerThread.entity(plugin, player);
            if (owner.isServerThread()) {
                task.run();
            } else if (plugin.getScheduler().runOn(owner, task, fallback, 0L) == TaskHandle.NONE) {
                fallback.run();
            }
        } else if (plugin.getScheduler().isServerThread()) {
            task.run();
        } else {
            plugin.getScheduler().runOnServer(task);
        }
    }

    /**
     * isSimilar compares type and item meta but not stack size; with no server running, only the
     * material is compared.
     */
    private static boolean matchesItem(ItemStack stock, ItemStack candidate) {
        if (stock == null || candidate == null) {
            return false;
        }
        if (Bukkit.getServer() != null) {
            return stock.isSimilar(candidate);
        }
        // Without a running server, compare by material only.
        return stock.getType() == candidate.getType();
    }

    /** Maximum number of stock this inventory can accept without clamping. Empty slots
     * accept one max stack; matching partial stacks accept only their exact remainder. */
    static int maxFit(ItemStack[] storage, ItemStack stock) {
        // For example, for an item with max stack 64, the slots [empty, matching 60, matching 64,
        // other item] give 64 + 4 + 0 + 0 = 68.
        if (storage == null || stock == null) {
            return 0;
        }
        // Clamped to at least 1 so an item reporting a stack size of zero or less still counts one
        // per empty slot.
        int maximum = Math.max(1, stock.getMaxStackSize());
        // Summed as a long and stopped once it reaches Integer.MAX_VALUE, so the int result
        // saturates instead of wrapping.
        long total = 0;
        scan: for (ItemStack candidate : storage) {
            if (candidate == null || candidate.getType().isAir()) {
                total += maximum;
            } else if (matchesItem(stock, candidate)
                    && candidate.getAmount() < maximum) {
                total += maximum - candidate.getAmount();
            }
            if (total >= Integer.MAX_VALUE) {
                break scan;
            }
        }
        return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /**
     * A non-positive amount never fits, so a quantity of zero always fails the buy delivery.
     */
    static boolean canFit(ItemStack[] storage, ItemStack stock, int amount) {
        return storage != null && stock != null && amount > 0
                && maxFit(storage, stock) >= amount;
    }

    /** Inserts the amount in max-size stacks; overflow drops at the player's feet. */
    static void deliverItems(Player player, ItemStack stock, int amount) {
        // For example, with max stack 64 and amount 150, the loop builds clones of the stock sized
        // 64, 64 and 22.
        int maximum = Math.max(1, stock.getMaxStackSize());
        List<ItemStack> stacks = new ArrayList<>();
        for (int remaining = amount; remaining > 0;) {
            int pieceAmount = Math.min(remaining, maximum);
            ItemStack piece = stock.clone();
            piece.setAmount(pieceAmount);
            stacks.add(piece);
            remaining -= pieceAmount;
        }
        // addItem returns what did not fit, keyed by the index of the stack passed in; those
        // leftovers are dropped only when the player has a world.
        Map<Integer, ItemStack> leftovers = player.getInventory()
                .addItem(stacks.toArray(new ItemStack[0]));
        if (leftovers != null && !leftovers.isEmpty() && player.getWorld() != null) {
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
        // Resends the inventory to the client after the direct changes above.
        player.updateInventory();
    }

    /** How many items matching {@code stock} the player's inventory holds. */
    static int countMatching(ItemStack[] storage, ItemStack stock) {
        // Sums amounts across every matching stack, skipping empty and air slots.
        if (storage == null || stock == null) return 0;
        int total = 0;
        for (ItemStack item : storage) {
            if (item != null && !item.getType().isAir() && matchesItem(stock, item)) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Removes {@code quantity} items matching {@code stock}, returning the removed
     * stacks for restoration if the deposit is rejected.
     */
    static List<ItemStack> removeMatching(Player player, ItemStack stock, int quantity) {
        // Reads a snapshot of the storage contents but writes back through setItem by slot, so a
        // partly used stack is replaced by a fresh clone.
        ItemStack[] storage = player.getInventory().getStorageContents();
        int remaining = quantity;
        List<ItemStack> removed = new ArrayList<>();
        // For example, quantity 70 with matching stacks of 40 and 40: the first slot is cleared
        // with 40 taken, and the second is set to 10 with 30 taken. The removed list then holds
        // stacks of 40 and 30.
        for (int slot = 0; slot < storage.length && remaining > 0; slot++) {
            ItemStack item = storage[slot];
            if (item == null || item.getType().isAir() || !matchesItem(stock, item)) continue;
            int amount = Math.min(remaining, item.getAmount());
            ItemStack part = item.clone();
            part.setAmount(amount);
            removed.add(part);
            if (amount >= item.getAmount()) {
                player.getInventory().setItem(slot, null);
            } else {
                ItemStack left = item.clone();
                left.setAmount(item.getAmount() - amount);
                player.getInventory().setItem(slot, left);
            }
            remaining -= amount;
        }
        player.updateInventory();
        return removed;
    }

    /** Returns a rejected sell's removed items; overflow drops at the player's feet. */
    static void restoreItems(Player player, List<ItemStack> items) {
        // An empty list skips the inventory update entirely.
        if (items.isEmpty()) return;
        // The stacks are added back exactly as removeMatching recorded them, not necessarily into
        // their old slots.
        Map<Integer, ItemStack> leftovers = player.getInventory()
                .addItem(items.toArray(new ItemStack[0]));
        if (leftovers != null && !leftovers.isEmpty() && player.getWorld() != null) {
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
        player.updateInventory();
    }

    /**
     * Maps a paid action result to player feedback. UNAVAILABLE and BUSY always send a message;
     * every later status sends one only while the player's session is still the one that made the
     * request.
     */
    private void handleResult(Player player, SignIdentity identity, String price, PaidActionResult result) {
        switch (result.status()) {
            case UNAVAILABLE -> plugin.getMessageManager().send(player, Messages.SIGN_PAID_UNAVAILABLE);
            case BUSY -> plugin.getMessageManager().send(player, Messages.ECO_BUSY);
            case INSUFFICIENT_FUNDS -> {
                if (actions.isCurrentSession(player)) {
                    plugin.getMessageManager().send(player, Messages.SIGN_INSUFFICIENT_FUNDS, "{price}", price);
                }
            }
            case RESERVATION_REFUSED -> {
                if (actions.isCurrentSession(player)) {
                    EconomyRuntime.sendRefusal(plugin, player, result.detail());
                }
            }
            case UNKNOWN_RESERVE -> {
                // The unknown-outcome message needs an operation id to show, so it is skipped when
                // none is given.
                if (actions.isCurrentSession(player) && result.unknownOperationId() != null) {
                    plugin.getMessageManager().send(player, Messages.ECO_UNKNOWN,
                            "{operation}", result.unknownOperationId().toString());
                }
            }
            // Storage failures and deferred capture or release all show the same storage message.
            case STORAGE_ERROR, CAPTURE_DEFERRED, RELEASE_DEFERRED -> {
                if (actions.isCurrentSession(player)) {
                    plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
                }
            }
            case CAPTURED -> {
                if (actions.isCurrentSession(player)) {
                    String type = identity.type().key();
                    // Upper-cases the first letter of the type key for display, so a key of warp
                    // shows as Warp, while the audit line keeps the raw key.
                    String capitalized = Character.toUpperCase(type.charAt(0)) + type.substring(1);
                    plugin.getMessageManager().send(player, Messages.SIGN_PAID,
                            "{price}", price, "{type}", capitalized);
                    UtilitySupport.audit(plugin, player, "paid_sign",
                            "type=" + type + " arg=" + identity.argument()
                                    + " price=" + identity.price().minor()
                                    + " op=" + result.captureOperationId()
                                    + " workflow=" + result.workflowId());
                }
            }
            // Any other status produces no feedback.
            default -> {
            }
        }
    }
}
