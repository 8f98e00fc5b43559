/*
 * Issues paper cheque items backed by a database record and, for player cheques, an economy
 * reservation, and redeems them when they are right-clicked. A player cheque runs in stages that
 * alternate between the io executor and the player's thread. First the gross amount is reserved,
 * then the item is given, its id is written into the player's receipt data and the player is
 * saved, and finally the reservation is captured, or released if delivery failed. The busy set and
 * the inventory lock hold the player for the whole chain, and finishBusy clears them on every
 * exit. On join and on enable, recover settles any cheque reservation still held: it captures when
 * the saved player file carries the cheque's receipt id and releases when it does not.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.mail.MailInventoryLock;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Registers itself as a listener, so enable must be called after construction. The closed flag is
 * checked by every scheduling helper, so flipping it makes queued work take its failure branch.
 */
public final class ChequeService implements Listener {
    /**
     * These are names passed to FaultInjection.trip. When one trips, the JVM halts at once with no
     * shutdown hooks: either right after the reserve commits or right after the player save.
     * Either way a HELD reservation is left for recover to settle on the next join.
     */
    public static final String FAULT_HALT_AFTER_RESERVE = "cheque.halt-after-reserve";
    public static final String FAULT_HALT_AFTER_SAVE = "cheque.halt-after-save";

    private final PluginStart plugin;
    private final EconomyRuntime runtime;
    private final ChequeRepository repository;
    private final Executor io;
    /**
     * Directory of saved player files. file() resolves owner + ".dat" in it, and the result is the
     * path handed to the receipt proof checks.
     */
    private final Path playerData;
    /**
     * The id key is the only item key this class reads back; redemption takes its amount from the
     * database record, not from the item.
     */
    private final NamespacedKey chequeIdKey;
    private final NamespacedKey chequeAmountKey;
    private final NamespacedKey chequeSignerKey;
    /**
     * Lives on the player's own persistent data, not on an item. It holds the ids of cheques whose
     * item was given and saved but whose capture is not yet confirmed.
     */
    private final NamespacedKey receiptKey;
    /**
     * Locked when a player operation starts, unlocked in finishBusy and cleared on quit. The admin
     * path never locks it.
     */
    private final MailInventoryLock locks = new MailInventoryLock();
    /**
     * Holds player UUIDs with a cheque operation in flight. Because add returns false when the
     * UUID is already present, add is the real gate; the earlier busy() checks only give an early
     * message.
     */
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because io tasks and scheduled player tasks read it on other threads.
     */
    private volatile boolean closed;

