/*
 * Gates policy-governed commands by a per-player cooldown and a per-action price, then runs the
 * caller's delivery either directly or through PaidActionService under a reservation. Cooldown
 * expiries live in memory, keyed by player and then by normalized action. When both a repository
 * and an executor exist, expiries are saved asynchronously when recorded and loaded on enable and
 * on join. Until a player's load finishes, the loaded set blocks their cooldown-governed commands.
 * The policy comes from the "command-policy.actions" config section and is replaced by setPolicy
 * or by the reload callback. close stops queued persistence, closes the action service,
 * unregisters the listener and clears all state.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.EconomyModule;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Paid command policy built atop {@link PaidActionService}. Commands governed by the policy first check their cooldown, then
 * their local precondition, and when chargeable deliver through the action service under a reservation.
 */
public final class PaidCommandService implements Listener {
    private final PluginStart plugin;
    private final PaidActionService actions;
    @Nullable private final CommandCooldownRepository repository;
    @Nullable private final Executor io;
    private final LongSupplier clock;
    /**
     * Expiry times on the injected clock's scale, in milliseconds, per player and then per
     * normalized action. An expired entry is dropped lazily when read, and a player's whole map is
     * dropped on quit when a repository exists.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();
    /**
     * Players whose stored cooldowns have been merged into cooldowns. Without a repository or
     * executor, players are added at once.
     */
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so a policy swapped by a reload or by setPolicy is seen by later execute calls on
     * any thread. Each execute reads it only once.
     */
    private volatile CommandActionPolicy policy;
    /**
     * Read inside queued io tasks, so saves and loads still waiting when close runs do nothing.
     */
    private volatile boolean closed;

    public PaidCommandService(PluginStart plugin,
                              @Nullable CommandCooldownRepository repository,
                              @Nullable Executor io,
                              LongSupplier clock) {
        // readPolicySafe turns invalid configuration into an empty policy, so this constructor
        // does not fail on bad config.
        this(plugin, new PaidActionService(plugin, io), repository, io, clock, readPolicySafe(plugin));
    }

