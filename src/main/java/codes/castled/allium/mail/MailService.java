/*
 * Sends, lists, deletes and claims player mail (text and item gifts), and repairs half-finished
 * gift and claim operations when a player joins. Repository work runs on the io executor, while
 * inventory and message work is sent back to the player's own thread through onPlayer and
 * onSender. A gift moves in phases: a pending row is saved, the items are taken, a Sent receipt is
 * saved to player data and proven from the file, and then the row is activated. A claim runs
 * beginClaim, then delivery, a saved Claimed receipt, and finishClaim. Receipts left over from an
 * interrupted phase are settled by joined and recover, and each connection's generation number
 * marks callbacks from an earlier session as stale.
 */
package codes.castled.allium.mail;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.economy.EconomyEngine;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.item.delivery.ItemDeliveryService;
import codes.castled.allium.item.delivery.SkullFallback;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.IgnoreRepository;
import codes.castled.allium.messaging.IgnoreService;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.messaging.NotificationService;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.preference.PreferenceDefaults;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.StoredPreferences;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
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
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

public final class MailService implements Listener {

    /**
     * Switch names checked through FaultInjection.trip at fixed points in the send and claim
     * flows. The SLOW switches sleep SLOW_MILLIS, the HALT switches stop the JVM, and
     * FAULT_WRITE_FAIL makes failIfArmed throw an SQLException before a repository write.
     */
    public static final String FAULT_SEND_SLOW = "mail.send.slow-persist";
    public static final String FAULT_SEND_HALT = "mail.send.halt-after-take";
    public static final String FAULT_CLAIM_SLOW = "mail.claim.slow";
    public static final String FAULT_CLAIM_HALT_BEFORE = "mail.claim.halt-before-deliver";
    public static final String FAULT_CLAIM_HALT_AFTER = "mail.claim.halt-after-deliver";
    public static final String FAULT_WRITE_FAIL = "mail.write-fail";

    /**
     * How long the slow switches sleep, in milliseconds. The sleep always happens on an io thread,
     * never on the player's thread.
     */
    static final long SLOW_MILLIS = 4000L;

    /** Lets a sender bypass the repository's send limits. */
    public static final String PERMISSION_BYPASS_LIMITS = "allium.mail.bypass.limits";

    /**
     * A gate checked on the caller's thread before any price is read. FREE allows every sender and
     * kind, and setCostPolicy(null) puts FREE back.
     */
    @FunctionalInterface
    public interface CostPolicy {
        CostPolicy FREE = (player, kind) -> true;
        boolean allows(Player player, MailKind kind);
    }

    /**
     * One repository write that recover builds on the player's thread and submitRecovery runs
     * later on io. The steps run in list order, and the first SQLException stops the rest of the
     * pass.
     */
    @FunctionalInterface
    private interface RecoveryStep {
        void run() throws SQLException;
    }

    private final PluginStart plugin;
    private final MailRepository repository;
    private final IgnoreRepository ignoreStorage;
    private final PlayerNameService names;
    private final NotificationService notifications;
    private final MailItemCodec codec = new MailItemCodec();
    private final MailInventoryLock locks;
    private final Executor io;
    private final String serverId;
    private final Supplier<MailLimits> limits;
    private final NamespacedKey receiptKey;
    private final Path playerDataDirectory;
    /**
     * The latest join generation for each UUID. Async callbacks capture this value and compare it
     * again before touching the inventory, so work from a previous session is dropped. A missing
     * entry reads as -1 through generation().
     */
    private final Map<UUID, Long> generations = new ConcurrentHashMap<>();
    /**
     * Keyed by Player identity rather than equality, so each connection object maps to the
     * generation it joined with. onQuit uses this value to remove only its own generations entry
     * and leaves a newer session's entry in place.
     */
    private final Map<Player, Long> connections =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private final AtomicLong generationCounter = new AtomicLong();
    /**
     * Ids of gift sends and claims whose async phases have not finished. recover checks this set
     * and backs off, so it does not try to settle a record that the live flow still owns.
     */
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();
    private volatile CostPolicy cost = CostPolicy.FREE;
    private final ItemDeliveryService delivery;
    /**
     * The last mailbox list shown to each connection. It is used only for tab completion, filled
     * by read, and dropped after a finished claim and on quit.
     */
    private final Map<Player, List<MailRecord>> mailboxCache =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Connections that still need reconciliation. The recovery timer calls joined again for each
     * of them until a pass ends by removing the player.
     */
    private final Set<Player> recovering =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Holds a connection while one recovery pass is running. joined uses the result of add() as
     * its guard, so a second pass cannot start while one is in progress.
     */
    private final Set<Player> recoveryBusy =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Connections that were kicked for manual recovery. Their inventory lock stays on, and the
     * timer skips them until onQuit clears the entry.
     */
    private final Set<Player> quarantined =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Counts recovery passes that failed in a row for each connection. A successful pass clears
     * it, and recoveryFailed kicks the player at five.
     */
    private final Map<Player, Integer> recoveryFailures =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Both timers are created in enable and cancelled in disable. They stay null if enable never
     * ran.
     */
    private TaskHandle recoveryTimer;
    private TaskHandle purgeTimer;
    /**
     * Set by disable. same(), onPlayer, onSender and send read it, so callbacks that finish late
     * take their rejected or no-op path instead.
     */
    private volatile boolean closed;

    public MailService(PluginStart plugin, MailRepository repository,
                       IgnoreRepository ignoreStorage, PlayerNameService names,
                       NotificationService notifications, Executor io, String serverId,
                       Supplier<MailLimits> limits) {
        this(plugin, repository, ignoreStorage, names, notifications, io, serverId,
                limits, PlayerDataFiles.directory(plugin.getServer()));
    }

