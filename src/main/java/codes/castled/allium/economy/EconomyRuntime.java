/*
 * Runs the server's economy front end: it builds the economy engine over the plugin database,
 * opens accounts, turns player and console commands into economy requests, and reports outcomes as
 * chat messages. Storage work is queued onto a bounded worker pool through submit, and replies
 * move back to each sender's own thread through reply. Name lookups run asynchronously and return
 * on the server thread. A Phaser counts every accepted piece of work, while the admission lock and
 * the closed and reloading flags decide whether new work may start, so close and reload can wait
 * for that work or refuse it. Committed operations may be appended to trade.log as CSV, and the
 * placeholder and baltop data are read straight from the account table.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.database.ServerIdentity;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagePolicy;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.PreferenceSessions;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Phaser;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Registered as a listener by enable and unregistered by close. Once close has run, admit refuses
 * all new work for good.
 */
public final class EconomyRuntime implements Listener, AutoCloseable {
    private final PluginStart plugin;
    private final EconomyEngine engine;
    private final Executor worker;
    private final ChequeService cheques;
    private final TaxService taxes;
    /**
     * Starts with one registered party that stands for the runtime itself. admit registers one
     * more party for each accepted task, and each task deregisters when it ends. The phase can
     * therefore only advance once close has released this first party and every accepted task has
     * finished.
     */
    private final Phaser accepted = new Phaser(1);
    /**
     * Shared by admit and close. A task is either registered before closed is set, so close waits
     * for it, or it is refused. Without this lock a task could register after close had already
     * started waiting.
     */
    private final Object admission = new Object();
    /**
     * closed is set by close and never cleared. reloading is true only while installReloaded waits
     * for the worker. Either flag makes admit and dispatch refuse new work.
     */
    private volatile boolean closed, reloading;
    /**
     * Replaced as a whole by readPresentation, on construction and after a successful reload;
     * readers always take the current reference.
     */
    private volatile EconomyDisplay display;

    /**
     * Reads the display format and the trade-log switches from the live plugin configuration. When
     * no configuration is loaded, every log switch is false. Called only from the two constructors
     * and after a reload has installed.
     */
    private void readPresentation() {
        var c = plugin.getConfig();
        display = EconomyDisplay.read(c);
        // economy-log-enabled governs entries that do not come from Vault, and economy-log-uuids
        // writes ids instead of names. economy-log-update-enabled is stored as the vault flag,
        // which governs entries whose origin is VAULT.
        logging = new LogSettings(c != null && c.getBoolean("economy-log-enabled"),
                c != null && c.getBoolean("economy-log-uuids"), c != null && c.getBoolean("economy-log-update-enabled"));
    }
    EconomyDisplay display() { return display; }
    /**
     * Read through the engine on every call, so tax settings installed by a reload are seen
     * without any field here changing.
     */
    public TaxSettings taxSettings() { return engine.settings().tax(); }
    public ChequeService cheques() { return cheques; }
    /**
     * The order of steps matters. Presentation is read before anything can log, and the engine
     * exists before the system account is opened and the recovery sweep runs. The worker pool is
     * created only after the sweep. Any SQLException from engine setup, recovery ownership or
     * account opening aborts construction.
     */
    public EconomyRuntime(PluginStart plugin) throws SQLException {
        this.plugin = plugin;
        readPresentation();
        var settings = readSettings(plugin);
        var store = plugin.getDatabaseManager();
        var source = store.connectionSource();
        var dialect = store.dialect();
        // The permit callback delegates to the payment policy. The commit callback receives each
        // open connection and operation id and runs the COMMIT itself; with no fault flags armed,
        // that COMMIT is all it does.
        engine = new EconomyEngine(source, dialect, settings, this::permits, (connection, operationId) -> {
            // The extra lookup of the operation's kind runs only when one of the capture halt
            // flags is armed, so an ordinary commit issues no extra query.
            var checkpoint = FaultInjection.armed("economy.capture.halt-before") > 0
                    || FaultInjection.armed("economy.capture.halt-after") > 0;
            var capturePending = false;
            if (checkpoint) {
                try (var statement = connection.prepareStatement(
                        "SELECT kind FROM allium_economy_operations WHERE operation_id=?")) {
                    statement.setString(1, operationId.toString());
                    try (var result = statement.executeQuery()) {
                        // True only when the journal row exists and its kind is CAPTURE or SPEND;
                        // a missing row leaves it false.
                        capturePending = result.next() && (result.getString(1).equals("CAPTURE")
                                || result.getString(1).equals("SPEND"));
                    }
                }
            }
            // The halts placed before the COMMIT exit with 77 and those after it with 78.
            // Runtime.halt skips shutdown hooks and finally blocks, so the process stops exactly
            // here.
            if (capturePending && FaultInjection.trip("economy.capture.halt-before"))
                Runtime.getRuntime().halt(77);
            // Fault injection: hard-kill the JVM just before or just after the COMMIT.
            if (FaultInjection.trip("economy.halt-before-commit")) Runtime.getRuntime().halt(77);
            try (var statement = connection.createStatement()) { statement.execute("COMMIT"); }
            if (capturePending && FaultInjection.trip("economy.capture.halt-after"))
                Runtime.getRuntime().halt(78);
            if (FaultInjection.trip("economy.halt-after-commit")) Runtime.getRuntime().halt(78);
            // Fault injection: the COMMIT above went through, but it is reported as failed.
            if (FaultInjection.trip("economy.commit-unknown"))
                throw new SQLException("fault injection: committed acknowledgement discarded");
        }, VaultMoney::validate);
        // Recovery ownership is bound only for the MySQL dialect, using the identity loaded from
        // the plugin's data folder. A failure to load it becomes an SQLException, so the whole
        // constructor fails.
        if (dialect == SqlDialect.MYSQL) {
            try {
                engine.bindRecoveryOwner(ServerIdentity.load(plugin.getDataFolder().toPath()));
            } catch (IOException exception) {
                throw new SQLException("Cannot establish economy recovery ownership", exception);
            }
        }
        // Makes sure the configured tax account has a row before recovery runs and before any
        // payment can route a fee to it.
        openSystemAccount(settings.tax().accountUuid());
        // Runs synchronously during construction. The sweep receives the reservation store, the
        // player data directory, a test for whether a player is online, the tax account id and a
        // sink that logs its warnings.
        EconomyRecovery.sweep(source, dialect, engine.reservations(), PlayerDataFiles.directory(plugin.getServer()),
                id -> plugin.getServer().getPlayer(id) != null, settings.tax().accountUuid(),
                message -> plugin.logger().warning(message));
        // Economy requests run on this pool. submit hands work to it and answers ECO_BUSY when the
        // pool rejects a task.
        worker = plugin.getScheduler().boundedPool("Allium-Economy", 1, 256);
        ChequeService cheque = null;
        // If cheque setup throws IllegalStateException, cheques stays null. The rest of the
        // economy still starts, and the cheque command answers ECO_UNAVAILABLE.
        try {
            cheque = new ChequeService(plugin, this, new ChequeRepository(source),
                    plugin.getScheduler().boundedPool("Allium-Cheques", 1, 128));
        } catch (IllegalStateException exception) {
            plugin.logger().warning("Cheques are unavailable: " + exception.getMessage());
        }
        cheques = cheque;
        taxes = new TaxService(plugin, this, new TaxHistoryRepository(source));
        // Preference and ignore writes are tied to the engine's coordinator only when those
        // modules are enabled at construction time. close detaches them again by passing null.
        var ignoreModule = preferences();
        if (ignoreModule != null) ignoreModule.repository().coordinateWritesWith(engine.coordinator());
        var messaging = messaging();
        if (messaging != null)
            messaging.ignores().repository().coordinateWritesWith(engine.coordinator());
    }
    /**
     * Package-private constructor that takes a prepared engine and executor. It opens no system
     * account and runs no recovery. Because cheques and taxes stay null, the cheque and tax
     * commands report the economy as unavailable.
     */
    EconomyRuntime(PluginStart plugin, EconomyEngine engine, Executor worker) {
        this.plugin = plugin;
        this.engine = engine;
        this.worker = worker;
        this.cheques = null;
        this.taxes = null;
        readPresentation();
    }
    public EconomyEngine engine() { return engine; }
    /**
     * Reservation calls made through this view go through synchronousWorkflow, so they obey
     * admission and are logged when they capture or spend.
     */
    public EconomyReservations reservations() {
        return engine.reservations(this::synchronousWorkflow);
    }
    /**
     * Runs one workflow step on the calling thread under admission. The party registered by admit
     * is released in finally even if execute throws. Only committed CAPTURE and SPEND results are
     * logged, with SYSTEM as the actor.
     */
    EconomyResult.Mutation synchronousWorkflow(EconomyRequest request,
                                               EconomyEngine.WorkflowTransition transition) {
        if (!admit()) return new EconomyResult.Unavailable("economy admission is closed");
        try {
            EconomyResult.Mutation result = engine.execute(request, transition);
            if (result instanceof EconomyResult.Committed committed
                    && (request.kind() == EconomyRequest.Kind.CAPTURE
                    || request.kind() == EconomyRequest.Kind.SPEND)) {
                log(request, committed, "SYSTEM", null);
            }
            return result;
        } finally {
            accepted.arriveAndDeregister();
        }
    }