    public PaidCommandService(PluginStart plugin,
                              PaidActionService actions,
                              @Nullable CommandCooldownRepository repository,
                              @Nullable Executor io,
                              LongSupplier clock,
                              CommandActionPolicy initialPolicy) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.actions = Objects.requireNonNull(actions, "actions");
        this.repository = repository;
        this.io = io;
        this.clock = Objects.requireNonNull(clock, "clock");
        this.policy = Objects.requireNonNull(initialPolicy, "initialPolicy");
    }

    public void enable() {
        // Without a server or plugin manager, nothing is registered or loaded.
        if (plugin.getServer() == null || plugin.getServer().getPluginManager() == null) return;
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        // Players already online receive no join event, so their cooldowns are loaded here.
        for (org.bukkit.entity.Player online : plugin.getServer().getOnlinePlayers()) loadPlayer(online.getUniqueId());
    }

    public void close() {
        // Set before anything else, so io tasks that are already queued see it and skip their
        // work.
        closed = true;
        actions.close();
        HandlerList.unregisterAll(this);
        cooldowns.clear();
        loaded.clear();
    }

    /** True while this player cannot begin another reservation-backed command. */
    public boolean busy(@Nullable Player player) { return actions.busy(player); }

    public CommandActionPolicy policy() { return policy; }

    public ReloadCoordinator.Prepared prepareReload(ConfigurationSection configuration) {
        CommandActionPolicy next = readPolicy(configuration);
        // The configuration is parsed now, so invalid config throws while preparing the reload.
        // The commit step only assigns the already-parsed policy.
        return ReloadCoordinator.Prepared.of(() -> policy = next);
    }

    public void setPolicy(CommandActionPolicy next) { this.policy = Objects.requireNonNull(next, "next"); }

    /**
     * Attempt a policy-governed command. The precondition is checked before any charge; the delivery performs the
     * command-specific local effect and must return true only after the full unit is complete. Free uncooldowned actions bypass
     * the reservation runtime and do not create a generic action-service outcome.
     */
    public void execute(Player player, String actionName, BooleanSupplier precondition, BooleanSupplier delivery) {
        Objects.requireNonNull(player, "player");
        // Normalized once, so the rule lookup, cooldown keys, bypass permissions and messages all
        // use the same key.
        String action = CommandActionPolicy.normalizeKey(actionName);
        CommandActionPolicy.Rule rule = policy.ruleFor(action);
        boolean charge = rule.cost().minor() > 0L
                && !bypassesCost(player, action);
        boolean applyCooldown = rule.cooldownMillis() > 0L
                && !bypassesCooldown(player, action);
        // With no price and no cooldown, delivery runs directly, its result is ignored, and no
        // reservation or cooldown is involved.
        if (!charge && !applyCooldown) { delivery.getAsBoolean(); return; }
        if (applyCooldown) {
            // With storage configured, a player whose persisted cooldowns are not yet merged gets
            // a loading message instead of a command that could skip a stored cooldown.
            if (repository != null && !loaded.contains(player.getUniqueId())) {
                UtilitySupport.send(plugin, player, Messages.COMMAND_POLICY_LOADING);
                return;
            }
            long remaining = remainingCooldownMillis(player.getUniqueId(), action);
            if (remaining > 0L) {
                UtilitySupport.send(plugin, player, Messages.COMMAND_POLICY_COOLDOWN,
                        "{command}", "/" + action, "{time}", formatDuration(remaining));
                return;
            }
        }
        // The precondition runs after the cooldown check and before any charge. When it returns
        // false, this method returns without sending a message.
        if (!precondition.getAsBoolean()) return;
        if (!charge) {
            // Cooldown-only path: the cooldown is recorded only when delivery reports success.
            if (delivery.getAsBoolean()) recordCooldown(player.getUniqueId(), action, rule.cooldownMillis());
            return;
        }
        // Each attempt gets a fresh operation id. The fingerprint binds the command, action,
        // player, minor cost and operation together into the reservation payload.
        UUID operation = UUID.randomUUID();
        String payload = EconomyReservations.fingerprint("command", action, player.getUniqueId().toString(),
                Long.toString(rule.cost().minor()), operation.toString());
        actions.execute(new PaidActionService.LiveRequest(
                EconomyReservations.Kind.COMMAND, operation, player, rule.cost(), payload,
                "Paid command /" + action, () -> player.isOnline()
                        && (!applyCooldown || remainingCooldownMillis(player.getUniqueId(), action) == 0L),
                (gate, completion) -> {
                    // When the gate fails or delivery returns false, a refused outcome is
                    // completed. The cooldown is recorded only after a successful delivery, before
                    // delivered is reported.
                    if (!gate.getAsBoolean()) { completion.accept(PaidActionOutcome.refused("precondition changed")); return; }
                    if (delivery.getAsBoolean()) {
                        if (applyCooldown) recordCooldown(player.getUniqueId(), action, rule.cooldownMillis());
                        completion.accept(PaidActionOutcome.delivered());
                    } else completion.accept(PaidActionOutcome.refused("command did not deliver"));
                },
                result -> reportResult(player, action, rule.cost(), result),
                true));
    }

    private void reportResult(Player player, String action, Money cost, PaidActionResult result) {
        // Offline players get no message. Statuses not listed below also produce no message.
        if (!player.isOnline()) return;
        switch (result.status()) {
            // Both a completed capture and a deferred capture are reported to the player as
            // charged.
            case CAPTURED, CAPTURE_DEFERRED -> UtilitySupport.send(plugin, player, Messages.COMMAND_POLICY_CHARGED,
                    "{command}", "/" + action, "{price}", formatMoney(cost));
            case INSUFFICIENT_FUNDS -> UtilitySupport.send(plugin, player, Messages.COMMAND_POLICY_INSUFFICIENT_FUNDS,
                    "{command}", "/" + action, "{price}", formatMoney(cost));
            case BUSY -> UtilitySupport.send(plugin, player, Messages.COMMAND_POLICY_BUSY);
            case UNAVAILABLE, STORAGE_ERROR, UNKNOWN_RESERVE, RESERVATION_REFUSED ->
                    UtilitySupport.send(plugin, player, Messages.ECO_UNAVAILABLE);
            default -> {}
        }
    }

    /** Remaining cooldown in milliseconds for the player and action; expired entries are dropped. */
    public long remainingCooldownMillis(UUID player, String action) {
        Map<String, Long> playerCooldowns = cooldowns.get(player);
        if (playerCooldowns == null) return 0L;
        // Normalized here as well, because this method is public and may receive raw action names.
        action = CommandActionPolicy.normalizeKey(action);
        Long expiresAt = playerCooldowns.get(action);
        if (expiresAt == null) return 0L;
        long remaining = expiresAt - clock.getAsLong();
        // remove(key, value) drops the entry only if it still holds the expiry just read, so a
        // newer expiry written concurrently survives. For example, an expiry of 10,000 at clock
        // 10,500 gives -500, so the entry is removed and 0 is returned.
        if (remaining <= 0L) { playerCooldowns.remove(action, expiresAt); return 0L; }
        return remaining;
    }

    private void recordCooldown(UUID player, String action, long cooldownMillis) {
        if (cooldownMillis <= 0L) return;
        long expiresAt = clock.getAsLong() + cooldownMillis;
        // The entry is stored in memory first, so the cooldown applies at once even if persistence
        // is skipped or fails.
        cooldowns.computeIfAbsent(player, ignored -> new ConcurrentHashMap<>()).put(action, expiresAt);
        if (repository == null || io == null || closed) return;
        try {
            // closed is rechecked inside the task because it may run after close. A failed save is
            // only logged, and the in-memory entry stays.
            io.execute(() -> { if (closed) return; try { repository.save(player, action, expiresAt); }
                catch (SQLException | RuntimeException exception) {
                    if (plugin.logger() != null) plugin.logger().warning("Could not persist command cooldown for " + player
                            + " (" + action + "): " + exception.getMessage()); } });
        } catch (RejectedExecutionException ignored) {}
    }

    private void loadPlayer(UUID player) {
        if (repository == null || io == null) { loaded.add(player); return; }
        try {
            io.execute(() -> { if (closed) return; try {
                Map<String, Long> stored = repository.loadActive(player, clock.getAsLong());
                Map<String, Long> current = cooldowns.computeIfAbsent(player, ignored -> new ConcurrentHashMap<>());
                // Merging with max keeps the later expiry, so an entry already in memory is never
                // shortened by the stored one.
                for (Map.Entry<String, Long> entry : stored.entrySet()) current.merge(entry.getKey(), entry.getValue(), Math::max);
                // The player is marked loaded only after a successful merge. After a failed or
                // rejected load, cooldown-governed commands keep showing the loading message until
                // a later load succeeds.
                loaded.add(player);
            } catch (SQLException | RuntimeException exception) {
                if (plugin.logger() != null) plugin.logger().warning("Could not load command cooldowns for " + player + ": "
                        + exception.getMessage()); } });
        } catch (RejectedExecutionException ignored) {}
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) { loadPlayer(event.getPlayer().getUniqueId()); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID player = event.getPlayer().getUniqueId();
        // With no repository, nothing could reload the entries, so memory is kept across quits.
        // With a repository, memory is dropped and refilled on the next join.
        if (repository != null) { loaded.remove(player); cooldowns.remove(player); }
    }

    private static boolean bypassesCost(Player player, String action) {
        // Either the global permission or the action-specific permission waives the price.
        return player.hasPermission("allium.command.bypass.cost")
                || player.hasPermission(CommandActionPolicy.bypassCostPermission(action));
    }

    private static boolean bypassesCooldown(Player player, String action) {
        // Either the global permission or the action-specific permission waives the cooldown.
        return player.hasPermission("allium.command.bypass.cooldown")
                || player.hasPermission(CommandActionPolicy.bypassCooldownPermission(action));
    }

    private String formatMoney(Money amount) {
        // The live economy display is used when the economy module is enabled and has a runtime;
        // otherwise the default display is used.
        if (plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("economy") instanceof EconomyModule economy
                && economy.isEnabled() && economy.runtime() != null)
            return economy.runtime().display().format(amount);
        return EconomyDisplay.DEFAULT.format(amount);
    }

    private static String formatDuration(long millis) {
        // Rounds up to whole seconds, with a minimum of 1. For example, 3,600,000 ms becomes 3,600
        // s, then 60 min, shown as "1h". Above an hour, seconds are dropped: 3,661,000 ms is shown
        // as "1h 1m".
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        if (seconds < 60L) return seconds + "s";
        long minutes = seconds / 60L, restSeconds = seconds % 60L;
        if (minutes < 60L) return restSeconds == 0L ? minutes + "m" : minutes + "m " + restSeconds + "s";
        long hours = minutes / 60L, restMinutes = minutes % 60L;
        return restMinutes == 0L ? hours + "h" : hours + "h " + restMinutes + "m";
    }

    private static CommandActionPolicy readPolicySafe(PluginStart plugin) {
        try { return readPolicy(plugin.getConfig()); }
        catch (IllegalArgumentException exception) {
            if (plugin.logger() != null) plugin.logger().warning("Invalid command-policy configuration ("
                    + exception.getMessage() + "); using free defaults.");
            return CommandActionPolicy.empty();
        }
    }

    public static CommandActionPolicy readPolicy(@Nullable ConfigurationSection root) {
        // A missing root, "command-policy" or "actions" section yields the empty, free policy. A
        // value of the wrong type throws IllegalArgumentException instead.
        if (root == null) return CommandActionPolicy.empty();
        Object rawPolicy = root.get("command-policy");
        if (rawPolicy == null) return CommandActionPolicy.empty();
        if (!(rawPolicy instanceof ConfigurationSection policy))
            throw new IllegalArgumentException("command-policy must be a configuration section");
        Object rawActions = policy.get("actions");
        if (rawActions == null) return CommandActionPolicy.empty();
        if (!(rawActions instanceof ConfigurationSection actions))
            throw new IllegalArgumentException("command-policy.actions must be a configuration section");
        Map<String, CommandActionPolicy.Rule> rules = new LinkedHashMap<>();
        // Only top-level keys are read, and each normalized key must be a supported action. If two
        // keys normalize to the same action, the later key's rule replaces the earlier one.
        for (String key : actions.getKeys(false)) {
            String action = CommandActionPolicy.normalizeKey(key);
            if (!CommandActionPolicy.SUPPORTED_ACTIONS.contains(action))
                throw new IllegalArgumentException("unsupported command-policy action '" + key + "'");
            Object rawRule = actions.get(key);
            if (!(rawRule instanceof ConfigurationSection rule))
                throw new IllegalArgumentException("command-policy.actions." + key + " must be a configuration section");
            Money price = parseCost(rule.get("cost"), "command-policy.actions." + key + ".cost");
            long cooldown = parseCooldownMillis(rule.get("cooldown-seconds"),
                    "command-policy.actions." + key + ".cooldown-seconds");
            rules.put(action, new CommandActionPolicy.Rule(price, cooldown));
        }
        return new CommandActionPolicy(rules);
    }

    private static Money parseCost(@Nullable Object raw, String path) {
        // A missing or blank cost means the action is free.
        if (raw == null) return new Money(0L);
        String text = String.valueOf(raw).trim();
        if (text.isEmpty()) return new Money(0L);
        try { return Money.parse(text, false); }
        catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(path + " must be a non-negative money amount, got '" + text + "'");
        }
    }

    private static long parseCooldownMillis(@Nullable Object raw, String path) {
        if (raw == null) return 0L;
        // Only numeric values are accepted; a quoted string such as "5" is rejected.
        if (!(raw instanceof Number number))
            throw new IllegalArgumentException(path + " must be a finite number from 0 to 2592000");
        double seconds = number.doubleValue();
        // The upper limit is 30 days in seconds (2,592,000). For example, 1.5 gives 1,500 ms,
        // while 0.0004 rounds to 0, which means no cooldown.
        if (!Double.isFinite(seconds) || seconds < 0D || seconds > 30D * 24D * 60D * 60D)
            throw new IllegalArgumentException(path + " must be a finite number from 0 to 2592000");
        return Math.round(seconds * 1000D);
    }
}