    /**
     * Takes the player data directory as an argument; the public constructor supplies it from
     * PlayerDataFiles.directory. Gift and claim flows resolve <uuid>.dat under this directory to
     * prove that a receipt reached disk.
     */
    MailService(PluginStart plugin, MailRepository repository,
                IgnoreRepository ignoreStorage, PlayerNameService names,
                NotificationService notifications, Executor io, String serverId,
                Supplier<MailLimits> limits, Path playerDataDirectory) {
        this.playerDataDirectory = playerDataDirectory;
        this.plugin = plugin;
        this.repository = repository;
        this.ignoreStorage = ignoreStorage;
        this.names = names;
        this.notifications = notifications;
        this.io = io;
        this.serverId = serverId;
        this.limits = limits;
        // The string key under which receipts are stored in each player's persistent data. The
        // proof calls name it by the literal "allium:mail_receipts", so that literal and this key
        // have to refer to the same entry.
        this.receiptKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "mail_receipts");
        this.locks = new MailInventoryLock();
        // Plans and applies claimed items on the player's thread. Skulls fall back to an
        // untextured form.
        this.delivery = new ItemDeliveryService(
                ItemDeliveryService.targetThread(plugin, plugin.getScheduler()),
                plugin.getServer()::getPlayer, plugin.getServer().getPluginManager(),
                () -> SkullFallback.UNTEXTURED);
    }

    /**
     * Registers both listeners first, so lock events and joins are seen before any recovery
     * starts.
     */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        plugin.getServer().getPluginManager()
                .registerEvents(locks, PluginStart.bukkitPlugin(plugin));
        // Players who are already online when enable runs never fired onJoinEarly. They are
        // recovered here, and joined gives each one a generation through computeIfAbsent.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            onPlayerNow(online, () -> joined(online), () -> {});
        }
        // The purge timer captures the time on the server thread and then hands the actual delete
        // to io. A failed purge is only logged, and the next run tries again.
        purgeTimer = plugin.getScheduler().repeatOnServer(() -> {
            long now = System.currentTimeMillis();
            // Retention is at least 86_400_000 ms (one day), or the send window if that is longer.
            // A window of 3_600_000 keeps one day, while a window of 172_800_000 keeps
            // 172_800_000.
            long retention = Math.max(86_400_000L, limits.get().windowMillis());
            io.execute(() -> {
                try {
                    repository.purge(now, now - retention);
                } catch (SQLException exception) {
                    plugin.logger().warning("Mail purge failed: " + exception.getMessage());
                }
            });
            return true;
        }, 60_000L, 600_000L);
        // Retries reconciliation for players marked by deferRecovery or left in recovering after a
        // pass backed off.
        recoveryTimer = plugin.getScheduler().repeatOnServer(() -> {
            List<Player> waiting;
            // Iterating a synchronizedSet needs its lock, so the set is copied under that lock and
            // the copy is walked without holding it.
            synchronized (recovering) {
                waiting = List.copyOf(recovering);
            }
            for (Player player : waiting) {
                // On the player's thread, quarantined players and players with a pass already
                // running are skipped. If the player's thread cannot take the task, the player is
                // removed from both sets.
                onPlayer(player, () -> {
                    if (same(player) && !quarantined.contains(player)
                            && !recoveryBusy.contains(player)) {
                        joined(player);
                    }
                }, () -> {
                    recovering.remove(player);
                    recoveryBusy.remove(player);
                });
            }
            return true;
        }, 2000L, 2000L);
    }

    public void disable() {
        // Set first, so callbacks that are already queued see closed and take their rejected
        // branch. Work already handed to io is not waited for.
        closed = true;
        if (recoveryTimer != null) recoveryTimer.cancel();
        if (purgeTimer != null) purgeTimer.cancel();
        HandlerList.unregisterAll(this);
        HandlerList.unregisterAll(locks);
    }

    public void setCostPolicy(@Nullable CostPolicy policy) {
        cost = policy == null ? CostPolicy.FREE : policy;
    }

    public Path playerDataDirectory() { return playerDataDirectory; }

    /** The id of this server, stamped on the mail it creates. */
    public String serverId() { return serverId; }

    /** @return true when this player's inventory is locked by mail for any reason. */
    public boolean busy(Player player) {
        // Also reports true for players being recovered or quarantined, not only for players
        // holding an active send or claim lock.
        return locks.locked(player) || recovering.contains(player)
                || recoveryBusy.contains(player) || quarantined.contains(player);
    }

    private boolean kitBusy(Player player) {
        // Returns false when the module manager or kits module is missing or disabled, so only a
        // live kits module can block mail.
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("kits") instanceof KitsModule kits
                && kits.isEnabled() && kits.kits() != null && kits.kits().busy(player);
    }

    /** The configured fee, or null after the sender was told the cost is refused. */
    private Money price(CommandSender sender, MailKind kind) {
        // Console senders always get a zero price. For players the setting must be quoted text: an
        // unquoted YAML number such as 1.5 reaches the instanceof check as a Double and is
        // refused.
        if (!(sender instanceof Player)) return new Money(0);
        try {
            Object configured = plugin.getConfig().get("mail.costs."
                    + (kind == MailKind.TEXT ? "text" : "gift"), "0.00");
            if (!(configured instanceof String text))
                throw new IllegalArgumentException("mail costs require quoted decimal text");
            Money amount = Money.parse(text, false);
            // A non-zero price needs PaidWorkflowSupport.ready. Any RuntimeException here,
            // including a parse error, tells the sender and returns null, and callers stop when
            // they see null.
            if (amount.minor() > 0 && !PaidWorkflowSupport.ready(plugin))
                throw new IllegalArgumentException("paid mail economy unavailable");
            return amount;
        } catch (RuntimeException problem) {
            send(sender, Messages.MAIL_COST_REFUSED);
            return null;
        }
    }

    private MailRepository.SendResult sendPriced(MailRecord record, MailLimits limits,
                                                 boolean bypass, Money amount,
                                                 Path giftPlayerData, String giftReceipt)
            throws SQLException {
        // Free mail skips the economy entirely and returns the repository result directly.
        if (amount.minor() == 0)
            return repository.send(record, limits, bypass);
        // Holds the outcome produced inside the economy transaction, so it can be reported even
        // when the mutation is rejected.
        AtomicReference<MailRepository.SendResult> result = new AtomicReference<>();
        // Before any money is reserved for a paid gift, PaidWorkflowSupport.prove is given the
        // player file path and the receipt text captured right after saveData.
        if (record.kind() == MailKind.GIFT)
            PaidWorkflowSupport.prove(giftPlayerData,
                    "allium:mail_receipts", giftReceipt);
        // Inserts the mail row using the economy's connection. It returns true only for SAVED, so
        // a full mailbox or a rate-limit result rejects the money mutation along with the row.
        EconomyEngine.WorkflowTransition activation = connection -> {
            MailRepository.SendResult outcome = repository.send(
                    connection, record, limits, bypass);
            result.set(outcome);
            return outcome == MailRepository.SendResult.SAVED;
        };
        EconomyReservations reservations = PaidWorkflowSupport.reservations(plugin);
        // The fingerprint covers every field of the record, so an operation id cannot be paired
        // with different mail content.
        String fingerprint = EconomyReservations.fingerprint(
                record.id().toString(), record.recipient().toString(),
                record.sender().toString(), record.senderName(),
                record.kind().name(), record.body(), record.items(),
                Integer.toString(record.itemCount()), record.origin(),
                Long.toString(record.createdAt()), Long.toString(record.expiresAt()),
                record.source(), record.sourceRef());
        // Text mail spends at once. A gift only reserves the money, which activate later captures
        // or cancelPending releases.
        EconomyResult.Mutation mutation = record.kind() == MailKind.TEXT
                ? reservations.spend(EconomyReservations.Kind.MAIL, record.id(),
                record.sender(), amount, fingerprint, activation)
                : reservations.reserve(EconomyReservations.Kind.MAIL, record.id(),
                record.sender(), amount, fingerprint, activation);
        // When the activation step ran and reported something other than SAVED, that result (for
        // example MAILBOX_FULL) is returned. A rejection before the step ran becomes COST_REFUSED.
        if (mutation instanceof EconomyResult.Rejected)
            return result.get() != null ? result.get()
                    : MailRepository.SendResult.COST_REFUSED;
        PaidWorkflowSupport.committed(mutation);
        return MailRepository.SendResult.SAVED;
    }

    private boolean activate(UUID mail, Path giftPlayerData, String gift)
            throws SQLException {
        // Unpaid rows activate directly. Paid rows go through reservation capture, so the row
        // turns active and the money is taken in one transaction.
        if (!repository.paid(mail))
            return repository.activate(mail);
        // Activation of paid mail is allowed only when the receipt text holds a Sent entry for
        // this mail id. Otherwise an SQLException leaves the row pending for a later pass.
        boolean receipt = MailReceipts.parse(gift).stream().anyMatch(entry ->
                entry instanceof MailReceipts.Sent sent && sent.mail().equals(mail));
        if (!receipt)
            throw new SQLException("missing matching sender receipt");
        PaidWorkflowSupport.prove(giftPlayerData,
                "allium:mail_receipts", gift);
        // A reservation that an operator has already resolved is not captured again. The
        // SQLException keeps the row pending.
        if (PaidWorkflowSupport.reservations(plugin).operatorResolved(
                EconomyReservations.Kind.MAIL, mail))
            throw new SQLException("operator-resolved workflow remains quarantined");
        return PaidWorkflowSupport.committed(PaidWorkflowSupport.reservations(plugin).capture(
                EconomyReservations.Kind.MAIL, mail,
                connection -> repository.activate(connection, mail)));
    }

    private boolean cancelPending(UUID mail, Path giftPlayerData, String gift)
            throws SQLException {
        if (!repository.paid(mail))
            return repository.cancelPending(mail);
        // A Sent receipt means the items already left the inventory. Releasing the reservation is
        // therefore refused, and recover activates such rows instead of cancelling them.
        boolean receipt = MailReceipts.parse(gift).stream().anyMatch(entry ->
                entry instanceof MailReceipts.Sent sent && sent.mail().equals(mail));
        if (receipt)
            throw new SQLException("cannot release a gift with a sender receipt");
        PaidWorkflowSupport.prove(giftPlayerData,
                "allium:mail_receipts", gift);
        if (PaidWorkflowSupport.reservations(plugin).operatorResolved(
                EconomyReservations.Kind.MAIL, mail))
            throw new SQLException("operator-resolved workflow remains quarantined");
        return PaidWorkflowSupport.committed(PaidWorkflowSupport.reservations(plugin).release(
                EconomyReservations.Kind.MAIL, mail,
                connection -> repository.cancelPending(connection, mail)));
    }

    /**
     * Runs its checks on the caller's thread, resolves the recipient and policy asynchronously,
     * and stores the mail on io. Replies go back to the sender's thread.
     */
    public void sendText(CommandSender sender, String rawName, String body) {
        if (!senderReady(sender)) return;
        MailLimits currentLimits = limits.get();
        String recipient = MessagingService.safeName(rawName);
        // Checked before any async work starts. A body exactly bodyMaxLength long is accepted.
        if (body.length() > currentLimits.bodyMaxLength()) {
            send(sender, Messages.MAIL_TOO_LONG,
                    "{max}", Integer.toString(currentLimits.bodyMaxLength()));
            return;
        }
        // Console sends have a null sender id, so they skip mute, cost policy and ignore checks,
        // and they carry the configured console display name.
        Player player = sender instanceof Player onlinePlayer ? onlinePlayer : null;
        UUID senderId = player == null ? null : player.getUniqueId();
        String senderName = player == null
                ? plugin.getMessageManager().resolve(Messages.MSG_CONSOLE_NAME)
                : player.getName();
        // The mute state is read once here on the caller's thread. localPolicy reads it again
        // later.
        boolean senderMuted = senderId != null && muted(senderId);
        boolean bypass = sender.hasPermission(PERMISSION_BYPASS_LIMITS);
        if (player != null && !cost.allows(player, MailKind.TEXT)) {
            send(sender, Messages.MAIL_COST_REFUSED);
            return;
        }
        Money costAmount = price(sender, MailKind.TEXT);
        if (costAmount == null) return;
        // thenAcceptAsync with io keeps the insert off the server thread. decide itself only ever
        // completes normally.
        decide(sender, senderId, senderMuted, recipient).thenAcceptAsync(decision -> {
            if (decision.outcome() != MailPolicy.Outcome.DELIVER) {
                onSender(sender, () -> refuse(sender, decision.outcome(), recipient));
                return;
            }
            long now = System.currentTimeMillis();
            MailRecord record = MailRecord.text(UUID.randomUUID(),
                    decision.recipient().uuid(), senderId, senderName, body,
                    serverId, now, currentLimits.expiresAt(now));
            MailRepository.SendResult result;
            try {
                // failIfArmed throws before the write when the write-fail switch is set, so the
                // store-failure branch can be exercised.
                failIfArmed();
                result = sendPriced(record, currentLimits, bypass, costAmount, null, null);
            } catch (SQLException exception) {
                plugin.logger().warning("Mail to " + recipient
                        + " could not be stored: " + exception.getMessage());
                onSender(sender, () -> {
                    // UnknownCommit means the money state could not be confirmed. The sender is
                    // shown the operation id so it can be looked up later.
                    if (exception instanceof PaidWorkflowSupport.UnknownCommit unknown)
                        send(sender, Messages.MAIL_COST_UNKNOWN,
                                "{id}", unknown.operationId().toString());
                    else send(sender, Messages.MAIL_FAILED);
                });
                return;
            }
            onSender(sender, () -> {
                if (result != MailRepository.SendResult.SAVED) {
                    limited(sender, result, decision.recipient().name());
                    return;
                }
                // The recipient is notified only after a SAVED result. notifyNew does nothing when
                // the recipient is not on this server.
                send(sender, Messages.MAIL_SENT, "{player}", decision.recipient().name());
                notifyNew(decision.recipient().uuid(), senderName, MailKind.TEXT);
            });
        }, io).exceptionally(ignored -> {
            // Catches runtime exceptions thrown inside the async stage and turns them into a
            // generic failure message.
            onSender(sender, () -> send(sender, Messages.MAIL_FAILED));
            return null;
        });
    }

    /**
     * Files a plugin-authored text message for a recipient identified by UUID.
     * Send limits do not apply.
     */
    public void sendSystemText(UUID recipient, String fromName, String rawBody) {
        // Silently drops the notice when the service is closed or the input is missing. There is
        // no sender to report back to.
        if (closed || recipient == null || rawBody == null || rawBody.isBlank()) return;
        MailLimits currentLimits = limits.get();
        // Too-long bodies are cut down instead of refused: with a limit of 256, a 300-character
        // body keeps its first 256 characters.
        String body = rawBody.length() > currentLimits.bodyMaxLength()
                ? rawBody.substring(0, currentLimits.bodyMaxLength()) : rawBody;
        String from = fromName == null || fromName.isBlank() ? "Server" : fromName;
        long now = System.currentTimeMillis();
        // A null sender id and the bypass flag in the send call mean this mail ignores limits and
        // is stored under the given display name only.
        MailRecord record = MailRecord.text(UUID.randomUUID(), recipient, null,
                from, body, serverId, now, currentLimits.expiresAt(now));
        try {
            io.execute(() -> {
                try {
                    if (repository.send(record, currentLimits, true)
                            == MailRepository.SendResult.SAVED) {
                        notifyNew(recipient, from, MailKind.TEXT);
                    }
                } catch (SQLException exception) {
                    plugin.logger().warning("System mail to " + recipient
                            + " could not be stored: " + exception.getMessage());
                }
            });
        } catch (RejectedExecutionException ignored) {
            // A rejected queue is logged and the notice is lost. Nothing retries it.
            plugin.logger().warning("Mail queue is full; system notice to " + recipient
                    + " was not queued.");
        }
    }

    /**
     * First phase of a gift: validation and the item snapshot happen on the player's thread, and
     * the pending row is stored on io. The items stay in the inventory until takeAndActivate runs.
     */
    public void sendGift(Player player, String rawName, int requestedAmount,
                         @Nullable String body) {
        if (!senderReady(player)) return;
        MailLimits currentLimits = limits.get();
        String recipient = MessagingService.safeName(rawName);
        if (body != null && body.length() > currentLimits.bodyMaxLength()) {
            send(player, Messages.MAIL_TOO_LONG,
                    "{max}", Integer.toString(currentLimits.bodyMaxLength()));
            return;
        }
        // Refuses while another mail or kit operation holds the inventory, or while an item is on
        // the cursor. Either could change the held stack after the snapshot below.
        if (locks.locked(player) || recovering.contains(player)
                || kitBusy(player) || !emptyCursor(player)) {
            send(player, Messages.MAIL_BUSY);
            return;
        }
        PlayerInventory inventory = player.getInventory();
        // The slot index is kept so takeAndActivate can check that the player still holds this
        // exact slot.
        int slot = inventory.getHeldItemSlot();
        ItemStack held = inventory.getItem(slot);
        if (held == null || held.getType().isAir()) {
            send(player, Messages.MAIL_GIFT_EMPTY_HAND);
            return;
        }
        // An amount below 1 means the whole stack; otherwise the amount is capped at the stack
        // size. Holding 16 and asking for 40 gives 16, and asking for 0 also gives 16.
        int amount = requestedAmount < 1 ? held.getAmount()
                : Math.min(requestedAmount, held.getAmount());
        if (amount > currentLimits.giftMaxItems()) {
            send(player, Messages.MAIL_GIFT_TOO_MANY,
                    "{max}", Integer.toString(currentLimits.giftMaxItems()));
            return;
        }
        // A clone with the chosen amount. It is encoded for storage now and compared with
        // isSimilar before the items are actually taken.
        ItemStack selected = held.clone();
        selected.setAmount(amount);
        String encoded;
        try {
            encoded = codec.encode(List.of(selected));
        } catch (RuntimeException exception) {
            send(player, Messages.MAIL_FAILED);
            plugin.logger().warning("A gift from " + player.getName()
                    + " could not be encoded: " + exception);
            return;
        }
        if (!cost.allows(player, MailKind.GIFT)) {
            send(player, Messages.MAIL_COST_REFUSED);
            return;
        }
        Money costAmount = price(player, MailKind.GIFT);
        if (costAmount == null) return;
        UUID senderId = player.getUniqueId();
        // The generation is captured before the async work, so a rejoin in between makes
        // takeAndActivate cancel the gift instead of taking items.
        long selectionGeneration = generation(senderId);
        boolean senderMuted = muted(senderId);
        boolean bypass = player.hasPermission(PERMISSION_BYPASS_LIMITS);
        UUID operationId = UUID.randomUUID();
        // The lock is taken before any async work. It is released by finishSend or by a cancel
        // path; the quarantine paths leave it in place.
        locks.lock(player);
        // Paid gifts save player data first, so the file on disk matches the receipt text captured
        // next, which sendPriced proves. If the save fails, the lock is released and nothing is
        // stored.
        if (costAmount.minor() > 0) {
            try { player.saveData(); }
            catch (RuntimeException exception) {
                locks.unlock(player);
                send(player, Messages.MAIL_FAILED);
                return;
            }
        }
        // Receipt text and file path are read here, on the player's thread, for use in the io
        // stage.
        String playerReceipt = playerReceipt(player);
        Path playerData = playerFile(player);
        // Marks the operation as live so a recovery pass started in the meantime backs off instead
        // of cancelling the pending row.
        inFlight.add(operationId);
        decide(player, senderId, senderMuted, recipient).thenAcceptAsync(decision -> {
            if (decision.outcome() != MailPolicy.Outcome.DELIVER) {
                onPlayer(player, () -> {
                    finishSend(player, operationId);
                    refuse(player, decision.outcome(), recipient);
                }, () -> finishSend(player, operationId));
                return;
            }
            MailRecord record = MailRecord.pendingGift(operationId,
                    decision.recipient().uuid(), senderId, player.getName(), body,
                    encoded, 1, serverId, System.currentTimeMillis());
            MailRepository.SendResult result;
            try {
                // With the slow switch set, this sleep widens the gap between the decision and the
                // insert.
                if (FaultInjection.trip(FAULT_SEND_SLOW)) sleep(SLOW_MILLIS);
                failIfArmed();
                result = sendPriced(record, currentLimits, bypass,
                        costAmount, playerData, playerReceipt);
            } catch (SQLException exception) {
                plugin.logger().warning("A gift to " + recipient
                        + " could not be stored; nothing left " + player.getName()
                        + ": " + exception.getMessage());
                onPlayer(player, () -> {
                    finishSend(player, operationId);
                    deferRecovery(player);
                    send(player, Messages.MAIL_FAILED);
                }, () -> finishSend(player, operationId));
                return;
            }
            // The row is saved as pending. Items are taken only on the player's thread, after the
            // checks in takeAndActivate pass again.
            onPlayer(player, () -> {
                if (result != MailRepository.SendResult.SAVED) {
                    finishSend(player, operationId);
                    limited(player, result, decision.recipient().name());
                    return;
                }
                takeAndActivate(player, selectionGeneration, slot, selected,
                        operationId, decision.recipient(), costAmount.minor() > 0);
            }, () -> {
                // If the player's thread is no longer available, a saved row is cancelled on io.
                // If cancelling fails, the row stays pending, and the next join's recover cancels
                // it because no Sent receipt exists.
                if (result != MailRepository.SendResult.SAVED) {
                    finishSend(player, operationId);
                    return;
                }
                // The sender's work could not run after the save; cancel the pending gift.
                locks.unlock(player);
                // Cancelling needs only the path and receipt text captured earlier, since the
                // Player may already be gone.
                submitCritical(player, operationId,
                        () -> {
                            try {
                                cancelPending(operationId, playerData, playerReceipt);
                            } catch (SQLException exception) {
                                plugin.logger().warning("Gift " + operationId
                                        + " stays PENDING (cancel failed, retried at the"
                                        + " sender's next join): " + exception.getMessage());
                            } finally {
                                inFlight.remove(operationId);
                            }
                        });
            });
        }, io).exceptionally(ignored -> {
            onPlayer(player, () -> {
                finishSend(player, operationId);
                send(player, Messages.MAIL_FAILED);
            }, () -> finishSend(player, operationId));
            return null;
        });
    }

    private void takeAndActivate(Player player, long selectionGeneration, int slot,
                                 ItemStack selected, UUID operationId,
                                 NameCache.Entry recipient, boolean paid) {
        if (FaultInjection.trip("mail.send.halt-before-take")) Runtime.getRuntime().halt(77);
        // Captured here for the off-thread cancel.
        Path playerData = playerFile(player);
        // Captured on the player's thread before any check, because the cancel and activation
        // steps that follow run on io.
        String playerReceipt = playerReceipt(player);
        // A new connection, a newer generation, or a mute applied since selection each cancel the
        // gift, and the inventory is left untouched.
        if (!same(player) || generation(player.getUniqueId()) != selectionGeneration
                || muted(player.getUniqueId())) {
            locks.unlock(player);
            submitCritical(player, operationId,
                    () -> {
                        try {
                            cancelPending(operationId, playerData, playerReceipt);
                            plugin.logger().info("Gift " + operationId + " cancelled: "
                                    + player.getName() + " left before the items were taken.");
                        } catch (SQLException exception) {
                            plugin.logger().warning("Gift " + operationId
                                    + " stays PENDING (cancel failed, retried at the sender's"
                                    + " next join): " + exception.getMessage());
                        } finally {
                            inFlight.remove(operationId);
                        }
                    });
            return;
        }
        PlayerInventory inventory = player.getInventory();
        // The held slot must still be the same, the cursor empty, and the stack similar with at
        // least the chosen amount. Selecting 10 when only 7 remain cancels the gift.
        ItemStack current = inventory.getItem(slot);
        if (inventory.getHeldItemSlot() != slot || !emptyCursor(player)
                || current == null || !current.isSimilar(selected)
                || current.getAmount() < selected.getAmount()) {
            locks.unlock(player);
            send(player, Messages.MAIL_FAILED);
            submitCritical(player, operationId,
                    () -> {
                        try {
                            cancelPending(operationId, playerData, playerReceipt);
                        } catch (SQLException exception) {
                            plugin.logger().warning("Gift " + operationId + " stays PENDING: "
                                    + exception.getMessage());
                        } finally {
                            inFlight.remove(operationId);
                        }
                    });
            return;
        }
        // For paid gifts an Unknown marker is written before any item moves. If removal throws or
        // ends in an unexpected state, the marker stays, and joined quarantines any player
        // carrying an Unknown receipt.
        String unknownReceipt = "P/" + operationId;
        if (paid) addReceipt(player, new MailReceipts.Unknown(unknownReceipt));
        // The expected stack size after removal: taking 8 from 20 leaves 12. When both amounts are
        // equal, the slot is cleared instead.
        int targetAmount = current.getAmount() - selected.getAmount();
        try {
            if (current.getAmount() == selected.getAmount()) inventory.setItem(slot, null);
            else {
                current.setAmount(current.getAmount() - selected.getAmount());
                inventory.setItem(slot, current);
            }
        } catch (RuntimeException exception) {
            // Removal stopped partway, so the inventory state is not known. Data is saved as best
            // it can be, and the player is quarantined without cancelling the pending row.
            try { player.saveData(); }
            catch (RuntimeException ignored) { }
            inFlight.remove(operationId);
            quarantine(player, "Gift removal has unknown partial effects "
                    + operationId, exception);
            return;
        }
        // Rereads the slot to check that removal produced exactly the planned stack. For free
        // gifts a mismatch is tolerated; for paid gifts it quarantines the player.
        ItemStack after = inventory.getItem(slot);
        boolean exactAfter = targetAmount == 0
                ? after == null || after.getType().isAir()
                : after != null && after.isSimilar(selected)
                && after.getAmount() == targetAmount;
        if (paid && !exactAfter) {
            try { player.saveData(); } catch (RuntimeException ignored) { }
            inFlight.remove(operationId);
            quarantine(player, "Gift removal differs from its exact plan "
                    + operationId, null);
            return;
        }
        // Replaces the Unknown marker with a Sent receipt. Once saved, the Sent receipt makes any
        // later recovery activate the row instead of cancelling it.
        if (paid) removeReceipt(player, entry -> entry instanceof MailReceipts.Unknown unknown
                && unknown.raw().equals(unknownReceipt));
        addReceipt(player, new MailReceipts.Sent(operationId));
        // The items are gone, but the receipt may not be on disk. Quarantine keeps the inventory
        // locked until someone sorts it out.
        try { player.saveData(); }
        catch (RuntimeException exception) {
            quarantine(player, "Gift " + operationId
                    + " could not save its escrow receipt", exception);
            inFlight.remove(operationId);
            return;
        }
        if (FaultInjection.trip(FAULT_SEND_HALT)) {
            plugin.logger().warning("Fault " + FAULT_SEND_HALT
                    + ": halting after taking gift " + operationId + " (simulated crash).");
            Runtime.getRuntime().halt(77);
        }
        // Read again after the save, so the io step verifies exactly the text that was just
        // written to the file.
        String verifiedReceipt = playerReceipt(player);
        Path verifiedPlayerData = playerFile(player);
        // The true flag makes scheduling failures quarantine the player instead of unlocking,
        // because the inventory already reflects the taken items.
        submitCritical(player, operationId,
                () -> {
                    boolean activated;
                    try {
                        // PlayerDataReceiptProof.verify reads the player file on io. An
                        // IOException means the saved receipt cannot be confirmed, and that leads
                        // to quarantine.
                        PlayerDataReceiptProof.verify(verifiedPlayerData, verifiedReceipt);
                        failIfArmed();
                        activated = activate(operationId, verifiedPlayerData, verifiedReceipt);
                    }
                    catch (IOException exception) {
                        onPlayer(player, () -> {
                            finishSend(player, operationId);
                            quarantine(player, "Gift " + operationId
                                    + " has no confirmed saved escrow receipt", exception);
                        }, () -> finishSend(player, operationId));
                        return;
                    }
                    catch (SQLException exception) {
                        // An SQLException after the receipt is saved leaves the row pending with a
                        // Sent receipt, so deferred recovery activates it later.
                        plugin.logger().warning("Gift " + operationId
                                + " is safe but not active yet (retried at "
                                + player.getName() + "'s next join): "
                                + exception.getMessage());
                        onPlayer(player, () -> {
                            finishSend(player, operationId);
                            deferRecovery(player);
                            send(player, Messages.MAIL_GIFT_DELAYED,
                                    "{player}", recipient.name());
                        }, () -> finishSend(player, operationId));
                        return;
                    }
                    // Back on the player's thread. The lock is released whatever the outcome.
                    onPlayer(player, () -> {
                        finishSend(player, operationId);
                        // A false activation leaves the Sent receipt in place and marks the player
                        // for recovery, which tries activating again.
                        if (!activated) {
                            deferRecovery(player);
                            return;
                        }
                        // The receipt is removed only on the connection that created it. Otherwise
                        // it stays in the saved data, and the next join's recovery settles it.
                        if (same(player) && generation(player.getUniqueId())
                                == selectionGeneration) {
                            removeReceipt(player, entry ->
                                    entry instanceof MailReceipts.Sent sent
                                            && sent.mail().equals(operationId));
                        }
                        send(player, Messages.MAIL_GIFT_SENT, "{player}",
                                recipient.name(), "{amount}", Integer.toString(selected.getAmount()));
                        notifyNew(recipient.uuid(), player.getName(), MailKind.GIFT);
                    }, () -> {
                        // Even without the sender's thread, a successful activation still notifies
                        // the recipient.
                        finishSend(player, operationId);
                        if (activated) {
                            notifyNew(recipient.uuid(), player.getName(), MailKind.GIFT);
                        }
                    });
                }, true);
    }

    private void finishSend(Player player, UUID operationId) {
        // The shared end of most send and claim paths. Quarantine paths skip it, so their lock
        // stays on.
        locks.unlock(player);
        inFlight.remove(operationId);
    }

    public void read(Player player) {
        // The no-callback form: it always counts the player as online and ignores the outcome.
        read(player, () -> true, outcome -> { });
    }

    public void read(Player player, BooleanSupplier stillOnline,
                     Consumer<Boolean> completed) {
        // The time is fixed here, so the query and the age labels use the same moment.
        UUID recipient = player.getUniqueId();
        long now = System.currentTimeMillis();
        try {
            io.execute(() -> {
                List<MailRecord> records;
                try {
                    records = repository.mailbox(recipient, now);
                } catch (SQLException | RuntimeException exception) {
                    mailboxReply(player, () -> {
                        if (same(player)) send(player, Messages.MAIL_FAILED);
                        completed.accept(false);
                    }, () -> completed.accept(false));
                    return;
                }
                // completed receives true only when the listing was actually shown. Query
                // failures, a new connection, and a player thread that is no longer available all
                // report false.
                mailboxReply(player, () -> {
                    if (!same(player) || !stillOnline.getAsBoolean()) {
                        completed.accept(false);
                        return;
                    }
                    // A snapshot for tab completion, copied so it cannot change with the list it
                    // came from.
                    mailboxCache.put(player, List.copyOf(records));
                    if (records.isEmpty()) {
                        send(player, Messages.MAIL_EMPTY);
                        completed.accept(true);
                        return;
                    }
                    send(player, Messages.MAIL_HEADER, "{count}",
                            Integer.toString(records.size()));
                    List<UUID> readIds = new ArrayList<>();
                    for (MailRecord record : records) {
                        line(player, record, now);
                        if (record.unread()) readIds.add(record.id());
                    }
                    // completed is called before markRead is queued, so the caller is not held up
                    // by the acknowledgement write.
                    completed.accept(true);
                    if (!readIds.isEmpty()) markRead(player, recipient, readIds);
                }, () -> completed.accept(false));
            });
        } catch (RejectedExecutionException exception) {
            if (same(player)) send(player, Messages.MAIL_FAILED);
            completed.accept(false);
        }
    }

    /**
     * Ensures exactly one of action or fallback runs, even if the scheduler both calls the retired
     * callback and runs the task. Unlike onPlayer, it does not check closed.
     */
    private void mailboxReply(Player player, Runnable action, Runnable fallback) {
        AtomicBoolean completed = new AtomicBoolean();
        Runnable completeOnce = () -> {
            if (completed.compareAndSet(false, true)) fallback.run();
        };
        try {
            TaskHandle handle = BukkitServerThread.runFor(plugin, plugin.getScheduler(), player,
                    () -> {
                        if (completed.compareAndSet(false, true)) action.run();
                    }, completeOnce, 0L);
            // On Folia, TaskHandle.NONE means nothing was scheduled, so the fallback runs right
            // away.
            if (BukkitServerThread.isFolia() && handle == TaskHandle.NONE)
                completeOnce.run();
        } catch (RuntimeException exception) {
            plugin.logger().warning("Could not schedule mailbox reply: "
                    + exception.getMessage());
            completeOnce.run();
        }
    }

    /**
     * The acknowledgement runs in its own io task. If it fails, the failure is logged and the mail
     * stays unread for the next listing.
     */
    private void markRead(Player player, UUID recipient, List<UUID> readIds) {
        try {
            io.execute(() -> {
                try {
                    repository.markRead(recipient, readIds);
                } catch (SQLException exception) {
                    plugin.logger().warning("Could not mark mail read for "
                            + player.getName() + ": " + exception.getMessage());
                }
            });
        } catch (RejectedExecutionException exception) {
            plugin.logger().warning("Could not queue the mailbox read acknowledgements for "
                    + player.getName());
        }
    }

    private void line(Player player, MailRecord record, long now) {
        String age = age(now - record.createdAt());
        // The body shown here goes through UntrustedText.parse with an allowance predicate that
        // returns false for every entry.
        String origin = record.body() == null ? "" : record.body();
        Messages message;
        if (record.kind() == MailKind.TEXT) message = Messages.MAIL_ENTRY_TEXT;
        else message = record.state() == MailState.CLAIMING
                ? Messages.MAIL_ENTRY_CLAIMING : Messages.MAIL_ENTRY_GIFT;
        // Gifts that are part-way through a claim get their own entry message. Sender names pass
        // through safeName.
        notifications.send(player, new NotificationService.Notification(
                message,
                Map.of("{id}", record.label(),
                        "{sender}", MessagingService.safeName(record.senderName()),
                        "{age}", age, "{count}", Integer.toString(record.itemCount())),
                UntrustedText.parse(origin, UntrustedText.Allow.of(ignored -> false)),
                NotificationService.Sound.NONE));
    }

    public void delete(Player player, String requested) {
        UUID recipient = player.getUniqueId();
        find(player, requested, MailKind.TEXT, record -> {
            // Gifts can match an id even though TEXT is requested, so they are refused here by
            // kind.
            if (record.kind() == MailKind.GIFT) {
                // Gifts cannot be deleted.
                send(player, Messages.MAIL_DELETE_GIFT, "{id}", record.label());
                return;
            }
            io.execute(() -> {
                boolean deleted;
                // A false result (the row is already gone or does not match) is shown as not
                // found.
                try { deleted = repository.deleteText(recipient, record.id()); }
                catch (SQLException exception) {
                    onPlayer(player, () -> send(player, Messages.MAIL_FAILED), () -> {});
                    return;
                }
                onPlayer(player, () -> send(player, deleted ? Messages.MAIL_DELETED
                        : Messages.MAIL_NOT_FOUND, "{id}", record.label()), () -> {});
            });
        });
    }

    public void clear(Player player) {
        UUID recipient = player.getUniqueId();
        io.execute(() -> {
            int removed;
            // Removes only mail already marked read, and reports how many rows were removed.
            try { removed = repository.clearRead(recipient); }
            catch (SQLException exception) {
                onPlayer(player, () -> send(player, Messages.MAIL_FAILED), () -> {});
                return;
            }
            onPlayer(player, () -> send(player, Messages.MAIL_CLEARED,
                    "{count}", Integer.toString(removed)), () -> {});
        });
    }

    public void claim(Player player, String requested) {
        // Uses the same checks as sendGift, so a claim cannot start while the inventory is busy or
        // the cursor holds an item.
        if (!senderReady(player)) return;
        if (locks.locked(player) || recovering.contains(player) || kitBusy(player)
                || !emptyCursor(player)) {
            send(player, Messages.MAIL_BUSY);
            return;
        }
        // "all" loads READY gifts once and claims them one after another. Each claim starts only
        // after the previous one has finished.
        if (requested.equalsIgnoreCase("all")) {
            UUID recipient = player.getUniqueId();
            io.execute(() -> {
                List<MailRecord> records;
                try {
                    records = repository.mailbox(recipient, System.currentTimeMillis());
                } catch (SQLException exception) {
                    onPlayer(player, () -> send(player, Messages.MAIL_FAILED), () -> {});
                    return;
                }
                // Only READY gifts are kept, so gifts still CLAIMING or pending are skipped.
                List<MailRecord> gifts = records.stream()
                        .filter(record -> record.kind() == MailKind.GIFT
                                && record.state() == MailState.READY).toList();
                onPlayer(player, () -> {
                    if (!same(player)) return;
                    if (gifts.isEmpty()) send(player, Messages.MAIL_NO_GIFTS);
                    else claimNext(player, gifts, 0);
                }, () -> {});
            });
            return;
        }
        find(player, requested, MailKind.GIFT, record -> {
            if (record.kind() != MailKind.GIFT) {
                send(player, Messages.MAIL_NOT_A_GIFT, "{id}", record.label());
                return;
            }
            claim(player, record, () -> {});
        });
    }

    private void claimNext(Player player, List<MailRecord> gifts, int index) {
        // The chain stops when the player reconnects, when the list runs out, or when recovery is
        // pending.
        if (!same(player) || index >= gifts.size() || recovering.contains(player)) return;
        claim(player, gifts.get(index), () -> claimNext(player, gifts, index + 1));
    }

    private void claim(Player player, MailRecord selected, Runnable afterFinished) {
        if (!same(player)) return;
        if (locks.locked(player) || recovering.contains(player) || kitBusy(player)
                || !emptyCursor(player)) {
            send(player, Messages.MAIL_BUSY);
            return;
        }
        UUID recipient = player.getUniqueId();
        // A fresh token identifies this claim attempt. Later writes and receipts are accepted only
        // under this token.
        UUID token = UUID.randomUUID();
        // The generation is captured before the io step, so a rejoin makes deliverClaim release
        // the claim instead of delivering.
        long selectionGeneration = generation(recipient);
        locks.lock(player);
        inFlight.add(selected.id());
        submitCritical(player, selected.id(), () -> {
            try {
                failIfArmed();
                // A false beginClaim means the row was already taken. The claim-all chain still
                // moves on to the next gift.
                if (!repository.beginClaim(selected.id(), recipient, token, serverId,
                        System.currentTimeMillis())) {
                    onPlayer(player, () -> {
                        finishSend(player, selected.id());
                        send(player, Messages.MAIL_CLAIM_TAKEN, "{id}", selected.label());
                        if (same(player)) afterFinished.run();
                    }, () -> finishSend(player, selected.id()));
                    return;
                }
                // Reads the row again and requires this token, so the items delivered come from
                // the row this attempt owns. A missing row becomes an SQLException, which leads to
                // deferred recovery.
                MailRecord claiming = repository.find(selected.id())
                        .filter(found -> token.equals(found.claimToken()))
                        .orElseThrow(() -> new SQLException(
                                "won claim vanished: " + selected.id()));
                if (FaultInjection.trip(FAULT_CLAIM_SLOW)) sleep(SLOW_MILLIS);
                // If the player's thread cannot take the delivery, the claim is released and
                // nothing is delivered.
                onPlayer(player, () -> deliverClaim(player, selectionGeneration,
                        claiming, token, afterFinished), () -> release(player, claiming, token,
                        () -> { }));
            } catch (SQLException exception) {
                onPlayer(player, () -> {
                    finishSend(player, selected.id());
                    deferRecovery(player);
                    send(player, Messages.MAIL_FAILED);
                }, () -> finishSend(player, selected.id()));
            }
        });
    }

    private void deliverClaim(Player player, long selectionGeneration, MailRecord record,
                              UUID token, Runnable afterFinished) {
        if (FaultInjection.trip(FAULT_CLAIM_HALT_BEFORE)) Runtime.getRuntime().halt(77);
        // A new connection since selection releases the claim before any item is decoded or moved.
        if (!same(player) || generation(player.getUniqueId()) != selectionGeneration) {
            release(player, record, token, afterFinished);
            return;
        }
        List<ItemStack> stored;
        try {
            // Stored data that cannot be decoded is released with a message. The gift stays
            // unclaimable until that data is readable.
            stored = codec.decode(record.items());
        } catch (IOException exception) {
            plugin.logger().warning("Gift " + record.id()
                    + " cannot be claimed: " + exception.getMessage());
            send(player, Messages.MAIL_UNREADABLE, "{id}", record.label(),
                    "{reason}", "unsupported or invalid stored item data");
            release(player, record, token, afterFinished);
            return;
        }
        // The plan works out how much of each stored stack fits. The checks are repeated after
        // planning because the planning step could take time.
        ItemDeliveryService.MailPlan plan = delivery.planMail(
                plugin.getServer().getConsoleSender(), player, stored);
        if (plan == null || !same(player) || generation(player.getUniqueId()) != selectionGeneration
                || !emptyCursor(player)) {
            release(player, record, token, afterFinished);
            return;
        }
        // Nothing fits: release the claim without moving on to the next gift.
        if (plan.given() == 0) {
            // Passing an empty callback here makes claim-all stop instead of running over every
            // gift with a full inventory.
            send(player, Messages.MAIL_CLAIM_FULL, "{id}", record.label());
            release(player, record, token, () -> { });
            return;
        }
        // The leftover items are encoded before anything moves, so an encoding failure releases
        // the claim with the inventory unchanged.
        String remaining;
        try {
            remaining = plan.remaining().isEmpty() ? null : codec.encode(plan.remaining());
        } catch (RuntimeException exception) {
            release(player, record, token, afterFinished);
            return;
        }
        // A false applyMail releases the claim with nothing delivered.
        if (!delivery.applyMail(player, plan)) {
            release(player, record, token, afterFinished);
            return;
        }
        // The receipt records the token and the delivered count for each stack. recover uses these
        // to work out the leftover items if finishClaim never lands.
        addReceipt(player, new MailReceipts.Claimed(record.id(), token, plan.delivered()));
        // The items are already in the inventory. If the save fails, the receipt may be missing
        // from disk, so the player is quarantined instead.
        try { player.saveData(); }
        catch (RuntimeException exception) {
            inFlight.remove(record.id());
            quarantine(player, "Claim " + record.id()
                    + " could not save its delivery receipt", exception);
            return;
        }
        if (FaultInjection.trip(FAULT_CLAIM_HALT_AFTER)) Runtime.getRuntime().halt(77);
        String claimReceipt = playerReceipt(player);
        Path claimData = playerFile(player);
        // The receipt-bound flag makes scheduling failures quarantine the player, since the items
        // have already moved.
        submitCritical(player, record.id(), () -> {
            try {
                PlayerDataReceiptProof.verify(claimData, claimReceipt);
                failIfArmed();
                // Stores the leftover stacks, or null when everything was delivered, under this
                // token only.
                boolean finished = repository.finishClaim(record.id(), token, remaining,
                        plan.remaining().size());
                onPlayer(player, () -> {
                    finishSend(player, record.id());
                    // A stale connection keeps its Claimed receipt. recover on the next join
                    // confirms it through claimAcknowledged.
                    if (!same(player) || generation(player.getUniqueId()) != selectionGeneration) return;
                    if (!finished) {
                        deferRecovery(player);
                        return;
                    }
                    removeReceipt(player, entry ->
                            entry instanceof MailReceipts.Claimed claimed
                                    && claimed.token().equals(token));
                    mailboxCache.remove(player);
                    // Kept counts items, not stacks: leftovers of 6 and 3 report 9.
                    int kept = plan.remaining().stream()
                            .mapToInt(ItemStack::getAmount).sum();
                    send(player, kept > 0 ? Messages.MAIL_CLAIMED_PART : Messages.MAIL_CLAIMED,
                            "{id}", record.label(), "{given}", Integer.toString(plan.given()),
                            "{kept}", Integer.toString(kept));
                    afterFinished.run();
                }, () -> finishSend(player, record.id()));
            } catch (IOException exception) {
                onPlayer(player, () -> {
                    finishSend(player, record.id());
                    quarantine(player, "Claim " + record.id()
                            + " has no confirmed saved delivery receipt", exception);
                }, () -> finishSend(player, record.id()));
            }
            catch (SQLException exception) {
                plugin.logger().warning("Claim " + record.id()
                        + " awaits receipt recovery: " + exception.getMessage());
                onPlayer(player, () -> {
                    finishSend(player, record.id());
                    deferRecovery(player);
                }, () -> finishSend(player, record.id()));
            }
        }, true);
    }

    private void release(Player player, MailRecord record, UUID token, Runnable afterFinished) {
        // Unlocks and calls afterFinished only after the release has been stored. If the release
        // fails, recovery releases claiming rows that have no matching receipt.
        submitCritical(player, record.id(), () -> {
            try {
                repository.releaseClaim(record.id(), token);
                onPlayer(player, () -> {
                    finishSend(player, record.id());
                    if (same(player)) afterFinished.run();
                }, () -> finishSend(player, record.id()));
            } catch (SQLException exception) {
                onPlayer(player, () -> {
                    finishSend(player, record.id());
                    deferRecovery(player);
                }, () -> finishSend(player, record.id()));
            }
        });
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinEarly(PlayerJoinEvent event) {
        // LOWEST runs before other handlers, so every callback from the previous session holds a
        // smaller number. For example, after 41 this join gets 42, and a callback holding 41 sees
        // a mismatch.
        long joinGeneration = generationCounter.incrementAndGet();
        generations.put(event.getPlayer().getUniqueId(), joinGeneration);
        connections.put(event.getPlayer(), joinGeneration);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // MONITOR runs after other plugins have handled the join, and only then does recovery lock
        // and reconcile the inventory.
        joined(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Long generation = connections.remove(player);
        // The two-argument remove leaves a newer session's generation in place if a second login
        // has already replaced it.
        if (generation != null) generations.remove(player.getUniqueId(), generation);
        locks.clear(player);
        mailboxCache.remove(player);
        recovering.remove(player);
        recoveryBusy.remove(player);
        // Quarantine and the failure count last only for this connection, so a reconnect tries
        // recovery again.
        quarantined.remove(player);
        recoveryFailures.remove(player);
    }

    private void joined(Player player) {
        // Stops when the connection is stale, or when add() finds a pass already running.
        if (!same(player) || !recoveryBusy.add(player)) {
            return;
        }
        // The inventory stays locked while reconciliation runs, so gifts and claims cannot begin.
        recovering.add(player);
        locks.lock(player);
        // Players who were online at enable never got a generation from onJoinEarly. This gives
        // them one, so the comparisons below work.
        generations.computeIfAbsent(player.getUniqueId(),
                ignored -> generationCounter.incrementAndGet());
        long joinGeneration = generation(player.getUniqueId());
        connections.putIfAbsent(player, joinGeneration);
        List<MailReceipts.Entry> receipts = receipts(player);
        // An Unknown marker means a gift removal ended in an unknown state. The player is
        // quarantined at once and no repository write is attempted.
        if (receipts.stream().anyMatch(entry -> entry instanceof MailReceipts.Unknown)) {
            recoveryBusy.remove(player);
            quarantine(player, "Unknown mail receipt; preserve player data for operator recovery",
                    null);
            return;
        }
        String playerReceipt = playerReceipt(player);
        Path playerData = playerFile(player);
        submitRecovery(player, joinGeneration, () -> {
            try {
                // The file is verified only when there are receipts, since an empty list leaves
                // nothing on disk to confirm.
                if (!receipts.isEmpty()) PlayerDataReceiptProof.verify(playerData, playerReceipt);
                List<MailRecord> pending = repository.pendingFrom(player.getUniqueId(), serverId);
                // Without any receipts, every paid pending row is checked against the player file
                // through prove before cancelling it can be planned.
                if (receipts.isEmpty()) for (MailRecord record : pending) {
                    if (repository.paid(record.id()))
                        PaidWorkflowSupport.prove(playerData,
                                "allium:mail_receipts", playerReceipt);
                }
                // Only rows stamped with this server's id are loaded, both for pending sends and
                // for claims in progress.
                List<MailRecord> claiming = repository.claimingFor(
                        player.getUniqueId(), serverId);
                onPlayer(player, () -> recover(player, joinGeneration, receipts,
                        pending, claiming), () -> finishRecoveryRetired(player));
            } catch (IOException exception) {
                onPlayer(player, () -> {
                    recoveryBusy.remove(player);
                    quarantine(player, "Mail recovery has no confirmed saved receipt for "
                            + player.getUniqueId(), exception);
                }, () -> finishRecoveryRetired(player));
            }
            catch (SQLException exception) {
                onPlayer(player, () -> recoveryFailed(player, joinGeneration, exception),
                        () -> finishRecoveryRetired(player));
            }
        });
    }

    private void recover(Player player, long joinGeneration,
                         List<MailReceipts.Entry> receipts, List<MailRecord> pending,
                         List<MailRecord> claiming) {
        // Runs on the player's thread, so it can read the inventory and drop the pass if the
        // player has reconnected since the queries ran.
        if (!same(player) || generation(player.getUniqueId()) != joinGeneration) return;
        // If any of these rows or receipts still has a live operation, the pass backs off.
        // recovering stays set, so the timer tries again later.
        boolean ownWriteInFlight = pending.stream()
                .anyMatch(record -> inFlight.contains(record.id()))
                || claiming.stream().anyMatch(record -> inFlight.contains(record.id()))
                || receipts.stream().anyMatch(receipt -> inFlight.contains(
                receipt instanceof MailReceipts.Sent sent
                        ? sent.mail() : ((MailReceipts.Claimed) receipt).mail()));
        if (ownWriteInFlight) {
            recoveryBusy.remove(player);
            locks.unlock(player);
            return;
        }

        Path playerData = playerFile(player);
        // The receipt text is rebuilt from the parsed entries, and this is the text the proof
        // steps check.
        String playerReceipt = MailReceipts.format(receipts);
        // Writes are only planned here and run in order on io later. Nothing is stored if planning
        // throws.
        List<RecoveryStep> writes = new ArrayList<>();
        try {
            for (MailReceipts.Entry receipt : receipts) {
                // A Sent receipt means the items were taken, so the row must activate. A false
                // result counts as a failure and keeps the receipt.
                if (receipt instanceof MailReceipts.Sent sent) {
                    writes.add(() -> {
                        if (!activate(sent.mail(), playerData, playerReceipt))
                            throw new SQLException(
                                    "missing activation proof " + sent.mail());
                    });
                    continue;
                }
                if (receipt instanceof MailReceipts.Claimed claimed) {
                    // Looks for the claiming row that this receipt's token still owns.
                    MailRecord record = claiming.stream()
                            .filter(found -> found.id().equals(claimed.mail())
                                    && claimed.token().equals(found.claimToken()))
                            .findFirst()
                            .orElse(null);
                    // No claiming row for this token means finishClaim probably already ran.
                    // claimAcknowledged has to confirm it before the receipt can be dropped.
                    if (record == null) {
                        writes.add(() -> {
                            if (!repository.claimAcknowledged(claimed.mail(), claimed.token()))
                                throw new SQLException(
                                        "missing claim acknowledgement " + claimed.token());
                        });
                        continue;
                    }
                    // The leftovers are rebuilt from the stored stacks minus the counts in the
                    // receipt. A stack-count mismatch fails the pass.
                    List<ItemStack> items = codec.decode(record.items());
                    if (items.size() != claimed.delivered().size())
                        throw new IOException("receipt stack count mismatch");
                    List<ItemStack> remaining = new ArrayList<>();
                    // For example, stored stacks of 64 and 10 with delivered counts of 64 and 4
                    // leave one stack of 6. A count below 0 or above the stack size is rejected.
                    for (int i = 0; i < items.size(); i++) {
                        int delivered = claimed.delivered().get(i);
                        if (delivered < 0 || delivered > items.get(i).getAmount())
                            throw new IOException("invalid receipt quantity");
                        int rest = items.get(i).getAmount() - delivered;
                        if (rest > 0) {
                            ItemStack entry = items.get(i).clone();
                            entry.setAmount(rest);
                            remaining.add(entry);
                        }
                    }
                    String encodedRemaining = remaining.isEmpty()
                            ? null : codec.encode(remaining);
                    writes.add(() -> {
                        if (!repository.finishClaim(claimed.mail(), claimed.token(),
                                encodedRemaining, remaining.size()))
                            throw new SQLException("claim ownership changed " + claimed.token());
                    });
                }
            }
            // Pending rows without a Sent receipt never had their items taken, so they are
            // cancelled.
            for (MailRecord record : pending) {
                boolean inPlayerData = receipts.stream().anyMatch(receipt ->
                        receipt instanceof MailReceipts.Sent sent
                                && sent.mail().equals(record.id()));
                if (!inPlayerData) {
                    writes.add(() -> cancelPending(record.id(), playerData, playerReceipt));
                }
            }
            // Claiming rows that no receipt backs had nothing delivered, so they are released
            // under their own token.
            for (MailRecord record : claiming) {
                if (record.claimToken() != null && receipts.stream().noneMatch(receipt ->
                        receipt instanceof MailReceipts.Claimed claimed
                                && claimed.mail().equals(record.id())
                                && claimed.token().equals(record.claimToken()))) {
                    writes.add(() -> repository.releaseClaim(record.id(), record.claimToken()));
                }
            }
        } catch (IOException | RuntimeException exception) {
            recoveryFailed(player, joinGeneration, exception);
            return;
        }

        // Receipts are removed and saved only after every planned write has succeeded. A failure
        // keeps all of them for the next pass.
        submitRecovery(player, joinGeneration, () -> {
            try {
                for (RecoveryStep write : writes) write.run();
                onPlayer(player, () -> {
                    if (!same(player) || generation(player.getUniqueId()) != joinGeneration) {
                        return;
                    }
                    // Removes only the receipts this pass loaded, so an entry added since then
                    // stays.
                    removeReceipt(player, receipts::contains);
                    player.saveData();
                    recovering.remove(player);
                    recoveryBusy.remove(player);
                    recoveryFailures.remove(player);
                    locks.unlock(player);
                    unreadSummary(player);
                }, () -> finishRecoveryRetired(player));
            } catch (SQLException exception) {
                onPlayer(player, () -> recoveryFailed(player, joinGeneration, exception),
                        () -> finishRecoveryRetired(player));
            }
        });
    }

    private void recoveryFailed(Player player, long joinGeneration, Exception exception) {
        if (!same(player) || generation(player.getUniqueId()) != joinGeneration) return;
        recoveryBusy.remove(player);
        locks.unlock(player);
        // Logs only the first and the fifth failure. Failures two to four are silent, and the
        // fifth kick ends the retries for this connection.
        int failures = recoveryFailures.merge(player, 1, Integer::sum);
        if (failures == 1 || failures == 5) plugin.logger().warning("Mail recovery postponed for "
                + player.getUniqueId() + ": " + exception.getMessage());
        if (failures >= 5) {
            recovering.remove(player);
            player.kickPlayer("Mail recovery is temporarily unavailable; please try again shortly.");
        }
    }

    private void deferRecovery(Player player) {
        // Only the current connection is marked; the timer picks it up on its next run.
        if (same(player)) recovering.add(player);
    }

    private void quarantine(Player player, String message, @Nullable Exception exception) {
        // Always logged at severe, because each caller reached a state where the inventory does
        // not match what is stored.
        plugin.logger().severe(message + (exception == null ? "" : ": " + exception));
        if (same(player)) {
            locks.lock(player);
            // The kick happens once per connection, and the lock stays on until onQuit clears
            // both.
            if (quarantined.add(player)) {
                player.kickPlayer("Your inventory needs mail recovery; please reconnect shortly.");
            }
        }
    }

    private void unreadSummary(Player player) {
        UUID recipient = player.getUniqueId();
        long now = System.currentTimeMillis();
        // A failed count query shows nothing. The summary is a courtesy, not part of recovery.
        io.execute(() -> {
            int unread;
            try {
                unread = repository.unread(recipient, now);
            } catch (SQLException exception) {
                return;
            }
            // Controlled by mail.notify.on-join, which defaults to true. The player's online state
            // is checked again on their own thread.
            if (unread > 0 && plugin.getConfig().getBoolean("mail.notify.on-join", true)) {
                onPlayer(player, () -> {
                    if (player.isOnline()) {
                        notifications.send(player, new NotificationService.Notification(
                                Messages.MAIL_UNREAD, Map.of("{count}", Integer.toString(unread)),
                                null, NotificationService.Sound.MESSAGE));
                    }
                }, () -> {});
            }
        });
    }

    private void notifyNew(UUID recipientId, String senderName, MailKind kind) {
        // Only recipients on this server are notified. mail.notify.new-mail defaults to true.
        Player recipient = plugin.getServer().getPlayer(recipientId);
        if (recipient == null || !plugin.getConfig().getBoolean("mail.notify.new-mail", true)) {
            return;
        }
        // Sends right away when already on the recipient's thread, and schedules the send
        // otherwise.
        onPlayerNow(recipient, () -> {
            if (same(recipient)) {
                notifications.send(recipient, new NotificationService.Notification(
                        kind == MailKind.GIFT ? Messages.MAIL_NEW_GIFT : Messages.MAIL_NEW,
                        Map.of("{sender}", MessagingService.safeName(senderName)), null,
                        NotificationService.Sound.MESSAGE));
            }
        }, () -> {});
    }

    /**
     * recipient is null when the name could not be resolved.
     */
    private record Decision(MailPolicy.Outcome outcome, @Nullable NameCache.Entry recipient) { }

    /**
     * Resolves the recipient, checks local policy, then loads the stored ignore
     * list and preferences off-thread and checks local policy again before the
     * final decision.
     */
    private CompletableFuture<Decision> decide(CommandSender sender, @Nullable UUID senderId,
                                               boolean suppressed, String recipientName) {
        // Always completes normally. Every failure is turned into an UNAVAILABLE outcome instead.
        CompletableFuture<Decision> done = new CompletableFuture<>();
        boolean ignoreBypass = sender.hasPermission("allium.msg.bypass.ignore");
        boolean mutedBypass = sender.hasPermission("allium.msg.bypass.toggle");
        // The ignore permission gets its own flag. Every other permission string gets the toggle
        // flag.
        Predicate<String> bypass = permission -> permission.equals("allium.msg.bypass.ignore")
                ? ignoreBypass : mutedBypass;
        CompletableFuture<Optional<NameCache.Entry>> resolving;
        // A resolver that throws at once is treated as the recipient being unavailable.
        try { resolving = names.resolve(recipientName); } catch (RuntimeException refused) {
            return CompletableFuture.completedFuture(
                    new Decision(MailPolicy.Outcome.UNAVAILABLE, null));
        }
        resolving.whenComplete((found, failure) -> onSender(sender, () -> {
            NameCache.Entry resolved = failure == null && found != null ? found.orElse(null) : null;
            if (failure != null) {
                done.complete(new Decision(MailPolicy.Outcome.UNAVAILABLE, null)); return;
            }
            // An unknown name or the sender's own name goes straight to MailPolicy.decide with
            // Ignore.NO, without loading anything.
            if (resolved == null || resolved.uuid().equals(senderId)) {
                done.complete(new Decision(MailPolicy.decide(senderId, bypass, suppressed,
                        resolved == null ? null : resolved.uuid(),
                        MailPolicy.Ignore.NO), resolved));
                return;
            }
            PreferencesModule preferences = preferences();
            // Without the preferences module, acceptance cannot be checked, so the outcome is
            // UNAVAILABLE.
            if (preferences == null) {
                done.complete(new Decision(MailPolicy.Outcome.UNAVAILABLE, resolved)); return;
            }
            // The cheap live check runs first, so a recipient already refusing costs no io.
            MailPolicy.Outcome prior = localPolicy(senderId, bypass, suppressed,
                    resolved.uuid());
            if (prior != MailPolicy.Outcome.DELIVER) {
                done.complete(new Decision(prior, resolved)); return;
            }
            PreferenceDefaults defaults = preferences.defaults();
            try {
                io.execute(() -> {
                    try {
                        // Loads the stored ignore list and preferences, which also cover
                        // recipients who are offline. A console sender is never treated as
                        // ignored.
                        MailPolicy.Ignore ignore = senderId == null ? MailPolicy.Ignore.NO
                                : ignoreStorage.load(resolved.uuid()).contains(senderId)
                                ? MailPolicy.Ignore.YES : MailPolicy.Ignore.NO;
                        StoredPreferences loaded = preferences.repository().load(resolved.uuid())
                                .orElse(StoredPreferences.empty(resolved.uuid()));
                        MailPolicy.Acceptance acceptance = loaded.effective(defaults).acceptMessages()
                                ? MailPolicy.Acceptance.ACCEPTS : MailPolicy.Acceptance.REFUSES;
                        onSender(sender, () -> {
                            // Checked again on the sender's thread because mutes or online state
                            // may have changed during the load.
                            MailPolicy.Outcome local = localPolicy(
                                    senderId, bypass, suppressed, resolved.uuid());
                            // Passes false for suppressed because the live check just covered the
                            // mute. The stored ignore and acceptance then decide.
                            done.complete(new Decision(local == MailPolicy.Outcome.DELIVER
                                    ? MailPolicy.decide(senderId, bypass, false,
                                    resolved.uuid(), ignore, acceptance) : local, resolved));
                        }, () -> done.complete(
                                new Decision(MailPolicy.Outcome.UNAVAILABLE, resolved)));
                    } catch (SQLException | RuntimeException exception) {
                        done.complete(new Decision(MailPolicy.Outcome.UNAVAILABLE, resolved));
                    }
                });
            } catch (RejectedExecutionException exception) {
                done.complete(new Decision(MailPolicy.Outcome.UNAVAILABLE, resolved));
            }
        }, () -> done.complete(new Decision(MailPolicy.Outcome.UNAVAILABLE, null))));
        return done;
    }

    private MailPolicy.Outcome localPolicy(@Nullable UUID senderId, Predicate<String> bypass, boolean suppressed,
                                           UUID recipientId) {
        Player recipient = plugin.getServer().getPlayer(recipientId);
        // An offline recipient counts as accepting here, since their stored preference is checked
        // afterwards in decide.
        MailPolicy.Acceptance acceptance = recipient == null
                ? MailPolicy.Acceptance.ACCEPTS : acceptance(recipientId);
        IgnoreService ignore = ignoreService();
        // The ignore relation is checked live only when the recipient is online and the messaging
        // module provides ignores. UNKNOWN is passed through for MailPolicy to handle.
        MailPolicy.Ignore relation = senderId == null || recipient == null || ignore == null
                ? MailPolicy.Ignore.NO
                : switch (ignore.ignores(recipientId, senderId)) {
                    case YES -> MailPolicy.Ignore.YES;
                    case NO -> MailPolicy.Ignore.NO;
                    case UNKNOWN -> MailPolicy.Ignore.UNKNOWN;
                };
        return MailPolicy.decide(senderId, bypass, suppressed || senderId != null && muted(senderId),
                recipientId, relation, acceptance);
    }

    /** @return the recipient's message acceptance, or UNAVAILABLE without preferences. */
    private MailPolicy.Acceptance acceptance(UUID recipient) {
        // A missing or disabled preferences module gives UNAVAILABLE, not ACCEPTS.
        PreferencesModule module = preferences();
        if (module == null) {
            return MailPolicy.Acceptance.UNAVAILABLE;
        }
        return switch (module.acceptance(recipient, PreferenceKey.ACCEPT_MESSAGES)) {
            case ACCEPTS -> MailPolicy.Acceptance.ACCEPTS;
            case REFUSES -> MailPolicy.Acceptance.REFUSES;
            case UNAVAILABLE -> MailPolicy.Acceptance.UNAVAILABLE;
        };
    }

    @Nullable
    private IgnoreService ignoreService() {
        // Returns null unless the messaging module is present and enabled.
        return plugin.getModuleManager().getModule("messaging") instanceof MessagingModule messaging
                && messaging.isEnabled() ? messaging.ignores() : null;
    }

    /** @return whether the enabled messaging module reports the sender muted. */
    private boolean muted(UUID senderId) {
        return plugin.getModuleManager().getModule("messaging") instanceof MessagingModule messaging
                && messaging.isEnabled() && messaging.messaging() != null
                && messaging.messaging().muted(senderId);
    }

    private void refuse(CommandSender sender, MailPolicy.Outcome outcome, String requested) {
        switch (outcome) {
            case SENDER_MUTED -> {
                // The messaging module's own muted notice is used only when the sender is still
                // connected and the module is usable. Otherwise the generic message is sent.
                if (sender instanceof Player player && !same(player)
                        || !(plugin.getModuleManager().getModule("messaging") instanceof MessagingModule messaging)
                        || !messaging.isEnabled() || messaging.messaging() == null) {
                    send(sender, Messages.MSG_MUTED);
                } else messaging.messaging().sendMutedNotice(sender);
            }
            case NOT_FOUND -> send(sender, Messages.MAIL_UNKNOWN_PLAYER,
                    "{player}", requested);
            case SELF -> send(sender, Messages.MAIL_SELF);
            case CANNOT_RECEIVE -> send(sender, Messages.MAIL_CANNOT_RECEIVE,
                    "{player}", requested);
            case UNAVAILABLE -> send(sender, Messages.MAIL_UNAVAILABLE,
                    "{player}", requested);
            case DELIVER -> { }
        }
    }

    private void limited(CommandSender sender, MailRepository.SendResult result, String label) {
        // Any result other than COST_REFUSED or MAILBOX_FULL is reported as a rate limit. With 5
        // sends per 60_000 ms, the message shows 5 and 60.
        MailLimits currentLimits = limits.get();
        if (result == MailRepository.SendResult.COST_REFUSED)
            send(sender, Messages.MAIL_COST_REFUSED);
        else if (result == MailRepository.SendResult.MAILBOX_FULL) send(sender, Messages.MAIL_MAILBOX_FULL,
                "{player}", label);
        else send(sender, Messages.MAIL_RATE_LIMITED,
                "{sends}", Integer.toString(currentLimits.sendsPerWindow()),
                "{seconds}", Long.toString(currentLimits.windowMillis() / 1000L));
    }

    /**
     * Resolves a player's input to one of their own mail: a mailbox number,
     * or else a UUID prefix. Senders and origins are never searched.
     */
    private void find(Player player, String requested, MailKind requiredKind,
                      Consumer<MailRecord> found) {
        // Lower-casing lets id prefixes match the lower-case text of UUID.toString.
        String value = requested.toLowerCase(Locale.ROOT);
        // A four-digit value such as 1234 matches both patterns, and the numeric reading wins.
        boolean numeric = value.matches("#?[0-9]{1,4}");
        boolean identity = value.matches("[0-9a-f-]{4,36}");
        if (!numeric && !identity) {
            send(player, Messages.MAIL_NOT_FOUND, "{id}", MessagingService.safeName(requested));
            return;
        }
        // Numbers are at most four digits, so parseInt cannot overflow.
        int number = numeric
                ? Integer.parseInt(value.startsWith("#") ? value.substring(1) : value) : 0;
        String needle = value;
        UUID recipient = player.getUniqueId();
        long now = System.currentTimeMillis();
        io.execute(() -> {
            List<MailRecord> visible;
            try { visible = repository.mailbox(recipient, now); }
            catch (SQLException exception) {
                onPlayer(player, () -> send(player, Messages.MAIL_FAILED), () -> {});
                return;
            }
            // Only the player's own visible mailbox is searched.
            List<MailRecord> hits = visible.stream()
                    .filter(record -> numeric
                            ? record.number() == number
                            : record.id().toString().startsWith(needle)).toList();
            onPlayer(player, () -> {
                if (!same(player)) return;
                // Zero hits and an ambiguous prefix matching two ids both give not found, so one
                // input never acts on two rows.
                if (hits.size() == 1) found.accept(hits.get(0));
                else send(player, Messages.MAIL_NOT_FOUND, "{id}", MessagingService.safeName(requested));
            }, () -> {});
        });
    }

    private String playerReceipt(Player player) {
        // Returns null when the player has no receipts stored.
        return player.getPersistentDataContainer()
                .get(receiptKey, PersistentDataType.STRING);
    }

    private Path playerFile(Player player) {
        // This file is what PlayerDataReceiptProof.verify and the proof calls read back.
        return playerDataDirectory.resolve(player.getUniqueId() + ".dat");
    }

    private void submitCritical(Player player, UUID operationId, Runnable action) {
        // The default form is not receipt-bound, so a failure unlocks and defers instead of
        // quarantining.
        submitCritical(player, operationId, action, false);
    }

    private void submitCritical(Player player, UUID operationId, Runnable action,
                                boolean receiptBoundInventory) {
        try {
            // Only runtime exceptions reach this handler; each action handles its own SQL and IO
            // errors.
            io.execute(() -> {
                try {
                    action.run();
                } catch (RuntimeException exception) {
                    onPlayer(player, () -> rejectedCritical(player, operationId,
                            receiptBoundInventory, exception),
                            () -> finishSend(player, operationId));
                }
            });
        } catch (RejectedExecutionException exception) {
            rejectedCritical(player, operationId, receiptBoundInventory, exception);
        }
    }

    private void rejectedCritical(Player player, UUID operationId,
                                  boolean receiptBoundInventory, RuntimeException exception) {
        inFlight.remove(operationId);
        // Receipt-bound work already changed the inventory, so failure keeps the lock and kicks
        // the player. Other work unlocks and waits for recovery.
        if (receiptBoundInventory) {
            quarantine(player, "Mail operation " + operationId
                    + " stopped before receipt verification", exception);
        } else {
            locks.unlock(player);
            deferRecovery(player);
            plugin.logger().warning("Mail operation " + operationId
                    + " awaits reconciliation: " + exception);
        }
    }

    private void submitRecovery(Player player, long joinGeneration, Runnable action) {
        try {
            // A runtime exception or a rejected submission counts as a failed recovery pass.
            io.execute(() -> {
                try {
                    action.run();
                } catch (RuntimeException exception) {
                    onPlayer(player, () -> recoveryFailed(player, joinGeneration, exception),
                            () -> finishRecoveryRetired(player));
                }
            });
        } catch (RejectedExecutionException exception) {
            recoveryFailed(player, joinGeneration, exception);
        }
    }

    private void finishRecoveryRetired(Player player) {
        // Releases the pass and the lock when the player's thread cannot run the reply. recovering
        // is left untouched.
        recoveryBusy.remove(player);
        locks.unlock(player);
    }

    private List<MailReceipts.Entry> receipts(Player player) {
        return MailReceipts.parse(player.getPersistentDataContainer()
                .get(receiptKey, PersistentDataType.STRING));
    }

    private void addReceipt(Player player, MailReceipts.Entry entry) {
        // Reads, appends and writes the whole receipt string. The change reaches disk only through
        // a later saveData.
        List<MailReceipts.Entry> updated = new ArrayList<>(receipts(player));
        updated.add(entry);
        player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING,
                MailReceipts.format(updated));
    }

    private void removeReceipt(Player player, Predicate<MailReceipts.Entry> predicate) {
        // Does nothing on a stale connection or when no entry matched, so unrelated data is never
        // rewritten.
        if (!same(player)) return;
        List<MailReceipts.Entry> updated = new ArrayList<>(receipts(player));
        if (!updated.removeIf(predicate)) return;
        // When the last entry goes, the key itself is removed.
        if (updated.isEmpty()) player.getPersistentDataContainer().remove(receiptKey);
        else player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING,
                MailReceipts.format(updated));
    }

    /** Unread mail and claimable gift counts for a player. */
    public record Counts(int unread, int gifts) {
        public static final Counts NONE = new Counts(0, 0);
    }

    /**
     * Filled only by refreshCounts, and trimmed to the online list on each refresh.
     */
    private final Map<UUID, Counts> counts = new ConcurrentHashMap<>();

    /** @return the last refreshed counts; zeros before the first refresh lands. */
    public Counts counts(UUID player) {
        // Unknown players get NONE, so callers never see null.
        return counts.getOrDefault(player, Counts.NONE);
    }

    /**
     * Refreshes counts for the given players in one off-thread pass and drops
     * counts for everyone else. A failed query stops the pass and leaves the
     * remaining previous values in place.
     */
    public void refreshCounts(Collection<UUID> online) {
        // Copied so later changes to the caller's collection do not reach the io pass.
        List<UUID> people = List.copyOf(online);
        // Stale entries are dropped at once on the caller's thread, before the queries run.
        counts.keySet().retainAll(people);
        long now = System.currentTimeMillis();
        try {
            io.execute(() -> {
                for (UUID id : people) {
                    try {
                        // Each player uses the same fixed time. A failure ends the whole pass, so
                        // later players keep their old counts.
                        List<MailRecord> visible = repository.mailbox(id, now);
                        int unread = (int) visible.stream().filter(MailRecord::unread).count();
                        int gifts = (int) visible.stream()
                                .filter(record -> record.kind() == MailKind.GIFT
                                        && record.state() == MailState.READY).count();
                        counts.put(id, new Counts(unread, gifts));
                    } catch (SQLException exception) {
                        return; // the next pass retries
                    }
                }
            });
        } catch (RejectedExecutionException exception) {
            // the next refresh tries again
        }
    }

    /**
     * Completions from the player's last mailbox snapshot, never a fresh read.
     * Empty until the player has opened the mailbox.
     */
    public List<String> completeMailbox(Player player, boolean gifts) {
        // Reads only the snapshot from the last read, and returns at most 100 labels.
        List<MailRecord> visible = mailboxCache.getOrDefault(player, List.of());
        return visible.stream()
                .filter(record -> gifts ? record.kind() == MailKind.GIFT
                        && record.state() == MailState.READY
                        : record.kind() == MailKind.TEXT)
                .limit(100).map(MailRecord::label).toList();
    }

    private boolean same(Player player) {
        // The identity check against the server's current Player for this UUID fails for an object
        // from an earlier connection.
        return !closed && player.isOnline()
                && plugin.getServer().getPlayer(player.getUniqueId()) == player;
    }

    private boolean emptyCursor(Player player) {
        // Air, a zero amount, or null all count as an empty cursor.
        ItemStack cursor = player.getItemOnCursor();
        return cursor == null || cursor.getType().isAir() || cursor.getAmount() <= 0;
    }

    private boolean senderReady(CommandSender sender) {
        // Console senders are always ready. Players must be on their current connection.
        if (!(sender instanceof Player player)) return true;
        if (!same(player)) return false;
        PreferencesModule preferences = preferences();
        // When the preferences module reports no effective preferences for the sender, mail is
        // refused as unavailable.
        if (preferences != null && preferences.effective(player.getUniqueId()).isEmpty()) {
            send(player, Messages.MAIL_UNAVAILABLE, "{player}", player.getName());
            return false;
        }
        return true;
    }

    @Nullable
    private PreferencesModule preferences() {
        return plugin.getModuleManager().getModule("preferences")
                instanceof PreferencesModule preferences && preferences.isEnabled()
                ? preferences : null;
    }

    /**
     * -1 never equals a real generation, because the counter hands out values from 1 upward.
     */
    private long generation(UUID player) { return generations.getOrDefault(player, -1L); }
    private void failIfArmed() throws SQLException {
        // Lets a test switch simulate a failed repository write at the points that call this.
        if (FaultInjection.trip(FAULT_WRITE_FAIL)) throw new SQLException("fault " + FAULT_WRITE_FAIL);
    }

    private void onPlayer(Player player, Runnable action, Runnable rejected) {
        // Exactly one of action or rejected runs, and closed is checked again when the task
        // actually runs.
        if (closed) {
            rejected.run();
            return;
        }
        AtomicBoolean finished = new AtomicBoolean();
        Runnable once = () -> {
            if (finished.compareAndSet(false, true)) rejected.run();
        };
        try {
            TaskHandle handle = BukkitServerThread.runFor(plugin, plugin.getScheduler(), player,
                    () -> {
                        if (finished.compareAndSet(false, true)) {
                            if (!closed) action.run();
                            else rejected.run();
                        }
                    }, once, 0L);
            // On Folia, a NONE handle means nothing was scheduled, so the rejected path runs at
            // once.
            if (BukkitServerThread.isFolia() && handle == TaskHandle.NONE) once.run();
        } catch (RuntimeException exception) {
            plugin.logger().warning("Mail could not schedule player work for "
                    + player.getName() + ": " + exception.getMessage());
            once.run();
        }
    }

    private void onPlayerNow(Player player, Runnable action, Runnable rejected) {
        if (closed) {
            rejected.run();
            return;
        }
        // Runs inline unless on Folia and off the player's owning thread; in that case it falls
        // back to scheduling through onPlayer.
        if (BukkitServerThread.isFolia()
                && !BukkitServerThread.entity(plugin, player).isServerThread()) {
            onPlayer(player, action, rejected);
            return;
        }
        action.run();
    }
    private void onSender(CommandSender sender, Runnable action) {
        onSender(sender, action, () -> {});
    }
    private void onSender(CommandSender sender, Runnable action, Runnable rejected) {
        if (closed) {
            rejected.run();
            return;
        }
        // Player senders use their entity's thread. Console replies go through runOnServer and
        // also recheck closed.
        if (sender instanceof Player player) {
            onPlayer(player, action, rejected);
        } else {
            plugin.getScheduler().runOnServer(() -> {
                if (!closed) action.run();
                else rejected.run();
            });
        }
    }
    private void send(CommandSender sender, Messages message, String... replacements) {
        // Messages are delivered on the sender's owner thread, and are dropped if the service
        // closed or the player reconnected in the meantime.
        if (closed) return;
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender, () -> {
            if (!closed
                    && (!(sender instanceof Player player) || same(player))) {
                plugin.getMessageManager().send(sender, message, replacements);
            }
        });
    }

    private static void sleep(long milliseconds) {
        // The interrupt flag is set again so the caller's thread still sees the interruption.
        try { Thread.sleep(milliseconds); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    /** Relative age for the mailbox lines. */
    static String age(long millis) {
        // Negative ages count as zero. Ninety seconds gives "1m ago", and 47 hours is still shown
        // in hours.
        long minutes = Math.max(0L, millis) / 60_000L;
        if (minutes < 1L) return "just now";
        if (minutes < 60L) return minutes + "m ago";
        long hours = minutes / 60L;
        // From 48 hours, days are whole and rounded down: 50 hours shows "2d ago".
        if (hours < 48L) return hours + "h ago";
        return (hours / 24L) + "d ago";
    }
}