    /**
     * Package-private forwarders let other economy classes reuse log, submit, tell and resolve
     * under the same admission and threading rules as this class.
     */
    void logExternal(EconomyRequest request, EconomyResult.Committed committed,
                     String actor, String target) {
        log(request, committed, actor, target);
    }

    boolean submitWork(CommandSender sender, Runnable task) {
        return submit(sender, task);
    }

    void tellSender(CommandSender sender, Messages message, String... bindings) {
        tell(sender, message, bindings);
    }

    void resolveAccount(CommandSender sender, String name, Consumer<UUID> consumer) {
        resolve(sender, name, consumer);
    }

    /**
     * Opens the account only when the engine reports it missing, starting it at a zero balance.
     * The operation id is a name-based UUID of the account, so every call for the same account,
     * including the one after each reload, carries the same id. Runs on the caller's thread
     * without admission.
     */
    private void openSystemAccount(UUID account) {
        if (engine.balance(account) instanceof EconomyResult.Missing) {
            UUID id = UUID.nameUUIDFromBytes(("Allium-OPEN_SYSTEM:" + account)
                    .getBytes(StandardCharsets.US_ASCII));
            engine.execute(engine.request(id, "OPEN_SYSTEM", account.toString(),
                    EconomyRequest.Kind.OPEN_SYSTEM, "SYSTEM", account, null, new Money(0L)));
        }
    }
    /**
     * Returns false after close even if the engine itself is still usable.
     */
    public boolean ready() { return !closed && engine.ready(); }
    /**
     * Runs the request on the calling thread. The party registered by admit is released in finally
     * whether execute returns or throws. When admission is closed, the engine is never called.
     */
    public EconomyResult.Mutation synchronous(EconomyRequest request) {
        if (!admit()) return new EconomyResult.Unavailable("economy admission is closed");
        try { return engine.execute(request); } finally { accepted.arriveAndDeregister(); }
    }
    /**
     * Logged with no prepared actor or target, so log takes the actor from the request and looks
     * up the target's name itself.
     */
    EconomyResult.Mutation vaultMutation(EconomyRequest request) {
        var result = synchronous(request);
        if (result instanceof EconomyResult.Committed committed)
            log(request, committed, null, null);
        return result;
    }
    /**
     * Public entry into log for trade callers. The prepared names are used unless UUID logging is
     * on or the prepared actor is SYSTEM.
     */
    public void logTrade(EconomyRequest request, EconomyResult.Committed commit,
                         String preparedActor, String preparedTarget) {
        log(request, commit, preparedActor, preparedTarget);
    }
    /**
     * Writes one CSV line for each committed operation that is not a replay, provided its switch
     * is on. Vault-originated requests use the vault switch and all others use the enabled switch.
     * The logged account is the recipient when there is one, otherwise the source. The actor is
     * SYSTEM when prepared as SYSTEM; it is the request's actor when UUID logging is on or nothing
     * was prepared; otherwise it is the prepared name.
     */
    private void log(EconomyRequest request, EconomyResult.Committed result,
                     String preparedActor, String preparedTarget) {
        // Read once, so the whole line uses one consistent set of switches even if a reload swaps
        // them in the meantime.
        var options = logging;
        var loggable = request.origin().equals("VAULT") ? options.vault() : options.enabled();
        if (result.replay() || !loggable) return;
        var account = request.recipient() == null ? request.source() : request.recipient();
        var actor = preparedActor != null && preparedActor.equals("SYSTEM") ? "SYSTEM"
                : options.uuids() || preparedActor == null ? request.actor() : preparedActor;
        // With UUID logging on, the target is always the account id. Otherwise the prepared name
        // is used, then the name cache, then the id.
        var target = options.uuids() ? account.toString() : preparedTarget;
        if (target == null && plugin.getPlayerNames() != null)
            target = plugin.getPlayerNames().cache().byUuid(account)
                    .map(NameCache.Entry::name).orElse(null);
        if (target == null) target = account.toString();
        // The fields are timestamp, origin, kind, actor, target, amount and operation id. Each is
        // quoted, line breaks become spaces and embedded quotes are doubled, so a name like a"b is
        // written as "a""b" and each entry stays on one line.
        var line = Stream.of(Instant.now().toString(), request.origin(), request.kind().name(),
                        actor, target, request.amount().toString(), result.operationId().toString())
                .map(field -> "\"" + field.replace("\r", " ").replace("\n", " ")
                        .replace("\"", "\"\"") + "\"").collect(Collectors.joining(","))
                + System.lineSeparator();
        // The append runs on the economy worker and is still queued while a reload is pending. If
        // the runtime is closed or the pool rejects the task, the entry is dropped with a warning
        // that names the operation id. An IOException during the write is logged and not retried.
        if (!submitLog(() -> {
            try {
                Files.writeString(plugin.getDataFolder().toPath().resolve("trade.log"),
                line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException exception) {
                plugin.logger().warning("Could not append trade.log: " + exception.getMessage());
            }
        })) plugin.logger().warning("Could not queue trade.log entry for operation "
                + result.operationId());
    }
    /**
     * Follows the same admission pattern as synchronous. A closed runtime returns Unavailable as
     * the balance result without calling the engine.
     */
    public EconomyResult.Balance synchronousBalance(UUID player) {
        if (!admit()) return new EconomyResult.Unavailable("economy admission is closed");
        try { return engine.balance(player); } finally { accepted.arriveAndDeregister(); }
    }
    /**
     * Warnings about unquoted numbers go to the plugin logger when one exists and are dropped
     * otherwise.
     */
    public static EconomySettings readSettings(PluginStart plugin) {
        return readSettings(plugin.getConfig(), message -> {
            if (plugin.logger() != null) plugin.logger().warning(message);
        });
    }
    /**
     * Parses every economy setting before anything is installed, so a malformed amount or
     * percentage throws IllegalArgumentException here. The tax settings are read first and passed
     * in last.
     */
    public static EconomySettings readSettings(FileConfiguration c, Consumer<String> warnings) {
        var tax = readTaxSettings(c, warnings);
        return new EconomySettings(decimal(c, warnings, "economy.starting-balance", "100.00"),
                decimal(c, warnings, "economy.min-money", "0.00"),
                decimal(c, warnings, "economy.max-money", "10000000000000.00"),
                decimal(c, warnings, "economy.minimum-pay-amount", "0.01"),
                c.getBoolean("economy.offline-pay-enabled", true),
                c.getBoolean("economy.pay-excludes-ignore-list", true),
                c.getBoolean("preferences.defaults.accept-payments", true), tax);
    }

    public static TaxSettings readTaxSettings(PluginStart plugin) {
        return readTaxSettings(plugin.getConfig(), message -> {
            if (plugin.logger() != null) plugin.logger().warning(message);
        });
    }

    public static TaxSettings readTaxSettings(FileConfiguration c, Consumer<String> warnings) {
        // The economy.tax section wins, then a top-level tax section. With neither present, the
        // economy.tax path is used so every default applies.
        var base = c.isConfigurationSection("economy.tax") ? "economy.tax"
                : c.isConfigurationSection("tax") ? "tax" : "economy.tax";
        var enabled = c.getBoolean(base + ".enabled", true);
        // The default "5" is a string, so a missing value goes through the string branch of
        // percent.
        var percent = percent(c.get(base + ".percent", "5"), base + ".percent");
        var name = c.getString(base + ".account-name", "Tax");
        var inBaltop = c.getBoolean(base + ".account-in-baltop", true);
        var payable = c.getBoolean(base + ".account-payable", false);
        var payTax = c.getBoolean(base + ".apply-to.pay", true);
        var chequeTax = c.getBoolean(base + ".apply-to.cheques", false);
        var round = TaxSettings.parseRoundMode(c.getString(base + ".round-mode", "nearest"));
        var minimum = decimal(c, warnings, base + ".minimum-tax", "0.00");
        return new TaxSettings(enabled, percent, name, payTax, chequeTax, round,
                minimum, inBaltop, payable);
    }

    /**
     * Quoted text must be plain digits with an optional fraction: "12.5" gives 12.5, while "-3",
     * "5%" or "1e2" throw. Unquoted YAML numbers are converted through their toString, so 7.5
     * gives 7.5. A null value falls back to 5. No upper bound is checked here.
     */
    private static BigDecimal percent(Object value, String path) {
        if (value == null) return BigDecimal.valueOf(5L);
        if (value instanceof String text) {
            var precise = text.trim();
            if (!precise.matches("[0-9]+(\\.[0-9]+)?"))
                throw new IllegalArgumentException(path + " must be a plain percentage 0..100");
            return new BigDecimal(precise);
        }
        if (!(value instanceof Integer || value instanceof Long || value instanceof Double
                || value instanceof Float || value instanceof BigDecimal))
            throw new IllegalArgumentException(path + " must be a percentage between 0 and 100");
        return new BigDecimal(value.toString());
    }
    /**
     * Strings are trimmed and parsed directly. Unquoted numbers are converted through BigDecimal
     * into plain notation before parsing, so a Double that prints as 1.0E13 becomes
     * 10000000000000. Any other type throws. The second argument to Money.parse is true in both
     * paths.
     */
    private static Money decimal(FileConfiguration c, Consumer<String> warnings, String path, String def) {
        var raw = c.get(path, def);
        if (raw instanceof String text) return Money.parse(text.trim(), true);
        if (!(raw instanceof Integer || raw instanceof Long || raw instanceof Double
                || raw instanceof Float || raw instanceof BigDecimal))
            throw new IllegalArgumentException(path + " must be a decimal amount such as '100.00'");
        // An unquoted number is accepted, but may already have lost exact digits
        // when the configuration was parsed, so warn that it should be quoted.
        var canonical = new BigDecimal(raw.toString()).toPlainString();
        warnings.accept(path + " is a number (" + raw + "); read as " + canonical
                + ". Quote it ('" + canonical + "') so it stays exact.");
        return Money.parse(canonical, true);
    }
    /**
     * Returns the module only when it is registered under that name, has the expected type and is
     * enabled. Otherwise it returns null, which callers treat as the feature being absent;
     * messaging follows the same rule.
     */
    private PreferencesModule preferences() {
        return plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule module
                && module.isEnabled() ? module : null;
    }
    private MessagingModule messaging() {
        return plugin.getModuleManager().getModule("messaging") instanceof MessagingModule module
                && module.isEnabled() ? module : null;
    }
    /**
     * Handed to the engine as its payment check. The policy receives whatever connection the
     * engine supplies, together with the engine's settings at the moment of each call.
     */
    private boolean permits(Connection connection, UUID recipient, UUID payer) throws SQLException {
        return EconomyPaymentPolicy.permits(connection, recipient, payer, engine.settings());
    }
    /**
     * Accounts for players who are already online are opened here because their join events fired
     * before this listener was registered.
     */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        if (cheques != null) cheques.enable();
        for (var player : plugin.getServer().getOnlinePlayers()) open(player.getUniqueId());
    }
    /**
     * MONITOR priority runs this after every other handler. The account open itself is queued on
     * the worker.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void joined(PlayerJoinEvent event) {
        open(event.getPlayer().getUniqueId());
    }
    /**
     * A pending /pay confirmation never survives a quit, so after rejoining, the player's first
     * /pay asks for confirmation again.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void quit(PlayerQuitEvent event) {
        pendingPayments.remove(event.getPlayer().getUniqueId());
    }
    /**
     * Queued under admission. If admission is closed or the pool is full, the account is not
     * opened now, and the next join or enable tries again with the same name-based operation id.
     * The starting balance comes from the settings current when the task runs.
     */
    private void open(UUID account) {
        submit(null, () -> {
            if (engine.balance(account) instanceof EconomyResult.Missing) {
                UUID operation = UUID.nameUUIDFromBytes(("Allium-OPEN:" + account)
                        .getBytes(StandardCharsets.US_ASCII));
                engine.execute(engine.request(operation, "OPEN", account.toString(),
                        EconomyRequest.Kind.OPEN, "SYSTEM", account, null, engine.settings().starting()));
            }
        });
    }
    /**
     * Registers one Phaser party for the caller, who must later call arriveAndDeregister exactly
     * once. Returns false without registering while closed or reloading.
     */
    private boolean admit() {
        synchronized (admission) {
            if (closed || reloading) return false;
            accepted.register();
            return true;
        }
    }
    /**
     * The wrapped task always deregisters its party in finally. If the executor rejects the task,
     * the party is released here instead and the sender hears ECO_BUSY. A closed runtime gives
     * ECO_UNAVAILABLE. A null sender gets no message either way.
     */
    private boolean submit(CommandSender sender, Runnable task) {
        if (!admit()) {
            if (sender != null) tell(sender, Messages.ECO_UNAVAILABLE);
            return false;
        }
        try {
            worker.execute(() -> { try { task.run(); } finally { accepted.arriveAndDeregister(); } });
            return true;
        } catch (RejectedExecutionException exception) {
            accepted.arriveAndDeregister();
            if (sender != null) tell(sender, Messages.ECO_BUSY);
            return false;
        }
    }
    /**
     * Like submit without a sender, but refuses only once closed, so trade.log entries for work
     * that commits while a reload is pending are still queued.
     */
    private boolean submitLog(Runnable task) {
        synchronized (admission) {
            if (closed) return false;
            accepted.register();
        }
        try {
            worker.execute(() -> { try { task.run(); } finally { accepted.arriveAndDeregister(); } });
            return true;
        } catch (RejectedExecutionException exception) {
            accepted.arriveAndDeregister();
            return false;
        }
    }
    /**
     * Runs the action on the thread that owns the sender, and only while the runtime is open and,
     * for a player, while they are still online. The alternate callback does nothing.
     */
    private void reply(CommandSender sender, Runnable action) {
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, () -> {
            if (!closed && (!(sender instanceof Player player) || player.isOnline())) action.run();
        }, () -> {}, 0);
    }
    private void tell(CommandSender sender, Messages message, String... bindings) {
        reply(sender, () -> plugin.getMessageManager().send(sender, message, bindings));
    }
    /**
     * A sender needs allium.<command>, except that eco is also allowed for the console and for
     * players with allium.eco.admin. For example, a player without allium.pay gets NO_PERMISSION
     * for pay, while the console may run eco without allium.eco. Only exceptions thrown before
     * this method returns are caught; work continued through resolve or submit reports its own
     * outcome.
     */
    public void dispatch(CommandSender sender, String command, String[] arguments) {
        if (closed || reloading) { tell(sender, Messages.ECO_UNAVAILABLE); return; }
        if (!sender.hasPermission("allium." + command)
                && (!command.equals("eco") || sender instanceof Player
                && !sender.hasPermission("allium.eco.admin"))) {
            tell(sender, Messages.NO_PERMISSION);
            return;
        }
        try {
            switch (command) {
                case "pay" -> pay(sender, arguments);
                case "paytoggle" -> toggle(sender, arguments);
                case "payconfirmtoggle" -> toggleConfirm(sender, arguments);
                case "balance" -> balance(sender, arguments);
                case "eco" -> admin(sender, arguments);
                case "baltop" -> top(sender, arguments);
                case "cheque" -> {
                    if (cheques == null) tell(sender, Messages.ECO_UNAVAILABLE);
                    else cheques.dispatch(sender, arguments);
                }
                case "tax" -> {
                    if (taxes == null) tell(sender, Messages.ECO_UNAVAILABLE);
                    else taxes.dispatch(sender, arguments);
                }
                default -> throw new IllegalArgumentException("unknown economy command");
            }
        } catch (IllegalArgumentException | ArithmeticException exception) {
            tell(sender, Messages.ECO_INVALID);
        }
    }
    /** Resolves a name to an account; every failure gets the same refusal. */
    private void resolve(CommandSender sender, String name, Consumer<UUID> consumer) {
        // For the tax account name, the consumer runs on the calling thread. For anyone else it
        // runs later on the server thread, after an asynchronous lookup, so callers must not
        // assume which thread they are on. The tax name is matched without case before any player
        // lookup, so it takes precedence over a player with the same name. An online player hidden
        // from the sender is refused without a lookup.
        if (!NameCache.isValidName(name)) { tell(sender, refusal()); return; }
        var tax = taxSettings();
        if (name.equalsIgnoreCase(tax.accountName())) { consumer.accept(tax.accountUuid()); return; }
        var online = plugin.getServer().getPlayerExact(name);
        if (online != null && !PlayerNameVisibility.canSee(sender, online))
            { tell(sender, refusal()); return; }
        plugin.getPlayerNames().resolve(name).whenComplete((resolved, exception) ->
                plugin.getScheduler().runOnServer(() -> {
                    // Checked again after the lookup because the runtime may have closed while the
                    // lookup ran.
                    if (closed || exception != null || resolved.isEmpty())
                        tell(sender, refusal());
                    else consumer.accept(resolved.get().uuid());
                }));
    }

    private static Messages refusal() { return Messages.ECO_REFUSED; }
    /**
     * Argument shape, amount, minimum and mute state are checked on the calling thread. The
     * remaining checks run once the recipient has resolved. Each payment that goes through gets a
     * fresh random operation id and key, so two separate /pay commands are always two operations.
     */
    private void pay(CommandSender sender, String[] arguments) {
        if (!(sender instanceof Player payer) || arguments.length != 2)
            throw new IllegalArgumentException("/pay <player> <amount>");
        // Any IllegalArgumentException or ArithmeticException from parsing reaches dispatch and is
        // reported as ECO_INVALID.
        var amount = Money.parseCommand(arguments[1], false).positive();
        var payerId = payer.getUniqueId();
        var payerName = payer.getName();
        // Amounts below the configured minimum never reach the request.
        if (amount.compareTo(engine.settings().minimumPay()) < 0) {
            tell(sender, Messages.ECO_MINIMUM);
            return;
        }
        // Muted senders, and senders whose mute state is not known yet, get the uniform refusal.
        if (plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled() && (moderation.moderation().isMuted(payerId)
                || !moderation.moderation().isMuteStateReady(payerId))) {
            tell(sender, refusal());
            return;
        }
        resolve(sender, arguments[0], recipientId -> {
            var target = plugin.getServer().getPlayer(recipientId);
            // While the name was resolving, the payer may have left, rejoined as a new Player
            // object, or lost allium.pay. Any of these drops the payment with no message.
            if (!payer.isOnline() || plugin.getServer().getPlayer(payerId) != payer
                    || !payer.hasPermission("allium.pay")) return;
            var tax = taxSettings();
            var recipientIsTax = recipientId.equals(tax.accountUuid());
            // Paying oneself has its own message, ahead of every refusal.
            if (payerId.equals(recipientId)) {
                tell(sender, Messages.ECO_PAY_SELF);
                return;
            }
            // The tax account only takes payments when it is configured as payable.
            if (recipientIsTax && !tax.accountPayable()) {
                tell(sender, refusal());
                return;
            }
            // Hidden recipients are refused; offline ones need offline pay and allium.pay.offline.
            if ((target != null && !PlayerNameVisibility.canSee(payer, target))
                    || (!recipientIsTax && target == null && (!engine.settings().offlinePay()
                    || !payer.hasPermission("allium.pay.offline")))) {
                tell(sender, refusal());
                return;
            }
            var preferences = preferences();
            // Preferences and ignore lists are checked only for online recipients, so an offline
            // recipient passes both checks. Any acceptance other than ACCEPTS is refused.
            if (target != null && preferences != null && preferences.acceptance(recipientId,
                    PreferenceKey.ACCEPT_PAYMENTS) != PreferenceSessions.Acceptance.ACCEPTS) {
                tell(sender, refusal());
                return;
            }
            var messaging = messaging();
            // Any ignore answer other than NO refuses the payment, and this check applies only
            // when pay-excludes-ignore-list is enabled.
            if (target != null && messaging != null && engine.settings().excludesIgnore()
                    && messaging.ignores().ignores(recipientId, payerId) != MessagePolicy.Ignore.NO) {
                tell(sender, refusal());
                return;
            }
            // No fee is charged when tax does not apply to pay, when paying the tax account
            // itself, or when the payer has allium.tax.exempt. The recipient gets the amount minus
            // the fee.
            var fee = tax.appliesToPay() && !recipientIsTax
                    && !payer.hasPermission("allium.tax.exempt")
                    ? tax.calculateTax(amount) : new Money(0L);
            var received = amount.minus(fee);
            // A tax that would leave nothing for the recipient refuses the payment.
            if (fee.minor() > 0L && received.minor() <= 0L) {
                tell(sender, Messages.ECO_MINIMUM);
                return;
            }
            // The name shown in messages: the tax account name, the name as typed for an offline
            // recipient, or the online player's current name.
            var receipt = recipientIsTax ? tax.accountName()
                    : target == null ? arguments[0] : target.getName();
            // With confirmation enabled, the first attempt only asks; repeating the
            // same payment inside the window goes through.
            if (preferences != null) {
                // Only a loaded preference with confirmation on asks first; when preferences are
                // absent or not loaded, the payment goes straight through. Example: /pay Bob 10 at
                // time 0 stores an entry expiring at 30000 ms. Repeating it at 12 s sends the
                // payment. Repeating it at 31 s, or with 11 instead of 10, asks again and replaces
                // the entry.
                var effective = preferences.effective(payerId);
                if (effective.isPresent() && effective.get().payConfirm()) {
                    var now = System.currentTimeMillis();
                    var pending = pendingPayments.get(payerId);
                    if (pending != null && pending.expiresAt() > now
                            && pending.recipient().equals(recipientId)
                            && pending.amount().equals(amount)) {
                        // The two-argument remove deletes only this exact entry, so an entry that
                        // another thread has just replaced is kept.
                        pendingPayments.remove(payerId, pending);
                    } else {
                        pendingPayments.put(payerId, new PendingPay(recipientId,
                                amount, now + PAY_CONFIRM_WINDOW_MILLIS));
                        tell(sender, Messages.ECO_PAY_CONFIRM, "{amount}",
                                display.format(amount), "{player}", receipt,
                                "{raw_amount}", arguments[1]);
                        return;
                    }
                }
            }
            // The tax account is named as the fee destination only when there is a fee.
            var destination = fee.minor() > 0L ? tax.accountUuid() : null;
            var request = engine.request(UUID.randomUUID(), "PAY", UUID.randomUUID().toString(),
                    EconomyRequest.Kind.PAY, payerId.toString(), payerId, recipientId, amount,
                    destination, fee);
            // Runs on the economy worker. The log entry is queued before the messages, so a
            // committed payment is logged even when neither player is online to hear about it. Any
            // result other than Committed goes to receipt.
            submit(sender, () -> {
                var result = engine.execute(request);
                if (result instanceof EconomyResult.Committed)
                    log(request, (EconomyResult.Committed) result, payerName, receipt);
                if (result instanceof EconomyResult.Committed) {
                    if (fee.minor() > 0L) {
                        tell(sender, Messages.ECO_PAYMENT_SENT_TAXED, "{net}", display.format(received),
                                "{player}", receipt, "{tax}", display.format(fee),
                                "{account}", tax.accountName(), "{operation}", request.id().toString());
                        if (target != null) tell(target, Messages.ECO_PAYMENT_RECEIVED,
                                "{amount}", display.format(received), "{player}", payerName);
                    } else {
                        tell(sender, Messages.ECO_PAYMENT_SENT, "{amount}", display.format(amount),
                                "{player}", receipt, "{operation}", request.id().toString());
                        if (target != null) tell(target, Messages.ECO_PAYMENT_RECEIVED,
                                "{amount}", display.format(amount), "{player}", payerName);
                    }
                } else receipt(sender, result, true);
            });
        });
    }

    // Pending /pay confirmations by payer; a repeat within the window confirms.
    private static final long PAY_CONFIRM_WINDOW_MILLIS = 30_000L;
    /**
     * Holds one entry per payer; an attempt for another recipient or amount replaces it.
     */
    private record PendingPay(UUID recipient, Money amount, long expiresAt) {}
    private final Map<UUID, PendingPay> pendingPayments = new ConcurrentHashMap<>();

    /**
     * Committed and Unknown both report the operation id. Rejected reasons are mapped through
     * refusalMessage, and only the generic message shows the raw reason. Any other result, such as
     * Unavailable, becomes ECO_STORAGE.
     */
    private void receipt(CommandSender sender, EconomyResult.Mutation result, boolean pay) {
        if (result instanceof EconomyResult.Committed transaction) {
            tell(sender, Messages.ECO_COMMITTED, "{operation}", transaction.operationId().toString());
        } else if (result instanceof EconomyResult.Unknown unknown) {
            tell(sender, Messages.ECO_UNKNOWN, "{operation}", unknown.operationId().toString());
        } else if (result instanceof EconomyResult.Rejected rejected) {
            var message = refusalMessage(rejected.reason());
            if (message == Messages.ECO_OPERATION_REFUSED)
                tell(sender, message, "{reason}", rejected.reason());
            else tell(sender, message);
        } else tell(sender, Messages.ECO_STORAGE);
    }
    /**
     * Maps the engine's reason codes to messages, with every workflow and reservation conflict
     * sharing one busy message. Null and unlisted codes get the generic message, which callers
     * fill in with the raw reason.
     */
    public static Messages refusalMessage(String reason) {
        if (reason == null) return Messages.ECO_OPERATION_REFUSED;
        return switch (reason) {
            case "INSUFFICIENT_FUNDS" -> Messages.ECO_REFUSED_INSUFFICIENT_FUNDS;
            case "CAP" -> Messages.ECO_REFUSED_BALANCE_CAP;
            case "MISSING_ACCOUNT" -> Messages.ECO_REFUSED_MISSING_ACCOUNT;
            case "REFUSED" -> Messages.ECO_REFUSED;
            case "SETTINGS_CHANGED" -> Messages.ECO_REFUSED_SETTINGS_CHANGED;
            case "IDEMPOTENCY_CONFLICT" -> Messages.ECO_REFUSED_DUPLICATE_REQUEST;
            case "WORKFLOW_REQUIRED", "WORKFLOW_REFUSED", "WORKFLOW_EXISTS",
                    "WORKFLOW_CONFLICT", "WORKFLOW_TERMINAL", "MISSING_RESERVATION",
                    "NOT_HELD" -> Messages.ECO_REFUSED_TRANSACTION_BUSY;
            default -> Messages.ECO_OPERATION_REFUSED;
        };
    }

    /**
     * Sends directly through the message manager, unlike tell, so there is no move to the sender's
     * thread and no online check. A null reason is shown as unknown.
     */
    public static void sendRefusal(PluginStart plugin, CommandSender sender, String reason) {
        var message = refusalMessage(reason);
        if (message == Messages.ECO_OPERATION_REFUSED) {
            plugin.getMessageManager().send(sender, message, "{reason}",
                    reason == null ? "unknown" : reason);
        } else plugin.getMessageManager().send(sender, message);
    }

    /**
     * With no argument it shows the sender's own balance and needs a player. With one argument it
     * shows the tax account to holders of allium.tax.balance, or another account to holders of
     * allium.balance.others.
     */
    private void balance(CommandSender sender, String[] arguments) {
        if (arguments.length > 1) throw new IllegalArgumentException("balance");
        if (arguments.length == 0) {
            if (!(sender instanceof Player player)) throw new IllegalArgumentException("player required");
            show(sender, player.getUniqueId());
        } else {
            var tax = taxSettings();
            if (arguments[0].equalsIgnoreCase(tax.accountName())) {
                if (!sender.hasPermission("allium.tax.balance")) { tell(sender, Messages.NO_PERMISSION); return; }
                show(sender, tax.accountUuid());
            } else if (!sender.hasPermission("allium.balance.others")) tell(sender, Messages.NO_PERMISSION);
            else resolve(sender, arguments[0], account -> show(sender, account));
        }
    }
    /**
     * For a plain balance command, the only later condition is that a player sender is still
     * online; the finished outcome is ignored.
     */
    private void show(CommandSender sender, UUID account) {
        show(sender, account, () -> !(sender instanceof Player player) || player.isOnline(),
                ignored -> { });
    }

    /** Shows the viewer's own balance; {@code finished} receives whether it was shown. */
    public void showSignBalance(Player viewer, BooleanSupplier stillEligible,
                                Consumer<Boolean> finished) {
        show(viewer, viewer.getUniqueId(), stillEligible, finished);
    }

    /**
     * The balance is read on the worker, then shown on the sender's thread only if the runtime is
     * open and stillEligible still holds. finished gets true only when a Found balance was sent.
     * It gets false when admission refuses the task, when the runtime has closed or eligibility
     * has lapsed, for a missing account or a failed read, through runFor's alternate callback, and
     * on Folia when no task could be scheduled.
     */
    private void show(CommandSender sender, UUID account, BooleanSupplier stillEligible,
                      Consumer<Boolean> finished) {
        if (!submit(sender, () -> {
            var result = engine.balance(account);
            var task = BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, () -> {
                if (closed || !stillEligible.getAsBoolean()) {
                    finished.accept(false);
                    return;
                }
                if (result instanceof EconomyResult.Found found) {
                    plugin.getMessageManager().send(sender, Messages.BALANCE,
                            "{amount}", display.format(found.available()));
                    finished.accept(true);
                } else {
                    plugin.getMessageManager().send(sender, result instanceof EconomyResult.Missing
                            ? Messages.ECO_MISSING : Messages.ECO_STORAGE);
                    finished.accept(false);
                }
            }, () -> finished.accept(false), 0);
            if (BukkitServerThread.isFolia() && task == TaskHandle.NONE)
                finished.accept(false);
        }))
            finished.accept(false);
    }
    /**
     * With no argument the sender's own flag is flipped; "on" or "off" sets it. A single other
     * word names a target whose flag is flipped. Two words mean on or off followed by a target, so
     * ["on","Bob"] sets Bob's flag to true while ["Bob","on"] throws.
     */
    private void toggle(CommandSender sender, String[] arguments) {
        if (arguments.length > 2) throw new IllegalArgumentException("paytoggle");
        var explicit = arguments.length == 0 ? null : arguments[0].equalsIgnoreCase("on") ? Boolean.TRUE
                : arguments[0].equalsIgnoreCase("off") ? Boolean.FALSE : null;
        var target = arguments.length == 2 ? arguments[1]
                : arguments.length == 1 && explicit == null ? arguments[0] : null;
        if (arguments.length == 2 && explicit == null)
            throw new IllegalArgumentException("on/off");
        // A flip needs the current effective preferences, so it answers ECO_PREFS_UNAVAILABLE
        // while they are not loaded; an explicit on or off does not need them. The reply is sent
        // when the change completes, on whatever thread that is, and tell moves it to the sender's
        // thread.
        Consumer<UUID> action = account -> {
            var preferences = preferences();
            if (preferences == null) { tell(sender, Messages.ECO_PREFS_UNAVAILABLE); return; }
            var effective = preferences.effective(account);
            if (explicit == null && effective.isEmpty()) {
                tell(sender, Messages.ECO_PREFS_UNAVAILABLE);
                return;
            }
            var value = explicit != null ? explicit : !effective.orElseThrow().acceptPayments();
            preferences.sessions().change(account, PreferenceChange.set(PreferenceKey.ACCEPT_PAYMENTS, value))
                    .whenComplete((ignored, exception) -> {
                        if (exception != null) tell(sender, Messages.ECO_PREFS_FAILED);
                        else tell(sender, value ? Messages.ECO_PAY_ON : Messages.ECO_PAY_OFF);
                    });
        };
        if (target != null) {
            if (!sender.hasPermission("allium.paytoggle.others")) {
                tell(sender, Messages.NO_PERMISSION);
                return;
            }
            resolve(sender, target, action);
        } else if (sender instanceof Player player) action.accept(player.getUniqueId());
        else throw new IllegalArgumentException("target required");
    }

    /**
     * Uses the same argument forms and rules as toggle, applied to the confirmation flag.
     */
    private void toggleConfirm(CommandSender sender, String[] arguments) {
        if (arguments.length > 2) throw new IllegalArgumentException("payconfirmtoggle");
        var explicit = arguments.length == 0 ? null : arguments[0].equalsIgnoreCase("on") ? Boolean.TRUE
                : arguments[0].equalsIgnoreCase("off") ? Boolean.FALSE : null;
        var target = arguments.length == 2 ? arguments[1]
                : arguments.length == 1 && explicit == null ? arguments[0] : null;
        if (arguments.length == 2 && explicit == null)
            throw new IllegalArgumentException("on/off");
        Consumer<UUID> action = account -> {
            var preferences = preferences();
            if (preferences == null) { tell(sender, Messages.ECO_PREFS_UNAVAILABLE); return; }
            var effective = preferences.effective(account);
            if (explicit == null && effective.isEmpty()) {
                tell(sender, Messages.ECO_PREFS_UNAVAILABLE);
                return;
            }
            var value = explicit != null ? explicit : !effective.orElseThrow().payConfirm();
            // Turning confirmation off clears any pending confirmation at once, before the stored
            // change completes, so turning it back on inside the window cannot revive an old
            // request.
            if (!value) pendingPayments.remove(account);
            preferences.sessions().change(account, PreferenceChange.set(PreferenceKey.PAY_CONFIRM, value))
                    .whenComplete((ignored, exception) -> {
                        if (exception != null) tell(sender, Messages.ECO_PREFS_FAILED);
                        else tell(sender, value ? Messages.ECO_PAY_CONFIRM_ON : Messages.ECO_PAY_CONFIRM_OFF);
                    });
        };
        if (target != null) {
            if (!sender.hasPermission("allium.payconfirmtoggle.others")) {
                tell(sender, Messages.NO_PERMISSION);
                return;
            }
            resolve(sender, target, action);
        } else if (sender instanceof Player player) action.accept(player.getUniqueId());
        else throw new IllegalArgumentException("target required");
    }

    /**
     * open takes only a player and uses the starting balance; give, take and set take a player and
     * an amount. give and take go through positive, while set passes true to parseCommand. The
     * actor is the player's id, or CONSOLE for other senders.
     */
    private void admin(CommandSender sender, String[] arguments) {
        if (arguments.length > 0 && (arguments[0].equalsIgnoreCase("reservations")
                || arguments[0].equalsIgnoreCase("resolve"))) {
            reservationAdmin(sender, arguments);
            return;
        }
        if (arguments.length < 2 || arguments.length > 3) throw new IllegalArgumentException("/eco <open|give|take|set> <player> [amount]");
        var parsed = arguments[0].toLowerCase(Locale.ROOT);
        var kind = switch (parsed) {
            case "open" -> EconomyRequest.Kind.OPEN;
            case "give" -> EconomyRequest.Kind.DEPOSIT;
            case "take" -> EconomyRequest.Kind.WITHDRAW;
            case "set" -> EconomyRequest.Kind.ADMIN_SET;
            default -> throw new IllegalArgumentException("admin action");
        };
        if ((kind == EconomyRequest.Kind.OPEN && arguments.length != 2)
                || (kind != EconomyRequest.Kind.OPEN && arguments.length != 3))
            throw new IllegalArgumentException("amount");
        // Parse errors throw before any name lookup, so a malformed amount never starts one.
        var amount = kind == EconomyRequest.Kind.OPEN ? engine.settings().starting()
                : Money.parseCommand(arguments[2], kind == EconomyRequest.Kind.ADMIN_SET);
        if (kind != EconomyRequest.Kind.OPEN && kind != EconomyRequest.Kind.ADMIN_SET) amount.positive();
        var actor = sender instanceof Player player ? player.getUniqueId().toString() : "CONSOLE";
        var actorName = sender.getName();
        // Re-checked after resolution: a player sender who left, rejoined or lost both eco
        // permissions gets nothing. A console sender is not re-checked.
        resolve(sender, arguments[1], target -> {
            if (sender instanceof Player authority && (!authority.isOnline()
                    || plugin.getServer().getPlayer(authority.getUniqueId()) != authority
                    || !(authority.hasPermission("allium.eco") || authority.hasPermission("allium.eco.admin")))) return;
            var targetPlayer = plugin.getServer().getPlayer(target);
            var targetName = targetPlayer == null ? arguments[1] : targetPlayer.getName();
            var request = engine.request(UUID.randomUUID(), "ADMIN", UUID.randomUUID().toString(), kind,
                    actor, target, null, amount);
            submit(sender, () -> {
                var result = engine.execute(request);
                if (result instanceof EconomyResult.Committed)
                    log(request, (EconomyResult.Committed) result, actorName, targetName);
                if (result instanceof EconomyResult.Committed transaction) {
                    tell(sender, switch (kind) {
                        case DEPOSIT -> Messages.ECO_ADMIN_GIVE;
                        case WITHDRAW -> Messages.ECO_ADMIN_TAKE;
                        default -> Messages.ECO_ADMIN_SET;
                    }, "{player}", targetName, "{amount}", display.format(amount), "{balance}",
                            display.format(transaction.source().available()),
                            "{operation}", transaction.operationId().toString());
                    // The target is told only when online and not the sender, so an admin acting
                    // on their own account gets a single message.
                    if (targetPlayer != null && targetPlayer != sender) tell(targetPlayer, switch (kind) {
                        case DEPOSIT -> Messages.ECO_ADMIN_RECEIVED;
                        case WITHDRAW -> Messages.ECO_ADMIN_TAKEN;
                        default -> Messages.ECO_ADMIN_UPDATED;
                    }, "{amount}", display.format(amount), "{balance}",
                            display.format(transaction.source().available()));
                } else receipt(sender, result, false);
            });
        });
    }

    /**
     * Console senders pass, while players need allium.eco.admin. The reservations form lists
     * active reservations for one resolved player, or passes a null account when no player is
     * named; the listing runs on the worker.
     */
    private void reservationAdmin(CommandSender sender, String[] arguments) {
        if (sender instanceof Player && !sender.hasPermission("allium.eco.admin")) {
            tell(sender, Messages.NO_PERMISSION);
            return;
        }
        if (arguments[0].equalsIgnoreCase("reservations")) {
            if (arguments.length > 2) throw new IllegalArgumentException("reservations [player]");
            Consumer<UUID> lookup = payer -> submit(sender, () -> {
                try {
                    var active = reservations().list(payer);
                    if (active.isEmpty()) tell(sender, Messages.ECO_RES_NONE);
                    for (var reservation : active) tell(sender, Messages.ECO_RES_ROW,
                            "{kind}", reservation.kind().name().toLowerCase(Locale.ROOT),
                            "{id}", reservation.id().toString(),
                            "{payer}", reservation.account().toString(),
                            "{amount}", display.format(reservation.amount()),
                            "{state}", reservation.state().toLowerCase(Locale.ROOT).replace('_', ' '));
                } catch (SQLException exception) {
                    tell(sender, Messages.ECO_RES_STORAGE);
                }
            });
            if (arguments.length == 2) resolve(sender, arguments[1], lookup);
            else lookup.accept(null);
            return;
        }
        // Example: /eco resolve KIT <uuid> release lost item gives kind KIT, a release, and the
        // reason "lost item". An unknown kind or a malformed UUID throws IllegalArgumentException,
        // which dispatch reports as ECO_INVALID.
        if (arguments.length < 5) throw new IllegalArgumentException(
                "resolve <KIT|MAIL|REPAIR|CHEQUE|SIGN|RTP|ADDON> "
                        + "<workflow UUID> <capture|release> <reason>");
        var kind = EconomyReservations.Kind.valueOf(arguments[1].toUpperCase(Locale.ROOT));
        var workflow = UUID.fromString(arguments[2]);
        var capture = arguments[3].equalsIgnoreCase("capture");
        if (!capture && !arguments[3].equalsIgnoreCase("release"))
            throw new IllegalArgumentException("capture or release required");
        var reason = String.join(" ", Arrays.copyOfRange(arguments, 4, arguments.length));
        var actor = sender instanceof Player player ? player.getUniqueId().toString() : "CONSOLE";
        try {
            // This lookup runs on the calling thread. A reservation whose account holder is online
            // is left alone and reported with ECO_RES_DISCONNECT.
            var reservation = reservations().find(kind, workflow);
            if (reservation.isPresent() && plugin.getServer().getPlayer(
                    reservation.get().account()) != null) {
                tell(sender, Messages.ECO_RES_DISCONNECT);
                return;
            }
        } catch (SQLException exception) {
            tell(sender, Messages.ECO_RES_STORAGE);
            return;
        }
        // ECO_RES_RETAINED follows the receipt whatever the result was; a storage failure gives
        // ECO_RES_FAILED instead.
        submit(sender, () -> {
            try {
                receipt(sender, reservations().resolve(kind, workflow, capture, actor, reason), false);
                tell(sender, Messages.ECO_RES_RETAINED);
            } catch (SQLException exception) {
                tell(sender, Messages.ECO_RES_FAILED);
            }
        });
    }
    String resolveDisplayName(UUID account) { return resolveDisplayName(null, account); }
    /**
     * Sources are tried in order: the tax account (by its id, or by an Essentials NPC id for its
     * name), the name cache, the player names table, and the server's offline data, ending with
     * the id text. A connection passed in is reused and left open; without one, a connection is
     * opened and closed here. SQL errors fall through to the next source.
     */
    String resolveDisplayName(Connection connection, UUID account) {
        var tax = taxSettings();
        if (account.equals(tax.accountUuid()) || isEssentialsTaxAccount(account, tax.accountName()))
            return tax.accountName();
        if (plugin.getPlayerNames() != null) {
            var cached = plugin.getPlayerNames().cache().byUuid(account);
            if (cached.isPresent()) return cached.get().name();
        }
        if (connection != null) {
            try (var statement = connection.prepareStatement(
                    "SELECT name FROM allium_player_names WHERE uuid=?")) {
                statement.setString(1, account.toString());
                try (var result = statement.executeQuery()) {
                    if (result.next()) return result.getString(1);
                }
            } catch (SQLException exception) { /* fall back to the server's name */ }
            return serverKnownName(account);
        }
        try (var directConnection = plugin.getDatabaseManager().getConnection();
                var statement = directConnection.prepareStatement(
                        "SELECT name FROM allium_player_names WHERE uuid=?")) {
            statement.setString(1, account.toString());
            try (var result = statement.executeQuery()) {
                if (result.next()) return result.getString(1);
            }
        } catch (SQLException exception) { /* fall back to the server's name */ }
        return serverKnownName(account);
    }
    /** Whether the id is the name-based (version 3) Essentials NPC id for the tax account name. */
    private static boolean isEssentialsTaxAccount(UUID id, String name) {
        // Only version 3 ids can match. The name is tried as given and also lowercased with every
        // other character replaced by an underscore, so "Tax Office" also matches the id built
        // from "NPC:tax_office".
        if (id.version() != 3) return false;
        var lower = name.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "_");
        return id.equals(UUID.nameUUIDFromBytes(("NPC:" + name).getBytes(StandardCharsets.UTF_8)))
                || id.equals(UUID.nameUUIDFromBytes(("NPC:" + lower).getBytes(StandardCharsets.UTF_8)));
    }
    /**
     * Times of failed server-name lookups, keyed by id and read by serverKnownName to delay
     * retries.
     */
    private final Map<UUID, Long> unnamed = new ConcurrentHashMap<>();
    /**
     * Successful server-name lookups. Like unnamed, it is cleared whole once it passes 10,000
     * entries rather than trimmed.
     */
    private final Map<UUID, String> serverNames = new ConcurrentHashMap<>();
    private static final long UNNAMED_RETRY_MILLIS = 600_000L;
    /**
     * Number of rows the placeholder top list keeps.
     */
    public static final int PLACEHOLDER_TOP = 100;
    /** Name from the server's offline player data, cached; an id without a
     * name is not looked up again for ten minutes. */
    private String serverKnownName(UUID account) {
        // A cached name is returned without checking again, so a later rename on the server is not
        // seen until the map is cleared. Names that fail NameCache validation, and lookups that
        // throw, count as no name.
        var remembered = serverNames.get(account);
        if (remembered != null) return remembered;
        var failedAt = unnamed.get(account);
        if (failedAt != null
                && System.currentTimeMillis() - failedAt < UNNAMED_RETRY_MILLIS)
            return account.toString();
        String found = null;
        try {
            found = plugin.getServer().getOfflinePlayer(account).getName();
        } catch (RuntimeException | LinkageError exception) { /* uncached id */ }
        if (found != null && NameCache.isValidName(found)) {
            if (serverNames.size() > 10_000) serverNames.clear();
            serverNames.put(account, found);
            return found;
        }
        if (unnamed.size() > 10_000) unnamed.clear();
        unnamed.put(account, System.currentTimeMillis());
        return account.toString();
    }

    /** Immutable placeholder data: balances of watched players and the precomputed top list. */
    public record PlaceholderSnapshot(Map<UUID, BigDecimal> balances,
            List<TopEntry> top) {
        public static final PlaceholderSnapshot EMPTY = new PlaceholderSnapshot(
                Map.of(), List.of());
    }
    public record TopEntry(UUID id, String name, BigDecimal balance) {}
    /**
     * Published by one volatile write after each rebuild, so readers see either the old snapshot
     * or the new one, never a mix.
     */
    private volatile PlaceholderSnapshot placeholders = PlaceholderSnapshot.EMPTY;
    /** Rebuilds the placeholder snapshot on the economy worker; rendering only reads the snapshot. */
    public void refreshPlaceholders(Collection<UUID> watched) {
        // Copied before queueing, so later changes to the caller's collection do not affect this
        // rebuild.
        var ids = List.copyOf(watched);
        submit(null, () -> {
            var balances = new HashMap<UUID, BigDecimal>();
            // Accounts that are missing or cannot be read are simply absent from the balance map.
            for (var id : ids) if (engine.balance(id) instanceof EconomyResult.Found found)
                balances.put(id, found.available().decimal());
            List<TopEntry> top = new ArrayList<>();
            var tax = taxSettings();
            var excludeTax = !tax.accountInBaltop();
            // Excluding the tax account adds a parameter, which shifts the LIMIT index from 1 to
            // 2.
            var sql = excludeTax
                    ? "SELECT account_uuid,balance_minor FROM allium_economy_accounts "
                    + "WHERE account_uuid<>? ORDER BY balance_minor DESC,account_uuid LIMIT ?"
                    : "SELECT account_uuid,balance_minor FROM allium_economy_accounts "
                    + "ORDER BY balance_minor DESC,account_uuid LIMIT ?";
            try (var direct = plugin.getDatabaseManager().getConnection();
                    var statement = direct.prepareStatement(sql)) {
                if (excludeTax) {
                    statement.setString(1, tax.accountUuid().toString());
                    statement.setInt(2, PLACEHOLDER_TOP);
                } else statement.setInt(1, PLACEHOLDER_TOP);
                try (var result = statement.executeQuery()) {
                    while (result.next()) {
                        var account = UUID.fromString(result.getString(1));
                        top.add(new TopEntry(account, resolveDisplayName(direct, account),
                                new Money(result.getLong(2)).decimal()));
                    }
                }
            } catch (SQLException | RuntimeException exception) {
                // Only the top list falls back; balances read before the failure are still
                // published.
                top = placeholders.top(); // transient storage never blanks the board
            }
            placeholders = new PlaceholderSnapshot(Map.copyOf(balances), List.copyOf(top));
        });
    }

    public PlaceholderSnapshot placeholders() { return placeholders; }

    public String formatAmount(BigDecimal amount) { return display.format(amount); }

    /**
     * Rows per baltop page, used for the page count, the offset and the first rank.
     */
    private static final int BALTOP_PAGE_SIZE = 8;

    private record TopRow(int rank, String name, String balance) {}

    /**
     * The page argument must be a positive integer, and a page past the end is clamped to the last
     * page. The count and sum query and the page query share one connection on the worker, and the
     * rendered messages are sent through reply.
     */
    private void top(CommandSender sender, String[] arguments) {
        if (arguments.length > 1) throw new IllegalArgumentException("/baltop [page]");
        var requested = 1;
        if (arguments.length == 1) {
            try {
                requested = Integer.parseInt(arguments[0]);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("/baltop [page]");
            }
            if (requested < 1) throw new IllegalArgumentException("/baltop [page]");
        }
        var goal = requested;
        submit(sender, () -> {
            try (var direct = plugin.getDatabaseManager().getConnection()) {
                var tax = taxSettings();
                var excludeTax = !tax.accountInBaltop();
                var total = BigDecimal.ZERO;
                var names = 0;
                try (var statement = direct.prepareStatement(excludeTax
                        ? "SELECT COUNT(*),COALESCE(SUM(balance_minor),0) FROM "
                        + "allium_economy_accounts WHERE account_uuid<>?"
                        : "SELECT COUNT(*),COALESCE(SUM(balance_minor),0) FROM "
                        + "allium_economy_accounts")) {
                    if (excludeTax) statement.setString(1, tax.accountUuid().toString());
                    try (var result = statement.executeQuery()) {
                        if (result.next()) {
                            names = result.getInt(1);
                            var sum = result.getBigDecimal(2);
                            if (sum != null) total = sum;
                        }
                    }
                }
                // Ceiling division with at least one page: 17 accounts give (17 + 7) / 8 = 3
                // pages, and 0 accounts give 1. A request for page 5 then shows page 3, with
                // offset 16 and first rank 17.
                var pages = Math.max(1, (names + BALTOP_PAGE_SIZE - 1) / BALTOP_PAGE_SIZE);
                var page = Math.max(1, Math.min(goal, pages));
                var offset = (page - 1) * BALTOP_PAGE_SIZE;
                var rows = new ArrayList<TopRow>();
                try (var statement = direct.prepareStatement(excludeTax
                        ? "SELECT account_uuid,balance_minor FROM allium_economy_accounts "
                        + "WHERE account_uuid<>? ORDER BY balance_minor DESC,account_uuid "
                        + "LIMIT ? OFFSET ?"
                        : "SELECT account_uuid,balance_minor FROM allium_economy_accounts "
                        + "ORDER BY balance_minor DESC,account_uuid LIMIT ? OFFSET ?")) {
                    if (excludeTax) {
                        statement.setString(1, tax.accountUuid().toString());
                        statement.setInt(2, BALTOP_PAGE_SIZE);
                        statement.setInt(3, offset);
                    } else {
                        statement.setInt(1, BALTOP_PAGE_SIZE);
                        statement.setInt(2, offset);
                    }
                    try (var result = statement.executeQuery()) {
                        var rank = offset + 1;
                        while (result.next()) {
                            var account = UUID.fromString(result.getString(1));
                            rows.add(new TopRow(rank++, resolveDisplayName(direct, account),
                                    display.format(new Money(result.getLong(2)))));
                        }
                    }
                }
                // The sum is in minor units and is shifted two places, so 12345 becomes 123.45
                // before formatting.
                var totalText = display.format(total.movePointLeft(2));
                reply(sender, () -> {
                    var manager = plugin.getMessageManager();
                    manager.send(sender, Messages.ECO_TOP, "{page}",
                            Integer.toString(page), "{pages}", Integer.toString(pages));
                    manager.send(sender, Messages.ECO_TOP_TOTAL, "{total}", totalText);
                    sender.sendMessage("");
                    if (rows.isEmpty()) manager.send(sender, Messages.ECO_TOP_EMPTY);
                    else for (var row : rows) manager.send(sender, Messages.ECO_TOP_ENTRY,
                            "{rank}", Integer.toString(row.rank()), "{player}", row.name(),
                            "{balance}", row.balance());
                    // The navigation line is shown only when there is more than one page.
                    if (page > 1 || page < pages) {
                        sender.sendMessage("");
                        sendBaltopNav(sender, page, pages);
                    }
                });
            } catch (SQLException exception) {
                tell(sender, Messages.ECO_STORAGE);
            }
        });
    }

    /**
     * A label that resolves to null becomes empty and its side is left out. Players get clickable
     * pieces that run /baltop with the neighbouring page and show a hover hint, and every piece of
     * a label gets the same click and hover.
     */
    private void sendBaltopNav(CommandSender sender, int page, int pages) {
        var manager = plugin.getMessageManager();
        var previous = page > 1
                ? Objects.toString(manager.resolve(Messages.ECO_TOP_PREVIOUS), "") : "";
        var next = page < pages
                ? Objects.toString(manager.resolve(Messages.ECO_TOP_NEXT), "") : "";
        if (sender instanceof Player player) {
            var parts = new ArrayList<BaseComponent>();
            parts.add(new TextComponent(" "));
            if (!previous.isEmpty()) {
                var pieces = SpigotComponents.of(TextFormatter.parse(previous));
                var click = new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/baltop " + (page - 1));
                var hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        SpigotComponents.of(TextFormatter.parse("&7Go to page &e" + (page - 1))));
                for (var piece : pieces) { piece.setClickEvent(click); piece.setHoverEvent(hover); }
                parts.addAll(Arrays.asList(pieces));
            }
            if (!previous.isEmpty() && !next.isEmpty())
                parts.add(new TextComponent("  "));
            if (!next.isEmpty()) {
                var pieces = SpigotComponents.of(TextFormatter.parse(next));
                var click = new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/baltop " + (page + 1));
                var hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        SpigotComponents.of(TextFormatter.parse("&7Go to page &e" + (page + 1))));
                for (var piece : pieces) { piece.setClickEvent(click); piece.setHoverEvent(hover); }
                parts.addAll(Arrays.asList(pieces));
            }
            player.spigot().sendMessage(parts.toArray(BaseComponent[]::new));
        } else {
            // Console gets the navigation as plain text without click actions.
            var line = previous.isEmpty() ? next
                    : next.isEmpty() ? previous : previous + "  " + next;
            if (!line.isEmpty()) TextSender.send(sender, " " + line);
        }
    }

    /**
     * Parsing happens now, so invalid configuration throws before anything changes. The returned
     * step installs the settings and throws IllegalStateException if the install does not
     * complete.
     */
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration configuration) {
        // Settings are parsed now; applying them happens on the economy worker.
        var settings = readSettings(configuration, warning -> {
            if (plugin.logger() != null) plugin.logger().warning(warning);
        });
        return () -> {
            if (!installReloaded(settings))
                throw new IllegalStateException("economy worker busy or unavailable; previous settings retained");
            return List.of();
        };
    }

    /**
     * Invalid settings are logged and return false; otherwise it returns the result of installing
     * them.
     */
    public boolean reload() {
        final EconomySettings next;
        try {
            next = readSettings(plugin);
        } catch (RuntimeException exception) {
            plugin.logger().warning("Invalid economy settings: " + exception.getMessage());
            return false;
        }
        return installReloaded(next);
    }

    /**
     * Setting reloading first makes admit refuse new work while the install is pending. The
     * install and the system-account open run on the economy worker, and this thread waits up to
     * ten seconds; an install that has begun by then is waited for, and one that has not is
     * skipped. A rejection, a timeout or an install error returns false. Presentation is
     * re-read only after success, and reloading is cleared in every case.
     */
    private boolean installReloaded(EconomySettings next) {
        reloading = true;
        try {
            var completed = new CompletableFuture<Void>();
            var started = new AtomicBoolean();
            worker.execute(() -> {
                if (!started.compareAndSet(false, true)) return;
                try {
                    engine.installSettings(next);
                    openSystemAccount(next.tax().accountUuid());
                    completed.complete(null);
                } catch (Exception exception) {
                    completed.completeExceptionally(exception);
                }
            });
            try {
                completed.get(10, TimeUnit.SECONDS);
            } catch (TimeoutException exception) {
                if (started.compareAndSet(false, true)) throw exception;
                completed.get();
            }
            readPresentation();
            return true;
        } catch (Exception exception) {
            plugin.logger().warning("Economy reload refused; prior settings retained: " + exception.getMessage());
            return false;
        } finally {
            reloading = false;
        }
    }
    /**
     * Only the first call does anything. The runtime's own Phaser party is released under the
     * admission lock, after which admit refuses. Cheques then close, listeners are removed, and
     * this thread waits up to ten seconds for accepted work; with nothing in flight the wait
     * returns at once. An interrupt ends the wait early and is restored. The coordinators are
     * detached last.
     */
    @Override public void close() {
        int arrival;
        synchronized (admission) {
            if (closed) return;
            closed = true;
            arrival = accepted.arriveAndDeregister();
        }
        if (cheques != null) cheques.close();
        HandlerList.unregisterAll(this);
        try {
            accepted.awaitAdvanceInterruptibly(arrival, 10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (TimeoutException exception) {
            plugin.logger().warning("Economy shutdown has unresolved accepted work; journal recovery remains authoritative.");
        }
        var ignoreModule = preferences();
        if (ignoreModule != null && ignoreModule.repository() != null)
            ignoreModule.repository().coordinateWritesWith(null);
        var messaging = messaging();
        if (messaging != null && messaging.ignores() != null
                && messaging.ignores().repository() != null)
            messaging.ignores().repository().coordinateWritesWith(null);
    }

    /**
     * vault holds the economy-log-update-enabled switch and governs only VAULT-origin entries.
     */
    private record LogSettings(boolean enabled, boolean uuids, boolean vault) {}
    private volatile LogSettings logging;
}