    public ChequeService(final PluginStart plugin, final EconomyRuntime runtime,
            final ChequeRepository repository, final Executor io) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.repository = Objects.requireNonNull(repository, "repository");
        this.io = Objects.requireNonNull(io, "io");
        this.playerData = PlayerDataFiles.directory(plugin.getServer());
        this.chequeIdKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "cheque_id");
        this.chequeAmountKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "cheque_amount_minor");
        this.chequeSignerKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "cheque_signer");
        this.receiptKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "cheque_receipts");
        // The receipt key string must equal the literal passed to PaidWorkflowSupport.prove and
        // PlayerDataReceiptProof.read, which look up the saved file by that name. If the plugin
        // namespace produced a different key, proofs would never see the receipts, so construction
        // fails instead.
        if (!this.receiptKey.toString().equals("allium:cheque_receipts")) {
            throw new IllegalStateException("cheque receipt key " + receiptKey
                    + " does not match proof key");
        }
    }

    /**
     * onJoin never fires for players who are already online, so recover is run for each of them
     * here. onPlayerNow runs it inline unless Folia needs the player's own thread.
     */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        plugin.getServer().getPluginManager().registerEvents(locks, PluginStart.bukkitPlugin(plugin));
        for (final Player player : plugin.getServer().getOnlinePlayers()) {
            onPlayerNow(player, () -> recover(player), () -> { });
        }
    }

    /**
     * Sets closed before unregistering, so any task already queued sees the flag and takes its
     * failure path. The busy set and locks are not cleared here; those tasks clear them through
     * finishBusy.
     */
    public void close() {
        closed = true;
        HandlerList.unregisterAll(this);
        HandlerList.unregisterAll(locks);
    }

    public boolean busy(@Nullable final Player player) {
        return player != null && busy.contains(player.getUniqueId());
    }

    /**
     * One argument makes a self-funded cheque for the sending player. Two arguments make an admin
     * cheque for a named target; a player sender needs allium.cheque.others for this, while a
     * non-player sender is not checked. Argument-count errors are thrown as
     * IllegalArgumentException with the usage text.
     */
    public void dispatch(final CommandSender sender, final String[] args) {
        if (closed || !runtime.ready()) {
            send(sender, Messages.ECO_UNAVAILABLE);
            return;
        }
        if (args.length < 1 || args.length > 2) {
            throw new IllegalArgumentException("/cheque <amount> [player]");
        }
        if (args.length == 1) {
            if (!(sender instanceof final Player player)) {
                throw new IllegalArgumentException("/cheque <amount> <player>");
            }
            // Money.parseCommand errors propagate to the caller, and positive() applies to the
            // gross amount before any tax is taken.
            startPlayerCheque(player, Money.parseCommand(args[0], false).positive());
            return;
        }
        if (sender instanceof Player && !sender.hasPermission("allium.cheque.others")) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Money.Range range;
        String name;
        // Either argument order is accepted. For "/cheque Steve 100", parsing "Steve" as a range
        // throws, so "100" is parsed as the range and "Steve" becomes the name. If both parses
        // fail, the second exception propagates.
        try {
            range = Money.parseCommandRange(args[0]);
            name = args[1];
        } catch (final IllegalArgumentException | ArithmeticException first) {
            range = Money.parseCommandRange(args[1]);
            name = args[0];
        }
        // A null result ends the command with no further message from this method.
        final Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, name);
        if (target == null) {
            return;
        }
        // The admin amount is drawn from the parsed range with ThreadLocalRandom, so the same
        // command can give different amounts each time.
        startAdminCheque(sender, target, range.sample(ThreadLocalRandom.current()));
    }

    private void startPlayerCheque(final Player player, final Money grossAmount) {
        // These checks run on the caller's thread against live inventory state. Because busy.add
        // below is the authoritative gate, a race between these checks and it is still refused.
        if (busy(player) || UtilitySupport.isInventoryBusy(plugin, player) || !emptyCursor(player)) {
            send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        // firstEmpty returns -1 when no slot is free. This is checked again in
        // deliverPlayerCheque, since the inventory can fill while the reservation is on the io
        // thread.
        if (player.getInventory().firstEmpty() < 0) {
            send(player, Messages.ECO_CHEQUE_FULL, "{player}", player.getName());
            return;
        }
        final TaxSettings tax = runtime.taxSettings();
        final boolean taxed = tax.appliesToCheques()
                && !player.hasPermission("allium.tax.exempt");
        // Tax comes out of the gross amount rather than being added on top. If calculateTax
        // returns 5 for a gross of 100, the reservation holds 100, the item shows a face of 95,
        // and capture later passes 5 with the tax account uuid.
        final Money taxAmount = taxed ? tax.calculateTax(grossAmount) : new Money(0);
        final Money faceValue = grossAmount.minus(taxAmount);
        // Refuses when tax takes the whole gross or more, for example a tax of 100 on a gross of
        // 100, so no zero-value cheque is reserved.
        if (faceValue.minor() <= 0) {
            send(player, Messages.ECO_INVALID);
            return;
        }
        final UUID owner = player.getUniqueId();
        final UUID chequeId = UUID.randomUUID();
        final String signer = player.getName();
        final EconomyDisplay display = runtime.display();
        try {
            // Saves first so that the file on disk matches the in-memory receipt captured next,
            // which the proof step compares against. A save failure stops the command before
            // anything is reserved or marked busy.
            player.saveData();
        } catch (final RuntimeException unsaved) {
            send(player, Messages.ECO_UNAVAILABLE);
            return;
        }
        // The pre-cheque receipt string, which may be null. It is the expected proof both for the
        // reserve and for a later release.
        final String before = receipt(player);
        final Path playerFile = file(owner);
        final long now = System.currentTimeMillis();
        final ChequeRecord pending = new ChequeRecord(chequeId, faceValue, taxAmount, owner,
                signer, false, "PENDING", null, null, null, now, null);
        // From here on every exit path must call finishBusy; the onFailure runnables passed to
        // onPlayer exist for that purpose.
        if (!busy.add(owner)) {
            send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        locks.lock(player);
        // Passed as onPlayer's failure action, so the busy mark and lock are freed even if the
        // player task can never be scheduled.
        final Runnable finish = () -> finishBusy(player, owner);
        if (!submit(player, () -> {
            try {
                // Runs on the io executor. The proof uses the pre-cheque receipt and runs before
                // any money is touched.
                PaidWorkflowSupport.prove(playerFile, "allium:cheque_receipts", before);
                // The reservation holds the gross amount. The fingerprint joins kind, cheque id,
                // owner and the gross, face and tax minor amounts, and insertPending runs on the
                // connection that reserve supplies.
                final EconomyResult.Mutation reserved = runtime.reservations().reserve(
                        EconomyReservations.Kind.CHEQUE, chequeId, owner, grossAmount,
                        EconomyReservations.fingerprint("CHEQUE", chequeId.toString(), owner.toString(),
                                Long.toString(grossAmount.minor()), Long.toString(faceValue.minor()),
                                Long.toString(taxAmount.minor())),
                        connection -> repository.insertPending(connection, pending));
                if (reserved instanceof final EconomyResult.Rejected rejection) {
                    onPlayer(player, () -> {
                        finishBusy(player, owner);
                        // Both funding reasons show the gross amount, the sum actually reserved,
                        // rather than the face value.
                        if (rejection.reason().equals("INSUFFICIENT_FUNDS")
                                || rejection.reason().equals("MISSING_ACCOUNT")) {
                            send(player, Messages.ECO_CHEQUE_FUNDS, "{amount}", display.format(grossAmount));
                        } else {
                            EconomyRuntime.sendRefusal(plugin, player, rejection.reason());
                        }
                    }, finish);
                    return;
                }
                // The boolean result is not used here. An UnknownCommit thrown from this try block
                // is reported below with its operation id.
                PaidWorkflowSupport.committed(reserved);
            } catch (final PaidWorkflowSupport.UnknownCommit unknown) {
                onPlayer(player, () -> {
                    finishBusy(player, owner);
                    send(player, Messages.ECO_UNKNOWN, "{operation}", unknown.operationId().toString());
                }, finish);
                return;
            } catch (final SQLException storage) {
                plugin.logger().warning("Cheque for " + signer
                        + " was not started: " + storage.getMessage());
                onPlayer(player, () -> {
                    finishBusy(player, owner);
                    send(player, Messages.ECO_STORAGE);
                }, finish);
                return;
            }
            // Halts after the reserve has committed but before any item exists. The player file
            // then lacks the receipt, so the next recover releases the hold.
            if (FaultInjection.trip(FAULT_HALT_AFTER_RESERVE)) {
                plugin.logger().warning("Fault " + FAULT_HALT_AFTER_RESERVE
                        + ": halting with cheque " + chequeId + " held.");
                Runtime.getRuntime().halt(77);
            }
            onPlayer(player, () -> deliverPlayerCheque(player, chequeId, grossAmount,
                    faceValue, taxAmount, tax, signer, before), finish);
        })) {
            // The executor refused the task, so nothing is reserved yet and only the busy mark and
            // lock need clearing.
            finishBusy(player, owner);
            send(player, Messages.ECO_BUSY);
        }
    }

    /**
     * Runs on the player's thread after the reservation has committed, and is entered only with
     * the player marked busy and locked.
     */
    private void deliverPlayerCheque(final Player player, final UUID chequeId,
            final Money grossAmount, final Money requestedFace, final Money taxAmount,
            final TaxSettings tax, final String signer, @Nullable final String before) {
        final UUID owner = player.getUniqueId();
        // Returns when the service has closed, the player has left, or a newer Player object has
        // replaced this one. The reservation stays HELD with no receipt id, so recover on the next
        // join releases it.
        if (closed || plugin.getServer().getPlayer(owner) != player || !player.isOnline()) {
            finishBusy(player, owner);
            return;
        }
        // Delivery space is rechecked because the inventory may have changed during the reserve. A
        // failure releases the hold, proving against the pre-cheque receipt.
        if (player.getInventory().firstEmpty() < 0 || !emptyCursor(player)) {
            releasePlayerCheque(player, chequeId, before,
                    () -> send(player, Messages.ECO_CHEQUE_FULL, "{player}", player.getName()));
            return;
        }
        final EconomyDisplay display = runtime.display();
        final ItemStack cheque = createChequeItem(chequeId, requestedFace, signer, display);
        // addItem returns the leftover stacks, so a non-empty map means the cheque did not fit.
        if (!player.getInventory().addItem(cheque).isEmpty()) {
            releasePlayerCheque(player, chequeId, before,
                    () -> send(player, Messages.ECO_CHEQUE_FULL, "{player}", player.getName()));
            return;
        }
        // The receipt id is added and saved before capture is tried. This order lets recover
        // choose capture or release from the saved file alone if anything later fails.
        final Set<UUID> saved = RepairReceipts.parse(receipt(player));
        saved.add(chequeId);
        setReceipt(player, saved);
        try {
            // If the save fails, the item stays in the inventory but capture is not tried and the
            // reservation stays HELD. Recovery later reads whatever file is on disk.
            player.saveData();
        } catch (final RuntimeException unsaved) {
            plugin.logger().warning("Could not save " + signer
                    + " after cheque " + chequeId + ": " + unsaved.getMessage());
            finishBusy(player, owner);
            send(player, Messages.ECO_CHEQUE_PENDING);
            return;
        }
        // The post-save receipt is the value the capture proof must find in the file.
        final String after = receipt(player);
        // Halts after the receipt is saved but before capture. The next recover finds the id in
        // the file and captures.
        if (FaultInjection.trip(FAULT_HALT_AFTER_SAVE)) {
            plugin.logger().warning("Fault " + FAULT_HALT_AFTER_SAVE
                    + ": halting with cheque " + chequeId + " saved before capture.");
            Runtime.getRuntime().halt(77);
        }
        final Path playerFile = file(owner);
        // This is computed the same way in recover, so both paths pass the same correlation to
        // markIssued for a given cheque.
        final UUID captureCorrelation = EconomyReservations.operation(
                EconomyReservations.Kind.CHEQUE, chequeId, EconomyRequest.Kind.CAPTURE);
        if (!submit(player, () -> {
            boolean captured;
            try {
                PaidWorkflowSupport.prove(playerFile, "allium:cheque_receipts", after);
                final EconomyResult.Mutation captureResult;
                // The taxed variant passes the tax account and the tax amount to capture; the
                // untaxed variant passes neither.
                if (taxAmount.minor() > 0L) {
                    captureResult = runtime.reservations().capture(
                            EconomyReservations.Kind.CHEQUE, chequeId, tax.accountUuid(), taxAmount,
                            connection -> repository.markIssued(
                                    connection, chequeId, captureCorrelation));
                } else {
                    captureResult = runtime.reservations().capture(
                            EconomyReservations.Kind.CHEQUE, chequeId,
                            connection -> repository.markIssued(
                                    connection, chequeId, captureCorrelation));
                }
                captured = PaidWorkflowSupport.committed(captureResult);
            } catch (final SQLException storage) {
                plugin.logger().warning("Cheque " + chequeId + " for " + signer
                        + " is saved; its capture waits for the next join: " + storage.getMessage());
                captured = false;
            }
            final boolean capturedResult = captured;
            onPlayer(player, () -> {
                finishBusy(player, owner);
                // The receipt id is kept so the next recover can still capture.
                if (!capturedResult) {
                    send(player, Messages.ECO_CHEQUE_PENDING);
                    return;
                }
                // The id is removed only while this same Player object is online. Otherwise the
                // reservation is no longer HELD, so recover adds it to settled and drops it from
                // the receipt on the next join.
                if (plugin.getServer().getPlayer(owner) == player) {
                    final Set<UUID> issued = RepairReceipts.parse(receipt(player));
                    issued.remove(chequeId);
                    setReceipt(player, issued);
                }
                if (taxAmount.minor() > 0L) {
                    send(player, Messages.ECO_CHEQUE_CREATED_TAXED, "{amount}",
                            display.format(requestedFace), "{tax}", display.format(taxAmount),
                            "{account}", tax.accountName());
                } else {
                    send(player, Messages.ECO_CHEQUE_CREATED,
                            "{amount}", display.format(requestedFace));
                }
                UtilitySupport.audit(plugin, player, "cheque_issue", "cheque=" + chequeId
                        + " gross=" + grossAmount.minor()
                        + " face=" + requestedFace.minor() + " tax=" + taxAmount.minor());
            }, () -> finishBusy(player, owner));
        })) {
            // Executor rejection comes after the item and receipt are saved, so the player is told
            // the cheque is pending and recover captures it later.
            finishBusy(player, owner);
            send(player, Messages.ECO_CHEQUE_PENDING);
        }
    }

    /**
     * Runs the release on the io executor, proving that the file still holds the pre-cheque
     * receipt, and voids the record on the same connection. reported runs on the player's thread
     * once the block ends without an SQLException; the boolean from committed is not checked.
     */
    private void releasePlayerCheque(final Player player, final UUID chequeId,
            @Nullable final String before, final Runnable reported) {
        final UUID owner = player.getUniqueId();
        final Path playerFile = file(owner);
        if (!submit(player, () -> {
            try {
                PaidWorkflowSupport.prove(playerFile, "allium:cheque_receipts", before);
                final EconomyResult.Mutation released = runtime.reservations().release(
                        EconomyReservations.Kind.CHEQUE, chequeId,
                        connection -> repository.markVoided(connection, chequeId));
                PaidWorkflowSupport.committed(released);
                onPlayer(player, () -> {
                    finishBusy(player, owner);
                    reported.run();
                }, () -> finishBusy(player, owner));
            } catch (final SQLException storage) {
                plugin.logger().warning("Cheque hold " + chequeId
                        + " stays held until " + player.getName()
                        + "'s next join: " + storage.getMessage());
                onPlayer(player, () -> finishBusy(player, owner), () -> finishBusy(player, owner));
            }
        })) {
            finishBusy(player, owner);
        }
    }

    /**
     * A console sender has a null issuer id and signs as "Console". The checks and the busy mark
     * happen on the target's thread through onPlayerNow.
     */
    private void startAdminCheque(final CommandSender sender, final Player target,
            final Money amount) {
        final UUID senderId = sender instanceof final Player operator ? operator.getUniqueId() : null;
        final String signer = sender instanceof final Player operator ? operator.getName() : "Console";
        final String targetName = target.getName();
        onPlayerNow(target, () -> {
            if (closed || plugin.getServer().getPlayer(target.getUniqueId()) != target
                    || !target.isOnline()) {
                send(sender, Messages.PLAYER_NOT_FOUND, "{player}", targetName);
                return;
            }
            // Unlike the player path, this does not check the cursor and never locks the
            // inventory.
            if (busy(target) || UtilitySupport.isInventoryBusy(plugin, target)) {
                send(sender, Messages.UTILITY_INVENTORY_BUSY, "{player}", target.getName());
                return;
            }
            if (target.getInventory().firstEmpty() < 0) {
                send(sender, Messages.ECO_CHEQUE_FULL, "{player}", target.getName());
                return;
            }
            final UUID id = UUID.randomUUID();
            final EconomyDisplay display = runtime.display();
            // The record is created already ISSUED with zero tax. No reservation or debit call
            // appears in this path, so redemption later deposits the amount from the record.
            final ChequeRecord issued = new ChequeRecord(id, amount, new Money(0), senderId, signer,
                    true, "ISSUED", null, null, null, System.currentTimeMillis(), null);
            final UUID owner = target.getUniqueId();
            if (!busy.add(owner)) {
                send(sender, Messages.UTILITY_INVENTORY_BUSY, "{player}", target.getName());
                return;
            }
            if (!submit(sender, () -> {
                try {
                    // A false result is treated like a storage error, so the same failure branch
                    // handles both.
                    if (!repository.insertAdminIssued(issued)) {
                        throw new SQLException("admin cheque insert affected 0 rows");
                    }
                } catch (final SQLException storage) {
                    plugin.logger().warning("Admin cheque for " + targetName
                            + " failed: " + storage.getMessage());
                    // This runs on the io thread and removes only the busy mark, because the admin
                    // path took no inventory lock.
                    busy.remove(owner);
                    send(sender, Messages.ECO_STORAGE);
                    return;
                }
                onPlayer(target, () -> {
                    busy.remove(owner);
                    // The record was inserted but the target is gone, so the record is voided and
                    // the item is never made.
                    if (closed || plugin.getServer().getPlayer(owner) != target
                            || !target.isOnline()) {
                        voidAsync(id);
                        send(sender, Messages.PLAYER_NOT_FOUND, "{player}", targetName);
                        return;
                    }
                    final ItemStack cheque = createChequeItem(id, amount, signer, display);
                    if (!target.getInventory().addItem(cheque).isEmpty()) {
                        voidAsync(id);
                        send(sender, Messages.ECO_CHEQUE_FULL, "{player}", target.getName());
                        return;
                    }
                    try {
                        // Saving is best-effort here, because the record already exists and the
                        // item is already held.
                        target.saveData();
                    } catch (final RuntimeException ignored) {
                        // A failed save is ignored; the cheque is already in the inventory.
                    }
                    send(sender, Messages.ECO_CHEQUE_GIVEN,
                            "{amount}", display.format(amount), "{player}", target.getName());
                    // A sender who targets themselves gets the given message only, not a second
                    // received message.
                    if (sender != target) {
                        send(target, Messages.ECO_CHEQUE_RECEIVED,
                                "{amount}", display.format(amount), "{signer}", signer);
                    }
                    UtilitySupport.audit(plugin, sender, "cheque_admin_give",
                            "cheque=" + id + " target=" + target.getName()
                                    + " amount=" + amount.minor());
                }, () -> {
                    // Scheduling on the target failed after the insert, so the record is voided
                    // the same way as when the target has left.
                    busy.remove(owner);
                    voidAsync(id);
                    send(sender, Messages.PLAYER_NOT_FOUND, "{player}", targetName);
                });
            })) {
                busy.remove(owner);
                send(sender, Messages.ECO_BUSY);
            }
        }, () -> send(sender, Messages.PLAYER_NOT_FOUND, "{player}", targetName));
    }

    /**
     * Fire-and-forget: it uses the repository overload without a connection argument, logs SQL
     * failures, and drops the work silently if the executor rejects it.
     */
    private void voidAsync(final UUID chequeId) {
        try {
            io.execute(() -> {
                try {
                    repository.markVoided(chequeId);
                } catch (final SQLException storage) {
                    plugin.logger().warning("Could not void undelivered admin cheque "
                            + chequeId + ": " + storage.getMessage());
                }
            });
        } catch (final RejectedExecutionException ignored) {
        }
    }

    /**
     * LOWEST priority with ignoreCancelled false means this sees cheque clicks even if they were
     * cancelled, and cancels them before later handlers run. Only right-clicks with PAPER that
     * carries a cheque id are handled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInteract(final PlayerInteractEvent event) {
        final Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        final ItemStack item = event.getItem();
        if (item == null || item.getType() != Material.PAPER) {
            return;
        }
        final ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        final String chequeText = meta.getPersistentDataContainer().get(chequeIdKey,
                PersistentDataType.STRING);
        if (chequeText == null) {
            return;
        }
        // The event is cancelled before any refusal, so cheque paper never performs its normal use
        // even when redemption is refused.
        event.setCancelled(true);
        final Player player = event.getPlayer();
        if (closed || !runtime.ready()) {
            send(player, Messages.ECO_UNAVAILABLE);
            return;
        }
        if (busy(player) || UtilitySupport.isInventoryBusy(plugin, player)) {
            send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        final UUID chequeId;
        try {
            chequeId = UUID.fromString(chequeText);
        } catch (final IllegalArgumentException invalid) {
            send(player, Messages.ECO_CHEQUE_INVALID);
            return;
        }
        // A null hand is treated as the main hand. The slot is kept so the item can later be taken
        // from the hand that was clicked.
        final org.bukkit.inventory.EquipmentSlot slot = event.getHand() == null
                ? org.bukkit.inventory.EquipmentSlot.HAND : event.getHand();
        final UUID owner = player.getUniqueId();
        final EconomyDisplay display = runtime.display();
        // The busy mark is taken on the main thread before any io work, and every path below
        // releases it through finishBusy or finish.
        if (!busy.add(owner)) {
            send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        locks.lock(player);
        final Runnable finish = () -> finishBusy(player, owner);
        if (!submit(player, () -> {
            final Optional<ChequeRecord> found;
            try {
                found = repository.find(chequeId);
            } catch (final SQLException storage) {
                onPlayer(player, () -> {
                    finishBusy(player, owner);
                    send(player, Messages.ECO_STORAGE);
                }, finish);
                return;
            }
            if (found.isEmpty()) {
                onPlayer(player, () -> {
                    finishBusy(player, owner);
                    send(player, Messages.ECO_CHEQUE_INVALID);
                }, finish);
                return;
            }
            final ChequeRecord record = found.get();
            // The reservation is still HELD and not captured, so the item is kept and the player
            // is told the cheque is pending.
            if ("PENDING".equals(record.state())) {
                onPlayer(player, () -> {
                    finishBusy(player, owner);
                    send(player, Messages.ECO_CHEQUE_PENDING);
                }, finish);
                return;
            }
            // Any state other than PENDING or ISSUED counts as spent. The item is removed but no
            // money moves.
            if (!"ISSUED".equals(record.state())) {
                onPlayer(player, () -> {
                    consumeChequeItem(player, slot, chequeId);
                    finishBusy(player, owner);
                    send(player, Messages.ECO_CHEQUE_SPENT);
                }, finish);
                return;
            }
            // Each redemption attempt uses a fresh random operation id. The deposit goes to the
            // clicking player, and markRedeemed runs inside the same workflow through its
            // connection argument.
            final UUID operationId = UUID.randomUUID();
            final EconomyRequest request = runtime.engine().request(operationId, "CHEQUE_REDEEM",
                    chequeId.toString(), EconomyRequest.Kind.DEPOSIT, owner.toString(), owner, null, record.amount());
            final EconomyResult.Mutation outcome = runtime.synchronousWorkflow(request,
                    connection -> repository.markRedeemed(connection, chequeId, record.amount(),
                            operationId, owner, System.currentTimeMillis()));
            onPlayer(player, () -> {
                // Only a committed deposit removes the item. The save that follows is best-effort,
                // since the money has already moved.
                if (outcome instanceof final EconomyResult.Committed committed) {
                    consumeChequeItem(player, slot, chequeId);
                    try {
                        player.saveData();
                    } catch (final RuntimeException ignored) {
                        // A failed save is ignored; the deposit has already committed.
                    }
                    finishBusy(player, owner);
                    runtime.logExternal(request, committed, record.issuerName(), player.getName());
                    send(player, Messages.ECO_CHEQUE_REDEEMED,
                            "{amount}", display.format(record.amount()), "{signer}", record.issuerName());
                    UtilitySupport.audit(plugin, player, "cheque_redeem",
                            "cheque=" + chequeId + " amount=" + record.amount().minor()
                                    + " op=" + committed.operationId());
                } else if (outcome instanceof final EconomyResult.Rejected rejected) {
                    // WORKFLOW_REFUSED is handled like an already-spent cheque: the item is
                    // removed. Other refusal reasons keep the item and show the refusal.
                    if ("WORKFLOW_REFUSED".equals(rejected.reason())) {
                        consumeChequeItem(player, slot, chequeId);
                        finishBusy(player, owner);
                        send(player, Messages.ECO_CHEQUE_SPENT);
                    } else {
                        finishBusy(player, owner);
                        EconomyRuntime.sendRefusal(plugin, player, rejected.reason());
                    }
                } else {
                    // An Unknown outcome shows its operation id. Any other outcome shows a storage
                    // message, and in both cases the item is kept.
                    finishBusy(player, owner);
                    if (outcome instanceof final EconomyResult.Unknown unknown) {
                        send(player, Messages.ECO_UNKNOWN, "{operation}", unknown.operationId().toString());
                    } else {
                        send(player, Messages.ECO_STORAGE);
                    }
                }
            }, finish);
        })) {
            finishBusy(player, owner);
            send(player, Messages.ECO_BUSY);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        // Recovery runs on every join. It settles held cheque reservations and prunes the player's
        // receipt.
        recover(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // Clears this player's state right away. io tasks still in flight keep running, but their
        // player steps check getPlayer(owner) against the saved Player object before touching
        // receipts.
        final UUID owner = event.getPlayer().getUniqueId();
        busy.remove(owner);
        locks.clear(event.getPlayer());
    }

    /**
     * The busy mark and lock are set without checking busy.add, so recovery proceeds even if the
     * player is already marked.
     */
    private void recover(final Player player) {
        if (closed || !runtime.ready()) {
            return;
        }
        final UUID owner = player.getUniqueId();
        busy.add(owner);
        locks.lock(player);
        final Path playerFile = file(owner);
        final TaxSettings tax = runtime.taxSettings();
        if (!submit(player, () -> {
            int captured = 0;
            int released = 0;
            final Set<UUID> settled = new HashSet<>();
            try {
                final EconomyReservations reservations = runtime.reservations();
                // Only CHEQUE reservations for this owner are considered; other kinds of
                // reservation are left alone.
                final List<EconomyReservations.Reservation> held = reservations.list(owner).stream()
                        .filter(item -> item.kind() == EconomyReservations.Kind.CHEQUE).toList();
                // The file on disk is read, not the in-memory data, and only when some reservation
                // is HELD; otherwise the proven set stays empty.
                final Set<UUID> proven = held.stream().anyMatch(item -> item.state().equals("HELD"))
                        ? RepairReceipts.parse(PlayerDataReceiptProof.read(
                                playerFile, "allium:cheque_receipts")) : Set.of();
                for (final EconomyReservations.Reservation reservation : held) {
                    // A reservation that is no longer HELD is already settled, and its id is
                    // collected so it can be pruned from the receipt.
                    if (!reservation.state().equals("HELD")) {
                        settled.add(reservation.id());
                        continue;
                    }
                    if (reservations.operatorResolved(reservation.kind(), reservation.id())) {
                        continue;
                    }
                    // A held reservation with no cheque record is skipped and stays HELD.
                    final Optional<ChequeRecord> found = repository.find(reservation.id());
                    if (found.isEmpty()) {
                        continue;
                    }
                    // The receipt id in the saved file is the deciding proof. After the
                    // reserve-stage halt the file lacks the id, so the hold is released and
                    // voided. After the save-stage halt the id is present, so the hold is captured
                    // with the record's tax.
                    final boolean issued = proven.contains(reservation.id());
                    final UUID captureCorrelation = EconomyReservations.operation(
                            EconomyReservations.Kind.CHEQUE, reservation.id(), EconomyRequest.Kind.CAPTURE);
                    final EconomyResult.Mutation result = issued
                            ? (found.get().tax().minor() > 0L
                            ? reservations.capture(reservation.kind(), reservation.id(),
                                    tax.accountUuid(), found.get().tax(),
                                    connection -> repository.markIssued(
                                            connection, reservation.id(), captureCorrelation))
                            : reservations.capture(reservation.kind(), reservation.id(),
                            connection -> repository.markIssued(
                                    connection, reservation.id(), captureCorrelation)))
                            : reservations.release(reservation.kind(), reservation.id(),
                            connection -> repository.markVoided(connection, reservation.id()));
                    // Only committed results are counted and added to settled; anything else stays
                    // HELD for a later join.
                    if (PaidWorkflowSupport.committed(result)) {
                        settled.add(reservation.id());
                        if (issued) {
                            captured++;
                        } else {
                            released++;
                        }
                    }
                }
            } catch (final SQLException | IOException | RuntimeException failure) {
                plugin.logger().warning("Cheque recovery for " + player.getName()
                        + " retries on next join: " + failure.getMessage());
            }
            final int issuedFinal = captured;
            final int voidedFinal = released;
            onPlayer(player, () -> {
                finishBusy(player, owner);
                // A player who rejoined or left gets no receipt change here; the next recover
                // handles it.
                if (plugin.getServer().getPlayer(owner) != player) {
                    return;
                }
                final Set<UUID> saved = RepairReceipts.parse(receipt(player));
                // removeAll returns true only when something was removed, so an unchanged receipt
                // is not rewritten.
                if (saved.removeAll(settled)) {
                    setReceipt(player, saved);
                }
                // A message is sent only when this pass captured or released something.
                if (issuedFinal + voidedFinal > 0) {
                    send(player, Messages.ECO_CHEQUE_RECOVERED,
                            "{captured}", Integer.toString(issuedFinal),
                            "{released}", Integer.toString(voidedFinal));
                }
            }, () -> finishBusy(player, owner));
        })) {
            finishBusy(player, owner);
        }
    }

    /**
     * Builds a single PAPER item that stores the id, amount in minor units and signer. Without
     * item meta, a plain paper is returned with no id, and onInteract will ignore it. The hidden
     * enchantment adds a glint only when the key resolves.
     */
    ItemStack createChequeItem(final UUID id, final Money amount, final String signer,
            final EconomyDisplay display) {
        final ItemStack item = new ItemStack(Material.PAPER, 1);
        final ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(chequeIdKey, PersistentDataType.STRING, id.toString());
            meta.getPersistentDataContainer().set(chequeAmountKey, PersistentDataType.LONG, amount.minor());
            meta.getPersistentDataContainer().set(chequeSignerKey, PersistentDataType.STRING, signer);
            meta.setDisplayName("§a§lMoney Note §7(Right Click)");
            meta.setLore(List.of("§fValue: §a" + display.format(amount), "§fSigner: §e" + signer));
            final Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
            if (enchantment != null) {
                meta.addEnchant(enchantment, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Skips when this Player object is stale. It tries the clicked hand first and then scans the
     * whole inventory, taking one matching item from the first stack found.
     */
    private void consumeChequeItem(final Player player, final org.bukkit.inventory.EquipmentSlot slot,
            final UUID chequeId) {
        if (plugin.getServer().getPlayer(player.getUniqueId()) != player) {
            return;
        }
        final String id = chequeId.toString();
        final ItemStack hand = slot == org.bukkit.inventory.EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
        if (matchesCheque(hand, id)) {
            // Decrements a stacked cheque in place; a single cheque clears the slot.
            if (hand.getAmount() > 1) {
                hand.setAmount(hand.getAmount() - 1);
            } else if (slot == org.bukkit.inventory.EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(null);
            } else {
                player.getInventory().setItemInMainHand(null);
            }
            return;
        }
        final ItemStack[] contents = player.getInventory().getContents();
        for (int index = 0; index < contents.length; index++) {
            final ItemStack item = contents[index];
            if (matchesCheque(item, id)) {
                if (item.getAmount() > 1) {
                    item.setAmount(item.getAmount() - 1);
                    // The decremented stack is written back to its index in the inventory.
                    player.getInventory().setItem(index, item);
                } else {
                    player.getInventory().setItem(index, null);
                }
                return;
            }
        }
    }

    /**
     * A match needs PAPER whose stored id string equals the cheque id exactly.
     */
    private boolean matchesCheque(@Nullable final ItemStack item, final String id) {
        if (item == null || item.getType() != Material.PAPER) {
            return false;
        }
        final ItemMeta meta = item.getItemMeta();
        return meta != null && id.equals(meta.getPersistentDataContainer().get(
                chequeIdKey, PersistentDataType.STRING));
    }

    /**
     * Only the player path checks the cursor.
     */
    private static boolean emptyCursor(final Player player) {
        final ItemStack cursor = player.getItemOnCursor();
        return cursor == null || cursor.getType().isAir();
    }

    /**
     * Returns null when the player holds no pending cheque receipts.
     */
    @Nullable
    private String receipt(final Player player) {
        return player.getPersistentDataContainer().get(receiptKey, PersistentDataType.STRING);
    }

    private void setReceipt(final Player player, final Set<UUID> ids) {
        // The ids are copied into a LinkedHashSet before formatting. A null from format removes
        // the key instead of storing a value.
        final String value = RepairReceipts.format(new LinkedHashSet<>(ids));
        if (value == null) {
            player.getPersistentDataContainer().remove(receiptKey);
        } else {
            player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING, value);
        }
    }

    private Path file(final UUID owner) {
        return playerData.resolve(owner + ".dat");
    }

    /**
     * Called on every exit of an operation, including failure callbacks, so a cheque operation
     * never leaves a player marked busy or locked.
     */
    private void finishBusy(final Player player, final UUID owner) {
        busy.remove(owner);
        locks.unlock(player);
    }

    /**
     * Returns false only when the executor rejects the task. Any other exception from execute
     * propagates to the caller.
     */
    private boolean submit(final CommandSender sender, final Runnable task) {
        try {
            io.execute(task);
            return true;
        } catch (final RejectedExecutionException full) {
            plugin.logger().warning("Cheque queue is full for " + sender.getName());
            return false;
        }
    }

    /**
     * Exactly one of work or onFailure runs: the AtomicBoolean guards against the scheduler both
     * running the task and reporting it retired. When closed is set by the time the task runs,
     * onFailure runs instead of work.
     */
    private void onPlayer(final Player player, final Runnable work, final Runnable onFailure) {
        if (closed) {
            onFailure.run();
            return;
        }
        final AtomicBoolean finished = new AtomicBoolean();
        final Runnable failOnce = () -> {
            if (finished.compareAndSet(false, true)) {
                onFailure.run();
            }
        };
        try {
            final TaskHandle scheduled = BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
                if (finished.compareAndSet(false, true)) {
                    if (!closed) {
                        work.run();
                    } else {
                        onFailure.run();
                    }
                }
            }, failOnce, 0L);
            // On Folia a NONE handle means nothing was scheduled, so the failure action runs
            // immediately.
            if (BukkitServerThread.isFolia() && scheduled == TaskHandle.NONE) {
                failOnce.run();
            }
        } catch (final RuntimeException unavailable) {
            plugin.logger().warning("Cheque could not schedule player work for "
                    + player.getName() + ": " + unavailable.getMessage());
            failOnce.run();
        }
    }

    /**
     * Runs the work inline when already on the right thread: always outside Folia, and on Folia
     * only on the player's own entity thread. Otherwise it falls back to onPlayer.
     */
    private void onPlayerNow(final Player player, final Runnable work, final Runnable onFailure) {
        if (closed) {
            onFailure.run();
            return;
        }
        if (BukkitServerThread.isFolia()
                && !BukkitServerThread.entity(plugin, player).isServerThread()) {
            onPlayer(player, work, onFailure);
            return;
        }
        work.run();
    }

    /**
     * Messages are dropped once the service has closed, and are delivered on the sender's owning
     * thread. Players who have gone offline by then are skipped.
     */
    private void send(final CommandSender sender, final Messages key, final String... replacements) {
        if (closed) {
            return;
        }
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender, () -> {
            if (!closed && (!(sender instanceof final Player player) || player.isOnline())) {
                plugin.getMessageManager().send(sender, key, replacements);
            }
        });
    }
}
