/*
 * Keeps staff vanish and player mutes in memory, backs both with a repository written on a
 * separate storage executor, and enforces them through Bukkit event handlers. Vanish state is a
 * UUID roster mirrored into lower-case names so completion filtering can run off-thread; every
 * roster change is followed by reapplying per-player metadata and the viewer/target hide-show
 * matrix, queued to each player's owning thread on Folia. Mutes are read with lazy expiry, and
 * every mutation updates memory first, informs staff, then persists off-thread with rollback on
 * SQL failure. Each accepted pre-login opens a connection generation so only the newest load
 * publishes. enable() must run before the handlers fire; disable() stops the sweeps and unhides
 * players.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.CommandMapBridge;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.discord.StaffPosts;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.messaging.MuteSource;
import codes.castled.allium.messaging.VanishSource;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Lidded;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockReceiveGameEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns staff vanish visibility, Paper leak suppression, and durable muting.
 */
public final class ModerationService implements Listener, VanishSource, MuteSource {
    /**
     * Permission nodes checked in this class. The vanish-see node both keeps vanished players
     * shown to its holder and exempts the holder from completion, /list and command filtering; the
     * container-live node lets vanished holders open lidded containers normally.
     */
    public static final String PERMISSION_VANISH = "allium.vanish";
    public static final String PERMISSION_VANISH_OTHERS = "allium.vanish.others";
    public static final String PERMISSION_VANISH_SEE = "allium.vanish.see";
    public static final String PERMISSION_VANISH_CONTAINER_LIVE = "allium.vanish.container.live";
    public static final String PERMISSION_MUTE = "allium.mute";
    public static final String PERMISSION_UNMUTE = "allium.unmute";

    /**
     * Metadata key set to true through FixedMetadataValue on roster members and removed on
     * unvanish and in disable().
     */
    public static final String METADATA_VANISHED = "vanished";
    /**
     * Sleep used by the moderation.load-slow fault trip; it exceeds the 2 000 ms default preload
     * wait, so with default settings the pre-login wait times out and the player stays LOADING
     * until the slow load finishes.
     */
    public static final long SLOW_LOAD_FAULT_MILLIS = 6_000L;

    /**
     * Commands denied by default while muted. Each entry is parsed into a
     * {@link MutedCommandRule} on config load.
     */
    static final List<String> DEFAULT_MUTED_COMMANDS = List.of(
            "/me",
            "/say",
            "/tell",
            "/minecraft:msg",
            "/teammsg",
            "/msg",
            "/allium:msg",
            "/reply",
            "/allium:reply",
            "/mail send",
            "/allium:mail send",
            "/mail gift",
            "/allium:mail gift"
    );

    /**
     * LOADING is set at each accepted pre-login. READY is set when the current generation's load
     * publishes, or at enable for players already online. isMuteStateReady treats only READY as
     * ready, and only while fail-closed is on.
     */
    public enum MuteLoadState {
        LOADING,
        READY,
        /**
         * Last mute load for the current generation failed. Speech is only
         * suppressed while {@code moderation.mute.fail-closed} is {@code true};
         * otherwise speech stays open until a retry succeeds.
         */
        FAILED
    }

    /**
     * Snapshot of all {@code moderation.*} config tunables. Immutable after
     * construction and replaced as a whole on reload so handler threads read a
     * consistent set without synchronization.
     */
    private record ModerationSettings(
            long preloadWaitMillis, int loadRetries, long retryFirstDelayMillis,
            long retryMaxDelayMillis, boolean allowVanishPublicChat,
            boolean muteFailClosed, List<MutedCommandRule> mutedCommands
    ) {
        /**
         * Every tunable is clamped: preload wait to 0–10 000 ms, retries to 0–10, first delay to
         * 50–60 000 ms, and max delay to between the first delay and 300 000 ms. For example,
         * first-delay 5 000 with max-delay 1 000 yields a max of 5 000. A null config or a missing
         * subsection falls back to the defaults of 2 000 ms, 4 retries, 1 000 ms and 15 000 ms.
         */
        static ModerationSettings fromConfig(@Nullable ConfigurationSection config) {
            long preloadWait = config == null ? 2_000L
                    : Math.max(0L, Math.min(10_000L, config.getLong("preload-wait-millis", 2_000L)));
            ConfigurationSection loadRetry = config == null ? null
                    : config.getConfigurationSection("load-retry");
            int retries = loadRetry == null ? 4
                    : Math.max(0, Math.min(10, loadRetry.getInt("retries", 4)));
            long firstDelay = loadRetry == null ? 1_000L
                    : Math.max(50L, Math.min(60_000L, loadRetry.getLong("first-delay-millis", 1_000L)));
            long maxDelay = loadRetry == null ? 15_000L
                    : Math.max(firstDelay, Math.min(300_000L,
                    loadRetry.getLong("max-delay-millis", 15_000L)));
            ConfigurationSection vanish = config == null ? null
                    : config.getConfigurationSection("vanish");
            // Vanished public chat needs an explicit true; a missing vanish section keeps it
            // blocked.
            boolean allowVanishChat = vanish != null
                    && vanish.getBoolean("allow-public-chat", false);
            ConfigurationSection mute = config == null ? null
                    : config.getConfigurationSection("mute");
            // Fail-closed unless a mute section exists and sets fail-closed to false.
            boolean failClosed = mute == null || mute.getBoolean("fail-closed", true);
            // The defaults apply only when the key is absent or is not a list. An explicit empty
            // list leaves no muted commands, and entries that parse to null (blank or a bare
            // slash) are dropped without a warning.
            List<String> configured = mute == null || !mute.isList("muted-commands")
                    ? DEFAULT_MUTED_COMMANDS : mute.getStringList("muted-commands");
            List<MutedCommandRule> rules = new ArrayList<>();
            for (String entry : configured) {
                MutedCommandRule rule = MutedCommandRule.parse(entry);
                if (rule != null) rules.add(rule);
            }
            // The rule list is copied into an immutable list so the shared snapshot cannot change
            // under concurrent readers.
            return new ModerationSettings(preloadWait, retries, firstDelay, maxDelay,
                    allowVanishChat, failClosed, List.copyOf(rules));
        }
    }

    /**
     * One parsed muted-command entry: the root label plus the remaining
     * whitespace-separated literal sub-command tokens.
     */
    private record MutedCommandRule(boolean namespaced, List<String> tokens) {
        @Nullable
        static MutedCommandRule parse(String entry) {
            // Returns null for null, blank or bare-slash entries. Otherwise the entry is
            // lower-cased and split on whitespace: " /Mail  Send " becomes tokens [mail, send]
            // with namespaced false, while "/allium:msg" becomes [allium:msg] with namespaced
            // true.
            if (entry == null) return null;
            String normalized = entry.trim().toLowerCase(java.util.Locale.ROOT);
            if (normalized.startsWith("/")) normalized = normalized.substring(1).trim();
            if (normalized.isEmpty()) return null;
            String[] split = normalized.split("\\s+");
            if (split.length == 0 || split[0].isEmpty()) return null;
            return new MutedCommandRule(split[0].indexOf(':') >= 0, List.of(split));
        }

        String rootLabel() {
            return tokens.get(0);
        }

        /**
         * Compares the tokens after the root by position and ignores the root itself, which
         * callers check separately. The typed command may carry extra trailing arguments, so rule
         * [mail, send] matches typed [mail, send, Bob, hi] but not [mail, read] or just [mail].
         */
        boolean matchesSubTokens(List<String> labelTokens) {
            if (labelTokens.size() < tokens.size()) return false;
            for (int i = 1; i < tokens.size(); i++) {
                if (!labelTokens.get(i).equals(tokens.get(i))) return false;
            }
            return true;
        }

        /**
         * Used only without a CommandMap. A namespaced rule is compared with the full typed root,
         * a bare rule with the root stripped of its namespace. Rule "msg" therefore matches typed
         * "msg", "allium:msg" and "minecraft:msg", while rule "allium:msg" matches only
         * "allium:msg".
         */
        boolean matchesTokensFallback(List<String> labelTokens, String bareRoot) {
            if (!matchesSubTokens(labelTokens)) return false;
            String typedRoot = namespaced ? labelTokens.get(0) : bareRoot;
            return typedRoot.equals(tokens.get(0));
        }
    }

    /** Cached Component-overload lookup; null when Adventure is absent. */
    @Nullable
    private static final Method ADVANCEMENT_MESSAGE_METHOD = resolveAdvancementMessageMethod();

    /**
     * The message(Component) overload is looked up reflectively, so the class still loads where
     * Adventure or that overload is absent. onPlayerAdvancementDone invokes the overload with null
     * for vanished players, and a null method disables that suppression.
     */
    @Nullable
    private static Method resolveAdvancementMessageMethod() {
        try {
            Class<?> component = Class.forName("net.kyori.adventure.text.Component");
            return PlayerAdvancementDoneEvent.class.getMethod("message", component);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return null;
        }
    }

    private final PluginStart plugin;
    private final ModerationRepository repository;
    /**
     * Runs every repository call made after enable: connection loads, saves, audit rows and expiry
     * purges. Only the bulk loads in enable() run on the calling thread.
     */
    private final Executor storageExecutor;
    /**
     * Millisecond time source for mute creation, expiry checks and remaining-time text; durations
     * are added to it directly. It is separate from System.nanoTime, which only times abandoned
     * logins.
     */
    private final LongSupplier clock;
    /**
     * When non-null, this scheduler receives every delayed load retry together with its delay in
     * milliseconds, in place of the plugin scheduler.
     */
    private final BiConsumer<Runnable, Long> asyncRetryScheduler;
    /** Integration hook — see {@link #setActionPolicy}; defaults to allow-all. */
    private BiPredicate<CommandSender, UUID> actionPolicy = (actor, target) -> true;
    /** Optional delivery of committed command outcomes for external fan-out. */
    private volatile Consumer<StaffPosts.Notice> notices = n -> {};

    /**
     * A null sink restores the no-op consumer, so mute and unmute can always call notices. The
     * sink is invoked on the storage executor, and only after both the save and the audit row
     * succeed.
     */
    public void setNotices(Consumer<StaffPosts.Notice> sink) {
        this.notices = sink == null ? n -> {} : sink;
    }

    /**
     * Installs the per-(actor, target) allow/deny policy consulted for every
     * mute and unmute action; a denied action is silently ignored.
     */
    public void setActionPolicy(BiPredicate<CommandSender, UUID> policy) {
        // Unlike setNotices, a null policy is rejected rather than replaced by the allow-all
        // default.
        this.actionPolicy = Objects.requireNonNull(policy, "policy");
    }

    /** Vanished player roster. */
    private final Set<UUID> vanishedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Lower-cased names mirrored from {@link #vanishedPlayers} so off-thread
     * consumers such as tab completion can filter names without touching
     * player objects.
     */
    private final Map<UUID, String> vanishedLowerNames = new ConcurrentHashMap<>();
    /** In-memory mute overlay (loaded/mutated off-thread, read anywhere). */
    private final Map<UUID, MuteRecord> activeMutes = new ConcurrentHashMap<>();
    /**
     * Per-player mute load state. Every accepted pre-login starts in LOADING;
     * with {@code moderation.mute.fail-closed=true} speech is suppressed until
     * the state is READY.
     */
    private final Map<UUID, MuteLoadState> muteLoadStates = new ConcurrentHashMap<>();
    /**
     * Latest connection generation per UUID. Each login increments it so an
     * older slow load cannot overwrite the state of a newer connection.
     */
    private final Map<UUID, Long> connectionGenerations = new ConcurrentHashMap<>();
    /**
     * {@link System#nanoTime()} of pre-login admissions that have not reached
     * {@link PlayerJoinEvent}; the periodic sweep purges stale entries.
     */
    private final Map<UUID, Long> abandonedLoginTimes = new ConcurrentHashMap<>();
    /**
     * UUIDs whose mute was changed locally since login; a later load result
     * must not overwrite that mute state.
     */
    private final Set<UUID> localMuteMutations = ConcurrentHashMap.newKeySet();
    /** Source of connection generations for first/retry loads. */
    private final AtomicLong generationCounter = new AtomicLong();
    /** Async-side guard so at most one stale-expiry delete is queued per UUID. */
    private final Set<UUID> expiryQueued = ConcurrentHashMap.newKeySet();
    /** Mutable tunables — replaced (never mutated) on reload. */
    private volatile ModerationSettings settings;
    /**
     * True when Paper's async tab-complete event could be registered so vanilla
     * Brigadier suggestions can be filtered.
     */
    private volatile boolean asyncTabListenerRegistered;
    /**
     * True when Paper's experience-pickup event could be registered so
     * vanished players do not collect XP orbs.
     */
    private volatile boolean xpPickupListenerRegistered;

    /** Extra check deciding whether a player's sleep should be ignored. */
    @Nullable private volatile Predicate<Player> additionalSleepIgnoreCheck;
    /** Notified when a player's vanish state actually changes. */
    @Nullable private volatile BiConsumer<Player, Boolean> vanishTransitionListener;

    /**
     * Handle of the periodic expiry and sweep task, cancelled and cleared by disable(); the
     * one-shot self-test task is not kept.
     */
    private TaskHandle tickHandle;
    /**
     * Set by {@link #disable()} so periodic sweeps, queued server tasks and
     * outstanding retry callbacks become no-ops after shutdown.
     */
    private volatile boolean closed;

    /**
     * Passes a null retry scheduler, so delayed retries go through the plugin scheduler.
     */
    public ModerationService(PluginStart plugin, ModerationRepository repository,
                             Executor storageExecutor, LongSupplier clock) {
        this(plugin, repository, storageExecutor, clock, null);
    }

    /**
     * Allows injecting the scheduler used for delayed load retries; without it
     * the plugin scheduler is used.
     */
    ModerationService(PluginStart plugin, ModerationRepository repository,
                      Executor storageExecutor, LongSupplier clock,
                      @Nullable BiConsumer<Runnable, Long> asyncRetryScheduler) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.repository = Objects.requireNonNull(repository, "repository");
        this.storageExecutor = Objects.requireNonNull(storageExecutor, "storageExecutor");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.asyncRetryScheduler = asyncRetryScheduler;
        // Settings are read at construction so handlers see a valid snapshot even before enable(),
        // which reads them again.
        this.settings = ModerationSettings.fromConfig(plugin.getConfig() == null
                ? null : plugin.getConfig().getConfigurationSection("moderation"));
    }

    /**
     * Throws if either bulk repository load fails; that happens before any listener is registered,
     * though the vanish roster has already been cleared.
     */
    public void enable() throws SQLException {
        // Reset so that a re-enable after disable() lets sweeps, retries and queued server tasks
        // run again.
        closed = false;
        reloadConfigSnapshot();
        // All in-memory state is rebuilt from storage. Load states, generations and local-mutation
        // marks from an earlier run are discarded.
        vanishedPlayers.clear();
        vanishedLowerNames.clear();
        vanishedPlayers.addAll(repository.loadVanishedPlayers());
        activeMutes.clear();
        muteLoadStates.clear();
        connectionGenerations.clear();
        abandonedLoginTimes.clear();
        localMuteMutations.clear();
        for (MuteRecord record : repository.loadActiveMutes()) {
            activeMutes.put(record.playerUuid(), record);
        }

        // Register the visibility hooks before the listeners.
        PlayerNameVisibility.setVanishHooks(this::isVanished, this::syncPairVisibility);
        PluginManager pm = plugin.getServer().getPluginManager();
        pm.registerEvents(this, PluginStart.bukkitPlugin(plugin));
        // Optional Paper hooks are registered before the platform warning, because the warning
        // reads the flags they set.
        registerOptionalPaperListeners(pm);
        logSpigotVanishPlatformWarningIfApplicable();
        // Players already online had no pre-login event, so each gets a fresh generation and READY
        // here. Without this, fail-closed would block their speech for the whole session.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player == null) continue;
            // Players already online count as loaded from the bulk preload above.
            connectionGenerations.put(player.getUniqueId(), generationCounter.incrementAndGet());
            muteLoadStates.put(player.getUniqueId(), MuteLoadState.READY);
            if (vanishedPlayers.contains(player.getUniqueId()) && player.getName() != null) {
                vanishedLowerNames.put(player.getUniqueId(), player.getName().toLowerCase(java.util.Locale.ROOT));
            }
            applyPlayerVanishState(player);
        }
        // Full visibility matrix, built after every online player's own vanish state has been
        // queued.
        syncAllOnlineVisibility();

        // Without a scheduler neither the self-test nor the periodic purge runs. Expired mutes are
        // then dropped only when read through activeMute or activeMutes(viewer), and abandoned
        // logins are never swept.
        if (plugin.getScheduler() != null) {
            // One-shot self-test of the muted-command registrars, run on the
            // server thread after a delay so startup registration has finished.
            plugin.getScheduler().repeatOnServer(() -> {
                CommandMap commandMap = CommandMapBridge
                        .resolveCommandMapDirect(plugin.getServer());
                if (commandMap == null) {
                    plugin.logger().warning(
                            "MUTED-COMMAND SELF-TEST: CommandMap unavailable!");
                } else {
                    CommandMapBridge.checkMutedCommandIdentities(commandMap,
                            DEFAULT_MUTED_COMMANDS,
                            msg -> plugin.logger().warning(msg));
                }
                // Returning false ends the repetition, as the closed check in the next task also
                // relies on, so the self-test runs once.
                return false;
            }, 500L, 500L);

            // Periodic expired-mute purge and abandoned-login sweep;
            // MuteRecord.isExpired also gates every read.
            tickHandle = plugin.getScheduler().repeatOnServer(() -> {
                // Stops the repeat once disable() has run, in addition to the handle cancellation.
                if (closed) return false;
                tickExpiredMutes();
                sweepAbandonedLogins();
                return true;
            }, 500L, 500L);
        }
    }

    /**
     * Warns when vanish is enabled but at least one of Paper's async
     * tab-complete, advancement message or experience-pickup APIs is missing.
     */
    private void logSpigotVanishPlatformWarningIfApplicable() {
        if (isVanishCommandDisabled()) return;
        boolean advancementOk = ADVANCEMENT_MESSAGE_METHOD != null;
        if (asyncTabListenerRegistered && advancementOk && xpPickupListenerRegistered) return;
        // Falls back to a generic platform label when the server or its name is unavailable.
        String serverName = plugin.getServer() == null ? "Spigot/Bukkit"
                : plugin.getServer().getName() == null ? "Spigot/Bukkit" : plugin.getServer().getName();
        plugin.logger().warning("Vanish is enabled on " + serverName
                + ", which lacks Paper APIs to suppress known vanish leaks: vanilla tab completion (minecraft:* Brigadier "
                + "suggestions), advancement announcements, and physical XP orb pickup on collision. "
                + "Paper is recommended for full vanish suppression.");
    }

    /** True when a vanish command label is listed in {@code disabled-commands}. */
    private boolean isVanishCommandDisabled() {
        // Matches the labels vanish and v, with or without the allium namespace or a leading
        // slash, ignoring case; for example " /Allium:V " counts. Without a config the vanish
        // command is treated as enabled.
        if (plugin.getConfig() == null) return false;
        for (String raw : plugin.getConfig().getStringList("disabled-commands")) {
            if (raw == null) continue;
            String name = raw.trim().toLowerCase(java.util.Locale.ROOT);
            if (name.startsWith("/")) name = name.substring(1);
            if (name.equals("vanish") || name.equals("v")
                    || name.equals("allium:vanish") || name.equals("allium:v")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unhides all online players, clears vanish metadata and restores sleep
     * flags before the plugin's registrations disappear.
     */
    public void disable() {
        // Set first so that owner-thread tasks, load retries and runOnServer tasks queued earlier
        // become no-ops.
        closed = true;
        if (tickHandle != null) {
            tickHandle.cancel();
            tickHandle = null;
        }
        // Listeners and the name-visibility hooks are removed before anyone is unhidden, so no
        // handler or hook of this class re-hides players afterwards.
        HandlerList.unregisterAll(this);
        PlayerNameVisibility.setVanishHooks(null, null);
        // Only the derived name mirror and the per-connection state are dropped; the vanished
        // roster and the mute cache stay in memory.
        vanishedLowerNames.clear();
        muteLoadStates.clear();
        connectionGenerations.clear();
        abandonedLoginTimes.clear();
        localMuteMutations.clear();
        // Sleep flags are reset to the extra check alone, since vanish no longer counts once the
        // service is disabled.
        Predicate<Player> sleepCheck = this.additionalSleepIgnoreCheck;
        List<Player> snapshot = new ArrayList<>();
        Collection<? extends Player> online = plugin.getServer().getOnlinePlayers();
        if (online != null) {
            for (Player player : online) {
                if (player != null) snapshot.add(player);
            }
        }
        // On Folia, metadata is removed on the calling thread, but sleep and show calls are queued
        // to each player's owner and skipped when the plugin is already disabled.
        if (BukkitServerThread.isFolia()) {
            boolean enabled = plugin.isEnabled();
            // Each player's state is changed on its owning thread; tasks skip
            // players that went offline since the snapshot.
            for (Player player : snapshot) {
                player.removeMetadata(METADATA_VANISHED, PluginStart.bukkitPlugin(plugin));
                if (!enabled) continue;
                // Each queued task shows every other online snapshot member to this player,
                // working from the viewer side; the branch below works from the target side.
                UtilitySupport.onOwner(plugin, player, () -> {
                    if (!player.isOnline()) return;
                    player.setSleepingIgnored(sleepCheck != null && sleepCheck.test(player));
                    if (!plugin.isEnabled()) return;
                    for (Player other : snapshot) {
                        if (player.equals(other) || !other.isOnline()) continue;
                        player.showPlayer(PluginStart.bukkitPlugin(plugin), other);
                    }
                });
            }
            return;
        }
        // On a single server thread every other player is shown this player directly, so every
        // pair has been shown once the loop ends.
        for (Player player : snapshot) {
            player.removeMetadata(METADATA_VANISHED, PluginStart.bukkitPlugin(plugin));
            player.setSleepingIgnored(sleepCheck != null && sleepCheck.test(player));
            for (Player other : snapshot) {
                if (!other.equals(player)) other.showPlayer(PluginStart.bukkitPlugin(plugin), player);
            }
        }
    }

    /** Extra predicate combined with vanish when deciding ignored sleep. */
    public void setAdditionalSleepIgnoreCheck(@Nullable Predicate<Player> check) {
        this.additionalSleepIgnoreCheck = check;
    }

    /** Notified after actual vanish transitions. */
    public void setVanishTransitionListener(@Nullable BiConsumer<Player, Boolean> listener) {
        // setVanished calls this listener on the changed player's owning thread, and only when the
        // state actually flipped.
        this.vanishTransitionListener = listener;
    }

    /** Runs on the player's owning thread, as Folia requires. */
    public void refreshSleepingIgnored(Player player) {
        if (player == null) return;
        // All sleep updates hop to the player's owning thread; a null player is ignored.
        UtilitySupport.onOwner(plugin, player, () -> refreshSleepingIgnoredOnOwner(player));
    }

    private void refreshSleepingIgnoredOnOwner(Player player) {
        Predicate<Player> check = this.additionalSleepIgnoreCheck;
        // Sleep is ignored when the player is vanished (metadata fallback included) or when the
        // extra check says so; a visible player with no check gets false.
        player.setSleepingIgnored(isVanished(player)
                || (check != null && check.test(player)));
    }

    /**
     * Re-parses the {@code moderation} section (muted-command list, mute
     * tunables, vanish options) and re-syncs every online player's visibility.
     */
    public void reloadSettings() {
        // The snapshot swap is immediate; the visibility resync is queued to the server thread and
        // skipped after disable().
        reloadConfigSnapshot();
        runOnServer(this::syncAllOnlineVisibility);
    }

    private void reloadConfigSnapshot() {
        this.settings = ModerationSettings.fromConfig(plugin.getConfig() == null
                ? null : plugin.getConfig().getConfigurationSection("moderation"));
    }

    /** Paper-only suppression hooks stay reflective so plain Bukkit still loads. */
    private void registerOptionalPaperListeners(PluginManager pm) {
        // Both flags are reset first, so a failed lookup on re-enable reports that hook as
        // missing.
        asyncTabListenerRegistered = false;
        xpPickupListenerRegistered = false;
        try {
            // Every method is resolved before registerEvent, so one missing method aborts
            // registration and leaves the flag false.
            Class<? extends Event> eventClass = Class
                    .forName("com.destroystokyo.paper.event.server.AsyncTabCompleteEvent")
                    .asSubclass(Event.class);
            Method getSender = eventClass.getMethod("getSender");
            Method getCompletions = eventClass.getMethod("getCompletions");
            Method setCompletions = eventClass.getMethod("setCompletions", List.class);
            Method getCompletionObjects = eventClass.getMethod("completions");
            Method getSuggestion = Class.forName(
                    "com.destroystokyo.paper.event.server.AsyncTabCompleteEvent$Completion")
                    .getMethod("suggestion");
            // Runs at HIGHEST and skips cancelled events, so the filter sees the completions after
            // lower-priority listeners have filled them.
            pm.registerEvent(eventClass, this, EventPriority.HIGHEST,
                    (listener, event) -> {
                        // The shared executor may be handed events of other types; the instance
                        // check guards the reflective calls that follow.
                        if (!eventClass.isInstance(event)) return;
                        filterPaperAsyncTabComplete(event, getSender, getCompletions,
                                setCompletions, getCompletionObjects, getSuggestion);
                    },
                    PluginStart.bukkitPlugin(plugin), true);
            asyncTabListenerRegistered = true;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Not Paper: only the TabCompleteEvent path filters completions.
        }
        try {
            Class<? extends Event> eventClass = Class
                    .forName("com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent")
                    .asSubclass(Event.class);
            Method getPlayer = eventClass.getMethod("getPlayer");
            // Registered at LOWEST, so the pickup is cancelled before later listeners act on it.
            pm.registerEvent(eventClass, this, EventPriority.LOWEST,
                    (listener, event) -> {
                        if (!eventClass.isInstance(event)) return;
                        try {
                            // Cancels only when the reflected player is vanished and the event is
                            // Cancellable; a reflection failure leaves the pickup as is.
                            if (getPlayer.invoke(event) instanceof Player player
                                    && isVanished(player) && event instanceof Cancellable cancellable) {
                                cancellable.setCancelled(true);
                            }
                        } catch (ReflectiveOperationException ignored) {
                            // Reflection failure leaves the pickup untouched.
                        }
                    },
                    PluginStart.bukkitPlugin(plugin), true);
            xpPickupListenerRegistered = true;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Not Paper: XP orb pickup by vanished players cannot be suppressed.
        }
    }

    /** Removes hidden names from both the string and the object completion lists. */
    private void filterPaperAsyncTabComplete(Event event, Method getSender,
                                             Method getCompletions, Method setCompletions,
                                             Method getCompletionObjects,
                                             Method getSuggestion) {
        // Both completion forms are filtered because the event exposes plain strings and
        // completion objects separately. Spectators and holders of vanish-see, and non-player
        // senders, are left unfiltered.
        try {
            if (!(getSender.invoke(event) instanceof Player player)
                    || player.hasPermission(PERMISSION_VANISH_SEE)) return;
            Set<String> hidden = hiddenLowerNamesFor(player);
            // With no hidden names no reflective list work is done at all.
            if (hidden.isEmpty()) return;

            @SuppressWarnings("unchecked")
            List<String> live = (List<String>) getCompletions.invoke(event);
            if (live != null && !live.isEmpty()) {
                List<String> kept = new ArrayList<>(live.size());
                boolean changed = false;
                for (String suggestion : live) {
                    if (shouldFilterSuggestion(suggestion, hidden)) {
                        changed = true;
                    } else {
                        kept.add(suggestion);
                    }
                }
                // The string list is replaced only when something was removed.
                if (changed) setCompletions.invoke(event, kept);
            }

            // The object list is edited in place through its iterator. If it cannot be modified,
            // the catch below leaves it unchanged, though the string list may already have been
            // replaced.
            @SuppressWarnings("unchecked")
            List<Object> objects = (List<Object>) getCompletionObjects.invoke(event);
            if (objects != null && !objects.isEmpty()) {
                Iterator<Object> iterator = objects.iterator();
                while (iterator.hasNext()) {
                    Object completion = iterator.next();
                    // A null completion object yields a null suggestion, which
                    // shouldFilterSuggestion keeps.
                    String suggestion = completion == null
                            ? null : (String) getSuggestion.invoke(completion);
                    if (shouldFilterSuggestion(suggestion, hidden)) iterator.remove();
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // API shape mismatch: leave the completions as they are.
        }
    }

    /** Direct access to the backing repository. */
    public ModerationRepository repository() {
        return repository;
    }

    /* ------------------------------------------------------------------
       Vanish — visibility
       ------------------------------------------------------------------ */

    @Override
    public boolean isVanished(Player player) {
        // Checks the roster first, then falls back to VanishSource.METADATA, so a player can count
        // as vanished here without being in the roster. isVanished(UUID) below consults the roster
        // alone.
        if (player == null) return false;
        if (vanishedPlayers.contains(player.getUniqueId())) return true;
        return VanishSource.METADATA.isVanished(player);
    }

    public boolean isVanished(UUID uuid) {
        // Roster only, so metadata-only vanish is invisible to UUID callers; a null UUID gives
        // false.
        return uuid != null && vanishedPlayers.contains(uuid);
    }

    @Override
    public boolean hiddenFrom(Player viewer, Player target) {
        if (viewer == null || target == null) return false;
        if (viewer.equals(target)) return false;
        syncPairVisibility(viewer, target);
        // On Folia, canSee must not be called off the viewer's owning thread, so the answer there
        // comes from the roster and metadata only.
        if (BukkitServerThread.isFolia()
                && !BukkitServerThread.entity(plugin, viewer).isServerThread()) {
            // Off the viewer's owning thread canSee must not be called; decide
            // from the vanish roster alone.
            return isVanished(target);
        }
        // Otherwise a target the viewer cannot see counts as hidden even when it is not vanished.
        return !viewer.canSee(target) || isVanished(target);
    }

    /**
     * Sets the vanish state of {@code player}, updates visibility and
     * messages, and persists off-thread. A storage failure rolls back the
     * in-memory state and visibility.
     *
     * @param actor  the staff member who made the change (console allowed)
     * @param forced explicit on/off, or {@code null} to toggle
     */
    public void setVanished(CommandSender actor, Player player, @Nullable Boolean forced) {
        // Memory, visibility, the transition listener and the messages are all updated before the
        // write, so the actor sees success immediately. A later SQLException reverts the state and
        // sends the storage-failed message instead.
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(player, "target");
        UUID uuid = player.getUniqueId();
        boolean previous = vanishedPlayers.contains(uuid);
        // A null forced value toggles, so a previous true gives false. A forced value equal to the
        // current state is still saved, messaged and audited, but the transition listener is
        // skipped.
        boolean vanished = forced != null ? forced : !previous;
        String actorName = actorName(actor);
        if (vanished) {
            vanishedPlayers.add(uuid);
            if (player.getName() != null) {
                vanishedLowerNames.put(uuid, player.getName().toLowerCase(java.util.Locale.ROOT));
            }
        } else {
            vanishedPlayers.remove(uuid);
            vanishedLowerNames.remove(uuid);
        }
        applyPlayerVanishState(player);
        syncAllOnlineVisibility();
        // The listener is read once into a local, so a concurrent setter cannot clear it between
        // the check and the call.
        BiConsumer<Player, Boolean> transitionRuntime = this.vanishTransitionListener;
        if (transitionRuntime != null && previous != vanished) {
            UtilitySupport.onOwner(plugin, player,
                    () -> transitionRuntime.accept(player, vanished));
        }
        // Going invisible calls cancelInvisibleRequests on the teleport module's teleports, but
        // only when that module is loaded, enabled and has a teleport service.
        if (vanished && plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("teleport") instanceof TeleportModule module
                && module.isEnabled() && module.teleports() != null) {
            module.teleports().cancelInvisibleRequests(player);
        }
        // A self-change gets one message; changing another player messages both the actor and the
        // target.
        if (player.equals(actor)) {
            UtilitySupport.send(plugin, actor, vanished ? Messages.VANISH_ON : Messages.VANISH_OFF);
        } else {
            UtilitySupport.send(plugin, actor,
                    vanished ? Messages.VANISH_OTHER_ON : Messages.VANISH_OTHER_OFF,
                    "{player}", player.getName());
            UtilitySupport.send(plugin, player, vanished ? Messages.VANISH_ON : Messages.VANISH_OFF);
        }
        String action = vanished ? "VANISH_ON" : "VANISH_OFF";
        String detail = "vanished=" + vanished;
        logAudit(action, actorName, uuid, player.getName(), detail);
        // The write uses values captured from this call, so it records this change even if the
        // roster is toggled again before it runs.
        storageExecutor.execute(() -> {
            try {
                repository.setVanished(uuid, vanished, actorName);
                repository.recordAudit(action, actorName, uuid, player.getName(), detail);
            } catch (SQLException e) {
                plugin.logger().warning("Failed to persist vanish state for "
                        + player.getName() + ": " + e.getMessage());
                // The rollback restores the value from before this call on the server thread, then
                // rebuilds the visibility matrix and informs the actor.
                runOnServer(() -> {
                    if (previous) {
                        vanishedPlayers.add(uuid);
                        if (player.getName() != null) {
                            vanishedLowerNames.put(uuid,
                                    player.getName().toLowerCase(java.util.Locale.ROOT));
                        }
                    } else {
                        vanishedPlayers.remove(uuid);
                        vanishedLowerNames.remove(uuid);
                    }
                    // An offline player skips the metadata step, but the matrix is still rebuilt
                    // for everyone else.
                    if (player.isOnline()) {
                        // Re-applied on the player's owning thread.
                        applyPlayerVanishState(player);
                    }
                    syncAllOnlineVisibility();
                    UtilitySupport.send(plugin, actor, Messages.MODERATION_STORAGE_FAILED);
                });
            }
        });
    }

    private void applyPlayerVanishState(Player player) {
        if (player == null) return;
        // Always hops to the player's owning thread, so the owner-side method rechecks closed
        // because the task may run after disable().
        UtilitySupport.onOwner(plugin, player, () -> applyPlayerVanishStateOnOwner(player));
    }

    private void applyPlayerVanishStateOnOwner(Player player) {
        if (closed) return;
        if (vanishedPlayers.contains(player.getUniqueId())) {
            player.setMetadata(METADATA_VANISHED, new FixedMetadataValue(
                    PluginStart.bukkitPlugin(plugin), true));
            // Newly vanished players shed existing mob aggro; onEntityTarget then stops mobs from
            // acquiring them again.
            clearMobTargetsOn(player);
        } else {
            player.removeMetadata(METADATA_VANISHED, PluginStart.bukkitPlugin(plugin));
        }
        // The sleep flag is refreshed on both branches, so unvanishing restores it.
        refreshSleepingIgnoredOnOwner(player);
    }

    /** Clears the target of every mob within 64 blocks that targets the player. */
    private void clearMobTargetsOn(Player vanished) {
        try {
            // Scans a 64-block box on each axis around the player; runtime errors during the scan
            // are treated as nothing nearby.
            List<Entity> nearby = vanished.getNearbyEntities(64, 64, 64);
            if (nearby == null) return;
            for (Entity entity : nearby) {
                if (entity instanceof Mob mob
                        && mob.getTarget() != null
                        && vanished.getUniqueId().equals(mob.getTarget().getUniqueId())) {
                    mob.setTarget(null);
                }
            }
        } catch (RuntimeException ignored) {
            // Treated as "nothing nearby".
        }
    }

    /**
     * Reapplies vanish metadata and the player-to-player visibility matrix for
     * every online viewer and target.
     */
    public void syncAllOnlineVisibility() {
        // The online collection is copied into a null-free list first, so both passes see the same
        // players.
        Collection<? extends Player> online = plugin.getServer().getOnlinePlayers();
        if (online == null) return;
        List<Player> players = new ArrayList<>();
        for (Player player : online) if (player != null) players.add(player);
        // On Folia the name mirror is updated at once, while metadata and sleep are queued per
        // owner. Each queued task rechecks the roster, so a state changed before the task runs is
        // not reapplied.
        if (BukkitServerThread.isFolia()) {
            for (Player player : players) {
                if (vanishedPlayers.contains(player.getUniqueId())) {
                    if (player.getName() != null) {
                        vanishedLowerNames.put(player.getUniqueId(),
                                player.getName().toLowerCase(java.util.Locale.ROOT));
                    }
                    UtilitySupport.onOwner(plugin, player, () -> {
                        if (closed || !player.isOnline()
                                || !vanishedPlayers.contains(player.getUniqueId())) {
                            return;
                        }
                        player.setMetadata(METADATA_VANISHED, new FixedMetadataValue(
                                PluginStart.bukkitPlugin(plugin), true));
                        refreshSleepingIgnoredOnOwner(player);
                    });
                } else {
                    vanishedLowerNames.remove(player.getUniqueId());
                }
            }
            // On Folia each viewer's hide/show calls run on that viewer's owning thread.
            for (Player viewer : players) {
                // Each viewer's hide and show calls run in one task on that viewer's owning thread
                // and are skipped for offline targets.
                UtilitySupport.onOwner(plugin, viewer, () -> {
                    if (closed || !viewer.isOnline() || !plugin.isEnabled()) return;
                    for (Player target : players) {
                        if (viewer.equals(target) || !target.isOnline()) continue;
                        if (vanishedPlayers.contains(target.getUniqueId())
                                && !viewer.hasPermission(PERMISSION_VANISH_SEE)) {
                            viewer.hidePlayer(PluginStart.bukkitPlugin(plugin), target);
                        } else {
                            viewer.showPlayer(PluginStart.bukkitPlugin(plugin), target);
                        }
                    }
                });
            }
            return;
        }
        // On a single server thread, metadata and hide/show calls are made directly; only the
        // sleep refresh is routed through the owner helper.
        for (Player target : players) {
            boolean vanished = vanishedPlayers.contains(target.getUniqueId());
            if (vanished) {
                target.setMetadata(METADATA_VANISHED, new FixedMetadataValue(
                        PluginStart.bukkitPlugin(plugin), true));
                refreshSleepingIgnored(target);
                if (target.getName() != null) {
                    vanishedLowerNames.put(target.getUniqueId(),
                            target.getName().toLowerCase(java.util.Locale.ROOT));
                }
            } else {
                vanishedLowerNames.remove(target.getUniqueId());
            }
            for (Player viewer : players) {
                if (viewer.equals(target)) continue;
                // A vanished target is hidden from every viewer without vanish-see; everyone else,
                // and every viewer of a visible target, gets showPlayer.
                if (vanished && !viewer.hasPermission(PERMISSION_VANISH_SEE)) {
                    viewer.hidePlayer(PluginStart.bukkitPlugin(plugin), target);
                } else {
                    viewer.showPlayer(PluginStart.bukkitPlugin(plugin), target);
                }
            }
        }
    }

    /** Repairs one viewer/target pair on the viewer's owning thread. */
    private void syncPairVisibility(Player viewer, Player target) {
        // Acts only when the target is vanished, so it never shows a non-vanished player to a
        // viewer.
        if (viewer == null || target == null || viewer.equals(target)) return;
        if (!vanishedPlayers.contains(target.getUniqueId())) return;
        UtilitySupport.onOwner(plugin, viewer, () -> {
            // Rechecked on the owner thread because the target may be unvanished, or the service
            // disabled, before the task runs.
            if (closed || !vanishedPlayers.contains(target.getUniqueId())) return;
            if (BukkitServerThread.isFolia()
                    && (!viewer.isOnline() || !target.isOnline() || !plugin.isEnabled())) {
                return;
            }
            if (viewer.hasPermission(PERMISSION_VANISH_SEE)) {
                viewer.showPlayer(PluginStart.bukkitPlugin(plugin), target);
            } else {
                viewer.hidePlayer(PluginStart.bukkitPlugin(plugin), target);
            }
        });
    }

    /* ------------------------------------------------------------------
       Mute — cache & persistence
       ------------------------------------------------------------------ */

    @Override
    public long nowMillis() {
        // Exposes the injected clock, so callers compare against the same time base as mute
        // expiry.
        return clock.getAsLong();
    }

    @Override
    public boolean isMuteStateReady(UUID uuid) {
        // With fail-closed off every UUID, even null, counts as ready. With it on, only a READY
        // state does, so LOADING, FAILED and missing entries (for example after a quit or a sweep)
        // block speech.
        if (!settings.muteFailClosed()) return true;
        return uuid != null && muteLoadStates.get(uuid) == MuteLoadState.READY;
    }

    public Optional<MuteLoadState> muteLoadState(UUID uuid) {
        return uuid == null ? Optional.empty() : Optional.ofNullable(muteLoadStates.get(uuid));
    }

    @Override
    public boolean isMuted(UUID uuid) {
        // Goes through activeMute, so an overdue record is expired as a side effect and reported
        // as not muted.
        return activeMute(uuid).isPresent();
    }

    /**
     * The live mute for {@code uuid}, with lazy expiry: an overdue record is
     * removed on first observation (DB row purged off-thread) and reported as
     * absent, so no read ever reports an expired mute.
     */
    @Override
    public Optional<MuteRecord> activeMute(UUID uuid) {
        // Once isExpired(now) is true, the first reader removes the record and queues the purge.
        // Other readers also get empty, because expireMute removes only that exact record.
        if (uuid == null) return Optional.empty();
        MuteRecord record = activeMutes.get(uuid);
        if (record == null) return Optional.empty();
        long now = clock.getAsLong();
        if (record.isExpired(now)) {
            expireMute(record, now);
            return Optional.empty();
        }
        return Optional.of(record);
    }

    /**
     * Non-expired mutes, oldest first, skipping online players the viewer
     * cannot see.
     */
    public List<MuteRecord> activeMutes(CommandSender viewer) {
        // Expired records met during the scan are expired as a side effect, which
        // ConcurrentHashMap allows while iterating. Offline muted players are always listed; only
        // online ones are checked against the viewer's visibility.
        long now = clock.getAsLong();
        List<MuteRecord> active = new ArrayList<>();
        for (MuteRecord record : activeMutes.values()) {
            if (record.isExpired(now)) {
                expireMute(record, now);
                continue;
            }
            Player online = plugin.getServer().getPlayer(record.playerUuid());
            if (online != null && !PlayerNameVisibility.canSeeTarget(viewer, online)) {
                continue;
            }
            active.add(record);
        }
        // Sorted by creation time, with ties broken by case-insensitive player name; the returned
        // list is immutable.
        active.sort(Comparator.comparingLong(MuteRecord::createdAt)
                .thenComparing(record -> record.playerName().toLowerCase(java.util.Locale.ROOT)));
        return List.copyOf(active);
    }

    /**
     * Applies a mute: updates the cache synchronously, confirms to the actor
     * and (if online) the target, then persists off-thread with rollback.
     *
     * @param durationMillis {@code null} for a permanent mute
     */
    public void mute(CommandSender actor, UUID target, String targetName,
                     @Nullable Long durationMillis, @Nullable String rawReason) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(target, "targetUuid");
        // A denied action returns without any message to the actor.
        if (!actionPolicy.test(actor, target)) return;

        // Self-mute is refused only for a player actor; console has no UUID to compare.
        if (actor instanceof Player self && self.getUniqueId().equals(target)) {
            plugin.getMessageManager().send(actor, Messages.MUTE_SELF);
            return;
        }
        long now = clock.getAsLong();
        // A null duration means permanent; otherwise, for example, now 10 000 plus 60 000 ms gives
        // expiresAt 70 000.
        Long expiresAt = durationMillis == null ? null : now + durationMillis;
        String actorName = actorName(actor);
        String reason = MuteRecord.normalizeReason(rawReason);
        MuteRecord record = new MuteRecord(target, targetName, actorName, reason, now, expiresAt);

        // The cache is written before persistence, and the previous record is kept for rollback.
        // The local-mutation mark stops an in-flight login load from replacing this record, and
        // clearing expiryQueued lets a later expiry of the new record queue its own purge.
        MuteRecord previous = activeMutes.put(target, record);
        localMuteMutations.add(target);
        expiryQueued.remove(target);

        // The remaining time is formatted once and reused in the actor message, the target notice
        // and the audit detail.
        String duration = record.formattedRemaining(now);
        if (record.isPermanent()) {
            UtilitySupport.send(plugin, actor, Messages.MUTE,
                    "{player}", record.playerName(), "{reason}", record.reason());
        } else {
            UtilitySupport.send(plugin, actor, Messages.MUTE_TEMP,
                    "{player}", record.playerName(), "{duration}", duration,
                    "{reason}", record.reason());
        }

        Player onlineTarget = plugin.getServer().getPlayer(target);
        if (onlineTarget != null && onlineTarget.isOnline()) {
            UtilitySupport.send(plugin, onlineTarget, Messages.MUTE_TARGET_NOTICE,
                    "{remaining}", duration, "{reason}", record.reason());
        }
        String detail = "duration=" + duration + " reason=" + record.reason();
        logAudit("MUTE", actorName, target, record.playerName(), detail);

        // The notice is sent only after both writes succeed, on the storage thread.
        storageExecutor.execute(() -> {
            try {
                repository.saveMute(record);
                repository.recordAudit("MUTE", actorName, target, record.playerName(), detail);
                notices.accept(new StaffPosts.Notice("mute", actorName, record.playerName(),
                        record.reason(), record.expiresAt(), null));
            } catch (SQLException e) {
                plugin.logger().warning("Failed to persist mute for "
                        + record.playerName() + ": " + e.getMessage());
                // With no previous mute the record is removed only if it is still the cached one,
                // so a newer mute made meanwhile survives; otherwise the previous record is put
                // back.
                runOnServer(() -> {
                    if (previous == null) {
                        activeMutes.remove(target, record);
                    } else {
                        activeMutes.put(target, previous);
                    }
                    UtilitySupport.send(plugin, actor, Messages.MODERATION_STORAGE_FAILED);
                });
            }
        });
    }

    /** Lifts a mute; the reason is recorded in the audit detail. */
    public void unmute(CommandSender actor, UUID target, String targetName,
                       @Nullable String rawReason) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(target, "targetUuid");
        if (!actionPolicy.test(actor, target)) return;

        // Uses activeMute, so an already expired record gets the not-muted reply and is purged as
        // a side effect.
        Optional<MuteRecord> active = activeMute(target);
        if (active.isEmpty()) {
            UtilitySupport.send(plugin, actor, Messages.UNMUTE_NOT_MUTED,
                    "{player}", targetName);
            return;
        }
        MuteRecord record = active.get();
        // Removes the cached entry only if it is still the record read above.
        activeMutes.remove(target, record);
        localMuteMutations.add(target);
        expiryQueued.remove(target);

        String actorName = actorName(actor);
        // A blank or missing reason stores the default text in the audit detail but sends a null
        // reason in the notice.
        String reason = rawReason != null && !rawReason.isBlank()
                ? MuteRecord.normalizeReason(rawReason) : "Unmuted by staff.";
        UtilitySupport.send(plugin, actor, Messages.UNMUTE, "{player}", record.playerName());
        Player onlineTarget = plugin.getServer().getPlayer(target);
        if (onlineTarget != null && onlineTarget.isOnline()) {
            UtilitySupport.send(plugin, onlineTarget, Messages.UNMUTE_TARGET_NOTICE);
        }
        String detail = "reason=" + reason;
        logAudit("UNMUTE", actorName, target, record.playerName(), detail);

        storageExecutor.execute(() -> {
            try {
                repository.removeMute(target);
                repository.recordAudit("UNMUTE", actorName, target, record.playerName(), detail);
                notices.accept(new StaffPosts.Notice("unmute", actorName, record.playerName(),
                        rawReason == null || rawReason.isBlank() ? null : reason, null, null));
            } catch (SQLException e) {
                plugin.logger().warning("Failed to persist unmute for "
                        + record.playerName() + ": " + e.getMessage());
                runOnServer(() -> {
                    // putIfAbsent restores the record only if nothing, such as a fresh mute, has
                    // been cached since.
                    activeMutes.putIfAbsent(target, record);
                    UtilitySupport.send(plugin, actor, Messages.MODERATION_STORAGE_FAILED);
                });
            }
        });
    }

    /**
     * Resolves a moderation command's target argument. An exact online player
     * wins; otherwise, when {@code muteNameCache} is set, names of active mutes
     * are searched, and finally the {@link PlayerNameService} cache. Targets
     * that are online but hidden from {@code sender} resolve to empty.
     */
    public Optional<NameCache.Entry> resolveModerationTarget(CommandSender sender, String rawName,
                                                             boolean muteNameCache) {
        // An exact online name stops the search even when the sender cannot see that player; the
        // result is then empty rather than a lookup in the caches.
        if (rawName == null || rawName.isBlank()) return Optional.empty();
        String query = rawName.trim();
        Player online = plugin.getServer().getPlayerExact(query);
        if (online != null) {
            if (!PlayerNameVisibility.canSeeTarget(sender, online)) return Optional.empty();
            // Online matches are stamped with the current clock time; mute-sourced matches use the
            // mute's creation time.
            return Optional.of(new NameCache.Entry(online.getUniqueId(), online.getName(),
                    clock.getAsLong()));
        }
        if (muteNameCache) {
            long now = clock.getAsLong();
            // Mute records match on their stored name, ignoring case. The first unexpired match in
            // map order wins, and expired ones are skipped without being purged.
            for (MuteRecord record : activeMutes.values()) {
                if (!record.isExpired(now) && record.playerName().equalsIgnoreCase(query)) {
                    Player candidate = plugin.getServer().getPlayer(record.playerUuid());
                    if (candidate != null && !PlayerNameVisibility.canSeeTarget(sender, candidate)) {
                        return Optional.empty();
                    }
                    return Optional.of(new NameCache.Entry(
                            record.playerUuid(), record.playerName(), record.createdAt()));
                }
            }
        }
        // The name-service cache is the last resort; an online but hidden match there also
        // resolves to empty.
        PlayerNameService names = plugin.getPlayerNames();
        if (names != null) {
            Optional<NameCache.Entry> cached = names.cache().byName(query);
            if (cached.isPresent()) {
                Player candidate = plugin.getServer().getPlayer(cached.get().uuid());
                if (candidate != null && !PlayerNameVisibility.canSeeTarget(sender, candidate)) {
                    return Optional.empty();
                }
                return cached;
            }
        }
        return Optional.empty();
    }

    /** Timed read path: drop the mute and schedule the row purge. */
    public void tickExpiredMutes() {
        long now = clock.getAsLong();
        // Iterates a copy, so removals made by expireMute do not affect the scan.
        for (MuteRecord record : List.copyOf(activeMutes.values())) {
            if (record.isExpired(now)) expireMute(record, now);
        }
    }

    private void expireMute(MuteRecord record, long now) {
        UUID uuid = record.playerUuid();
        // The conditional remove makes exactly one caller win per record, and a replaced record is
        // left alone. expiryQueued then keeps at most one purge in flight per UUID.
        if (!activeMutes.remove(uuid, record)) return; // already replaced or handled
        if (!expiryQueued.add(uuid)) return;           // purge already scheduled
        String detail = "expired_at=" + now + " original_reason=" + record.reason();
        logAudit("MUTE_EXPIRED", "System", uuid, record.playerName(), detail);
        storageExecutor.execute(() -> {
            try {
                repository.removeMute(uuid);
                repository.recordAudit("MUTE_EXPIRED", "System", uuid, record.playerName(), detail);
            } catch (SQLException e) {
                plugin.logger().warning("Failed to purge expired mute for "
                        + record.playerName() + ": " + e.getMessage());
            } finally {
                // Cleared in finally so a failed delete does not block later purges for this UUID;
                // the failure is only logged.
                expiryQueued.remove(uuid);
            }
        });
    }

    /* ------------------------------------------------------------------
       Events
       ------------------------------------------------------------------ */

    /**
     * MONITOR: reads the final pre-login verdict, starts a new connection
     * generation and loads the player's moderation state, waiting briefly for
     * the load to finish.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        // Runs at MONITOR so the result is final; denied logins get no state.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        UUID uuid = event.getUniqueId();
        // The generation is published before the load starts, and it is the value every later
        // publish step compares against.
        long generation = generationCounter.incrementAndGet();
        // Publish the new generation before loading so an older load cannot win.
        connectionGenerations.put(uuid, generation);
        // Marks the login as pending join for sweepAbandonedLogins.
        abandonedLoginTimes.put(uuid, System.nanoTime());
        // A new connection clears earlier local-mutation marks, so this load may publish the
        // stored mute.
        localMuteMutations.remove(uuid);
        muteLoadStates.put(uuid, MuteLoadState.LOADING);
        // Settings are captured once, so the wait, the load and all its retries use one snapshot
        // even across a reload.
        ModerationSettings loadSettings = settings;
        // A timeout leaves the state LOADING; the load keeps running off-thread.
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        // The future is completed in finally, so the wait ends even if the load throws an
        // unchecked exception.
        storageExecutor.execute(() -> {
            try {
                loadForConnection(uuid, generation, 0, loadSettings);
            } finally {
                loaded.complete(null);
            }
        });
        // The pre-login thread blocks for up to preloadWaitMillis. With the default 2 000 ms, a
        // 500 ms load lets the player join already READY, while a 3 000 ms load leaves LOADING at
        // join; with fail-closed, chat then gets the mute-unavailable reply until the load
        // finishes.
        long maxWait = loadSettings.preloadWaitMillis();
        if (maxWait <= 0L) return;
        try {
            loaded.get(maxWait, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ignored) {
            // The load completes later; state stays LOADING until then.
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the load keeps running.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
            // loadForConnection handles its own failures.
        }
    }

    /**
     * Loads persisted moderation state for exactly one connection
     * generation. A newer login discards this result; failures for the
     * current generation are retried with backoff.
     */
    private void loadForConnection(UUID uuid, long generation, int attempt,
                                   ModerationSettings loadSettings) {
        // Checked before touching storage, so a superseded or post-shutdown attempt, including a
        // delayed retry, does nothing.
        if (closed || !Objects.equals(connectionGenerations.get(uuid), generation)) return;
        try {
            // Named fault trips force a failure or a delay, driving the retry and timeout paths.
            if (FaultInjection.trip("moderation.load-fail")) {
                throw new SQLException("fault injection: moderation load failed");
            }
            if (FaultInjection.trip("moderation.load-slow")) {
                try {
                    Thread.sleep(SLOW_LOAD_FAULT_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean vanished = repository.loadVanished(uuid);
            Optional<MuteRecord> mute = repository.loadActiveMute(uuid);
            // Rechecked after the reads, since a newer login, a quit, a sweep or disable may have
            // happened meanwhile; only the current generation publishes.
            if (closed || !Objects.equals(connectionGenerations.get(uuid), generation)) return;
            if (vanished) vanishedPlayers.add(uuid);
            else vanishedPlayers.remove(uuid);
            // A local mute change made during the load takes precedence.
            if (!localMuteMutations.contains(uuid)) {
                if (mute.isPresent()) activeMutes.put(uuid, mute.get());
                else activeMutes.remove(uuid);
            }
            // READY is set even when a local mutation skipped publishing the mute, because the
            // cache already holds the staff-made state.
            muteLoadStates.put(uuid, MuteLoadState.READY);
            if (attempt > 0) {
                plugin.logger().info("Recovered moderation state for " + uuid
                        + " after " + attempt + " retry(s).");
            }
            // A player who has not joined yet is skipped here; onPlayerJoin applies the roster
            // when they arrive.
            runOnServer(() -> {
                Player player = plugin.getServer().getPlayer(uuid);
                if (player == null || !player.isOnline()) return;
                if (vanishedPlayers.contains(uuid) && player.getName() != null) {
                    vanishedLowerNames.put(uuid, player.getName().toLowerCase(java.util.Locale.ROOT));
                } else {
                    vanishedLowerNames.remove(uuid);
                }
                applyPlayerVanishState(player);
                syncAllOnlineVisibility();
            });
        } catch (SQLException e) {
            // Failures of a superseded generation are dropped without changing state or retrying.
            // Only the first failure logs the full warning, so retries do not add one line each.
            if (!Objects.equals(connectionGenerations.get(uuid), generation)) return;
            muteLoadStates.put(uuid, MuteLoadState.FAILED);
            if (attempt == 0) {
                plugin.logger().warning(
                        "Failed to load moderation state for " + uuid
                                + (loadSettings.muteFailClosed()
                                ? " (speech will fail closed until retry succeeds): "
                                : " (moderation.mute.fail-closed=false; speech stays open until retry succeeds): ")
                                + e.getMessage());
            }
            // Attempts count from 0, so loadRetries 4 allows up to five loads in total, and 0
            // allows none after the first failure.
            if (attempt < loadSettings.loadRetries()) {
                // The delay is scheduled first and the load is then handed back to the storage
                // executor, so the retry never blocks the scheduler's thread.
                long retryDelay = nextRetryDelay(attempt, loadSettings);
                // The delay is scheduled first; the load itself runs on the storage executor.
                scheduleRetry(() -> storageExecutor.execute(
                        () -> loadForConnection(uuid, generation, attempt + 1, loadSettings)),
                        retryDelay);
            } else {
                plugin.logger().warning(
                        "Exhausted moderation load retries (" + loadSettings.loadRetries()
                                + ") for " + uuid
                                + (loadSettings.muteFailClosed()
                                ? "; speech stays fail-closed for this session."
                                : "; speech remains open under moderation.mute.fail-closed=false."));
            }
        }
    }

    /**
     * Doubles the first delay once per earlier attempt and caps it at the max. With defaults 1 000
     * and 15 000, failures of attempts 0 to 3 wait 1 000, 2 000, 4 000 and 8 000 ms; a further
     * doubling to 16 000 would be capped to 15 000. The cap keeps the product from growing.
     */
    private static long nextRetryDelay(int attempt, ModerationSettings activeSettings) {
        long delay = activeSettings.retryFirstDelayMillis();
        for (int i = 0; i < attempt; i++) {
            delay = Math.min(activeSettings.retryMaxDelayMillis(), delay * 2L);
        }
        return delay;
    }

    private void scheduleRetry(Runnable callback, long delayMillis) {
        // With neither an injected scheduler nor a plugin scheduler, the retry is dropped and the
        // state stays FAILED.
        if (closed) return;
        if (asyncRetryScheduler != null) {
            asyncRetryScheduler.accept(callback, delayMillis);
            return;
        }
        if (plugin.getScheduler() != null) {
            plugin.getScheduler().runAsyncLater(callback, delayMillis);
        }
    }

    /**
     * Drops per-connection state of pre-logins older than sixty seconds whose
     * player is not online.
     */
    private void sweepAbandonedLogins() {
        // Uses nanoTime because the pre-login stamps come from it. A pre-login 61 s old whose
        // player never joined loses its generation, load state and mutation mark, so any load
        // still in flight for it no longer publishes.
        long cutoff = System.nanoTime() - TimeUnit.SECONDS.toNanos(60L);
        abandonedLoginTimes.forEach((uuid, loginAt) -> {
            if (loginAt >= cutoff
                    || plugin.getServer().getPlayer(uuid) != null) {
                return;
            }
            // The two-argument remove skips entries refreshed by a newer pre-login during the
            // sweep.
            if (abandonedLoginTimes.remove(uuid, loginAt)) {
                connectionGenerations.remove(uuid);
                muteLoadStates.remove(uuid);
                localMuteMutations.remove(uuid);
            }
        });
    }

    /**
     * Reapplies vanish state to the joining player and hides the join
     * message of vanished players.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Clears the pending-login mark, so the sweep leaves this connection's state alone.
        abandonedLoginTimes.remove(uuid);
        // Only roster members lose the join message; the name mirror is refreshed either way
        // before vanish state and the matrix are reapplied.
        if (vanishedPlayers.contains(uuid)) {
            event.setJoinMessage(null);
            if (player.getName() != null) {
                vanishedLowerNames.put(uuid, player.getName().toLowerCase(java.util.Locale.ROOT));
            }
        } else {
            vanishedLowerNames.remove(uuid);
        }
        applyPlayerVanishState(player);
        syncAllOnlineVisibility();
    }

    /** Replaces the in-memory mute cache with an imported snapshot. */
    public void publishImportedMutes(List<MuteRecord> records) {
        // Replaces the whole cache at once. Load states and local-mutation marks are untouched,
        // and expired imports are dropped by the next read or tick.
        if (closed || records == null) return;
        activeMutes.clear();
        for (MuteRecord record : records) activeMutes.put(record.playerUuid(), record);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Checked before per-connection state is dropped. The roster entry itself stays, so the
        // player rejoins vanished.
        if (isVanished(player)) event.setQuitMessage(null);
        // A newer pre-login still awaiting its join owns the per-connection state, so it is kept.
        if (abandonedLoginTimes.containsKey(uuid)) return;
        vanishedLowerNames.remove(uuid);
        // Removing the generation makes any load still running for this connection discard its
        // result.
        connectionGenerations.remove(uuid);
        abandonedLoginTimes.remove(uuid);
        muteLoadStates.remove(uuid);
        localMuteMutations.remove(uuid);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (isVanished(event.getEntity())) event.setDeathMessage(null);
    }

    /** Clears the advancement announcement of vanished players where supported. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerAdvancementDone(PlayerAdvancementDoneEvent event) {
        // Passing null as the message clears the announcement. The Object[] wrapper makes null a
        // single argument rather than a null varargs array.
        if (ADVANCEMENT_MESSAGE_METHOD == null || !isVanished(event.getPlayer())) return;
        try {
            ADVANCEMENT_MESSAGE_METHOD.invoke(event, new Object[] {null});
        } catch (ReflectiveOperationException ignored) {
            // Leave the announcement unchanged.
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onServerListPing(ServerListPingEvent event) {
        // Iterator removal hides vanished players from the ping's player sample; an unmodifiable
        // sample is left unchanged.
        try {
            Iterator<Player> iterator = event.iterator();
            while (iterator.hasNext()) {
                Player player = iterator.next();
                if (player != null && isVanished(player)) iterator.remove();
            }
        } catch (UnsupportedOperationException ignored) {
            // The player sample may be unmodifiable.
        }
    }

    /** Mobs may not acquire a vanished player as target. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityTarget(EntityTargetEvent event) {
        // Cancels the event and also clears the proposed target, so the mob does not keep it.
        if (event.getTarget() instanceof Player player && isVanished(player)) {
            event.setCancelled(true);
            event.setTarget(null);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Applies to players only; other entities still pick items up normally.
        if (event.getEntity() instanceof Player player && isVanished(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerPickupArrow(PlayerPickupArrowEvent event) {
        if (isVanished(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockReceiveGameEvent(BlockReceiveGameEvent event) {
        // Cancels game events, such as those sculk sensors react to, that are caused by a vanished
        // player.
        if (event.getEntity() instanceof Player player && isVanished(player)) {
            event.setCancelled(true);
        }
    }

    /** Cancels physical triggers (pressure plates, tripwire) by vanished players. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPhysicalInteract(PlayerInteractEvent event) {
        // Only PHYSICAL actions are cancelled; other interactions reach the container handler
        // below.
        if (event.getAction() == Action.PHYSICAL && isVanished(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /**
     * Opens a read-only copy instead of the real container for vanished,
     * non-sneaking players so the container does not audibly open. Ender
     * chests open the player's own ender chest directly; holders of
     * {@link #PERMISSION_VANISH_CONTAINER_LIVE} open containers normally.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onContainerInteract(PlayerInteractEvent event) {
        // Runs at HIGHEST and skips cancelled events, so only interactions other listeners allowed
        // are replaced. Sneaking vanished players fall through to the normal open.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        if (!isVanished(player) || player.isSneaking()) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null) return;
        // Ender chests are handled before the live-container check, so even holders of that
        // permission get their own ender chest in a cancelled event.
        if (clicked.getType() == Material.ENDER_CHEST) {
            event.setCancelled(true);
            player.openInventory(player.getEnderChest());
            return;
        }
        if (player.hasPermission(PERMISSION_VANISH_CONTAINER_LIVE)) return;
        BlockState state = clicked.getState();
        if (!(state instanceof Container container)) return;
        // Containers that are neither Lidded nor in the name list, such as a hopper, open
        // normally.
        if (!isAudibleLiddedContainer(clicked.getType(), state)) return;
        event.setCancelled(true);
        openSilentContainerMirror(player, container);
    }

    /** Keeps the mirror read-only. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSilentContainerClick(InventoryClickEvent event) {
        // The mirror is identified by its top inventory's holder, so every click in that view is
        // cancelled, including clicks in the player's own inventory area.
        if (event.getView().getTopInventory().getHolder() instanceof SilentContainerHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSilentContainerDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof SilentContainerHolder) {
            event.setCancelled(true);
        }
    }

    /** Blocks chat early and tells the player why. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        // Runs at LOWEST and skips cancelled events; this is the pass that tells the player why.
        handleAsyncChat(event, true);
    }

    /**
     * Re-checks at HIGHEST in case another listener un-cancelled the event;
     * the player was already informed at LOWEST.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onAsyncPlayerChatHighest(AsyncPlayerChatEvent event) {
        // Registered with ignoreCancelled false, so this explicit check is what skips events that
        // are still cancelled.
        if (event.isCancelled()) return;
        handleAsyncChat(event, false);
    }

    /**
     * The order is: mute state not ready, then an active mute, then vanished chat. A vanished
     * muted player therefore sees only the mute message, and a player whose mute load is pending
     * sees only the unavailable message.
     */
    private void handleAsyncChat(AsyncPlayerChatEvent event, boolean inform) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (!isMuteStateReady(uuid)) {
            event.setCancelled(true);
            if (inform) UtilitySupport.send(plugin, player, Messages.MUTE_UNAVAILABLE);
            return;
        }
        // activeMute applies lazy expiry, so an expired record stops blocking here.
        Optional<MuteRecord> mute = activeMute(uuid);
        if (mute.isPresent()) {
            event.setCancelled(true);
            if (inform) {
                MuteRecord record = mute.get();
                String remaining = record.formattedRemaining(clock.getAsLong());
                UtilitySupport.send(plugin, player, Messages.MUTE_BLOCKED,
                        "{remaining}", remaining, "{reason}", record.reason());
            }
            return;
        }
        // Vanished chat is blocked unless allow-public-chat is true; the vanish test includes the
        // metadata fallback.
        if (!settings.allowVanishPublicChat() && isVanished(player)) {
            event.setCancelled(true);
            if (inform) UtilitySupport.send(plugin, player, Messages.VANISH_CHAT_BLOCKED);
        }
    }

    /** Blocks configured muted commands first, then vanilla commands naming invisible players. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        List<String> labelTokens = parseCommandTokens(event.getMessage());
        if (labelTokens.isEmpty()) return;

        // For "/Allium:Msg Bob hi" the tokens are [allium:msg, Bob, hi], full is allium:msg and
        // bare is msg.
        String full = labelTokens.get(0);
        String bare = full.indexOf(':') >= 0 ? full.substring(full.indexOf(':') + 1) : full;
        // The muted-command check applies to every player, vanish-see holders included; only the
        // vanish filtering below is skipped for them.
        if (matchesMutedCommand(labelTokens, bare)) {
            UUID uuid = player.getUniqueId();
            // Muted commands are blocked while the mute state is not ready, the same rule as chat.
            if (!isMuteStateReady(uuid)) {
                event.setCancelled(true);
                plugin.getMessageManager().send(player, Messages.MUTE_UNAVAILABLE);
                return;
            }
            Optional<MuteRecord> mute = activeMute(uuid);
            if (mute.isPresent()) {
                event.setCancelled(true);
                MuteRecord record = mute.get();
                plugin.getMessageManager().send(player, Messages.MUTE_BLOCKED,
                        "{remaining}", record.formattedRemaining(clock.getAsLong()),
                        "{reason}", record.reason());
                return;
            }
        }
        if (player.hasPermission(PERMISSION_VANISH_SEE)) return;

        // Vanilla /list is replaced by a filtered list unless the plugin owns "list".
        if (full.equals("minecraft:list") || full.equals("bukkit:list")
                || (bare.equals("list") && plugin.getCommand("list") == null)) {
            // The reply goes through sendFilteredVanillaList instead of the command itself.
            event.setCancelled(true);
            sendFilteredVanillaList(player);
            return;
        }

        // Only namespaced vanilla message labels are checked here; their first argument is the
        // recipient.
        boolean vanillaMessage = full.equals("minecraft:msg")
                || full.equals("minecraft:tell")
                || full.equals("minecraft:w");
        if (vanillaMessage) {
            if (labelTokens.size() >= 2 && targetsHiddenVanishedPlayer(player, labelTokens.get(1))) {
                event.setCancelled(true);
                // The reply reports a missing player instead of revealing the hidden one.
                player.sendMessage("§cNo player was found");
            }
            return;
        }

        if (full.equals("minecraft:tp") || full.equals("minecraft:teleport")) {
            // The first argument of a vanilla teleport is checked as a player or selector.
            if (labelTokens.size() >= 2 && targetsHiddenVanishedPlayer(player, labelTokens.get(1))) {
                event.setCancelled(true);
                player.sendMessage("§cNo player was found");
                return;
            }
            // The second argument is a destination player unless it looks like a coordinate.
            if (labelTokens.size() >= 3
                    && !looksNumericOrRelative(labelTokens.get(2))
                    && targetsHiddenVanishedPlayer(player, labelTokens.get(2))) {
                // For example "/minecraft:tp Alex Bob" checks Bob, while "/minecraft:tp Alex ~ 64
                // ~" does not check "~".
                event.setCancelled(true);
                player.sendMessage("§cNo player was found");
            }
        }
    }

    /** Removes hidden player names from tab completions. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        // Non-player senders and vanish-see holders keep the full list.
        if (!(event.getSender() instanceof Player player)
                || player.hasPermission(PERMISSION_VANISH_SEE)) {
            return;
        }
        Set<String> hidden = hiddenLowerNamesFor(player);
        if (hidden.isEmpty()) return;
        List<String> completions = event.getCompletions();
        if (completions == null || completions.isEmpty()) return;

        // A filtered copy is built so the event's list is touched only when something was removed.
        List<String> filtered = new ArrayList<>(completions.size());
        boolean changed = false;
        for (String suggestion : completions) {
            if (shouldFilterSuggestion(suggestion, hidden)) {
                changed = true;
            } else {
                filtered.add(suggestion);
            }
        }
        if (!changed) return;
        // If the event refuses a replacement list, matching entries are removed from its own list
        // in place instead.
        try {
            event.setCompletions(filtered);
        } catch (UnsupportedOperationException ignored) {
            // Fall back to mutating the list in place.
            completions.removeIf(suggestion -> shouldFilterSuggestion(suggestion, hidden));
        }
    }

    /**
     * Lower-case names that must not leak to {@code viewer} via completion.
     * Uses the vanished-name map, plus the online players when running on the
     * server thread or the viewer's owning thread.
     */
    private Set<String> hiddenLowerNamesFor(Player viewer) {
        // A concurrent set, since it may be built on an async completion thread. The viewer's own
        // name is left out, so a vanished viewer can still complete it.
        Set<String> hidden = ConcurrentHashMap.newKeySet();
        String self = viewer.getName() == null ? null : viewer.getName().toLowerCase(java.util.Locale.ROOT);
        for (Map.Entry<UUID, String> entry : vanishedLowerNames.entrySet()) {
            String lower = entry.getValue();
            if (lower == null || lower.isEmpty() || lower.equals(self)) continue;
            hidden.add(lower);
        }
        // Live players are read only on the primary thread or the viewer's owning thread, and add
        // metadata-vanished players the mirror may lack.
        if (plugin.getServer() != null
                && (plugin.getServer().isPrimaryThread()
                    || (BukkitServerThread.isFolia()
                            && BukkitServerThread.entity(plugin, viewer).isServerThread()))
                && plugin.getServer().getOnlinePlayers() != null) {
            for (Player candidate : plugin.getServer().getOnlinePlayers()) {
                if (candidate == null || candidate.equals(viewer) || !isVanished(candidate)) continue;
                if (candidate.getName() != null) {
                    hidden.add(candidate.getName().toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        return hidden;
    }

    /** Exact case-folded membership only; prefixes of hidden names are not filtered. */
    private static boolean shouldFilterSuggestion(@Nullable String suggestion, Set<String> hidden) {
        // For hidden {alex}, "Alex" is removed, but "Alexander" and "al" stay; null and empty
        // suggestions are always kept.
        return suggestion != null && !suggestion.isEmpty()
                && hidden.contains(suggestion.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Splits a typed command into whitespace-separated tokens. The leading
     * slash is removed and only the root label is lower-cased.
     */
    private static List<String> parseCommandTokens(@Nullable String message) {
        // For "  /TP  Alex ~ ~1 ~" the tokens are [tp, Alex, ~, ~1, ~]; arguments keep their case
        // for name and selector lookups.
        if (message == null) return List.of();
        String normalized = message.trim();
        if (normalized.startsWith("/")) normalized = normalized.substring(1).trim();
        if (normalized.isEmpty()) return List.of();
        String[] split = normalized.split("\\s+");
        if (split.length == 0) return List.of();
        List<String> tokens = new ArrayList<>(split.length);
        tokens.add(split[0].toLowerCase(java.util.Locale.ROOT));
        tokens.addAll(java.util.Arrays.asList(split).subList(1, split.length));
        return tokens;
    }

    /**
     * With a resolvable CommandMap, the typed root matches a rule when both
     * labels resolve to the same canonical command and the rule's sub-command
     * tokens match. Without a CommandMap, labels are compared directly.
     */
    private boolean matchesMutedCommand(List<String> labelTokens, String bareRoot) {
        // All tokens are lower-cased for rule comparison. With a CommandMap, any label that
        // resolves to the same command identity as a rule's root matches, so an alias is caught
        // when it maps to the same command; a typed label with no registered command never
        // matches.
        if (labelTokens.isEmpty()) return false;
        List<String> loweredTokens = new ArrayList<>(labelTokens.size());
        for (String token : labelTokens) {
            loweredTokens.add(token.toLowerCase(java.util.Locale.ROOT));
        }

        CommandMap cached = CommandMapBridge.resolveCommandMapDirect(plugin.getServer());
        if (cached != null) {
            Object typedIdentity = CommandMapBridge.canonicalCommandIdentity(
                    cached.getCommand(loweredTokens.get(0)));
            if (typedIdentity == null) return false;
            for (MutedCommandRule rule : settings.mutedCommands()) {
                if (!rule.matchesSubTokens(loweredTokens)) continue;
                Object rootIdentity = CommandMapBridge.canonicalCommandIdentity(
                        cached.getCommand(rule.rootLabel()));
                // Identities are compared by reference, not by equals; a rule whose root resolves
                // to nothing never matches.
                if (rootIdentity != null && typedIdentity == rootIdentity) return true;
            }
            return false;
        }

        // Fallback when no CommandMap is available: compare labels.
        for (MutedCommandRule rule : settings.mutedCommands()) {
            if (rule.matchesTokensFallback(loweredTokens, bareRoot)) return true;
        }
        return false;
    }

    /** True when the argument names or selects an online player hidden from the sender. */
    private boolean targetsHiddenVanishedPlayer(Player sender, String target) {
        // Checks exact names first, ignoring case, then entity selectors other than @s resolved as
        // the sender. A selector such as @a is blocked when it would include any player the sender
        // cannot see; selector errors yield false.
        if (target == null || target.isEmpty()) return false;
        String lower = target.toLowerCase(java.util.Locale.ROOT);
        for (Player candidate : plugin.getServer().getOnlinePlayers()) {
            if (candidate != null && candidate.getName() != null
                    && candidate.getName().toLowerCase(java.util.Locale.ROOT).equals(lower)
                    && !PlayerNameVisibility.canSeeTarget(sender, candidate)) {
                return true;
            }
        }
        if (!target.startsWith("@") || lower.equals("@s")) return false;
        try {
            List<Entity> selected = plugin.getServer().selectEntities(sender, target);
            if (selected == null) return false;
            for (Entity entity : selected) {
                if (entity instanceof Player candidate
                        && !PlayerNameVisibility.canSeeTarget(sender, candidate)) return true;
            }
        } catch (RuntimeException ignored) {
            // Invalid selectors are left to the command itself to report.
        }
        return false;
    }

    /** A token starting like a number or relative coordinate cannot name a player. */
    private static boolean looksNumericOrRelative(String token) {
        // "~", "^2", "-5" and "12" count as coordinates, "Alex" does not; a player name starting
        // with a digit is therefore treated as a coordinate and not checked.
        if (token.isEmpty()) return false;
        char first = token.charAt(0);
        return first == '~' || first == '^' || first == '-' || (first >= '0' && first <= '9');
    }

    /** Sends a /list reply containing only the players the sender can see. */
    private void sendFilteredVanillaList(Player player) {
        // On Folia the check goes through canSeeTarget, elsewhere through canSee. The online
        // figure sent is the visible count, not the real total.
        List<String> visible = new ArrayList<>();
        for (Player candidate : plugin.getServer().getOnlinePlayers()) {
            boolean sees = BukkitServerThread.isFolia()
                    ? PlayerNameVisibility.canSeeTarget(player, candidate)
                    : PlayerNameVisibility.canSee(player, candidate);
            if (candidate != null && sees && candidate.getName() != null) {
                visible.add(candidate.getName());
            }
        }
        // Names are sorted without regard to case before joining with commas.
        visible.sort(Comparator.comparing(name -> name.toLowerCase(java.util.Locale.ROOT)));
        int max = plugin.getServer().getMaxPlayers();
        plugin.getMessageManager().send(player, Messages.MOD_FILTERED_LIST,
                "{online}", Integer.toString(visible.size()),
                "{max}", Integer.toString(max),
                "{players}", String.join(", ", visible));
    }

    /* ------------------------------------------------------------------
       Helpers
       ------------------------------------------------------------------ */

    /**
     * True for {@link Lidded} states and, by material name, for chests,
     * trapped chests, barrels and shulker boxes.
     */
    private boolean isAudibleLiddedContainer(Material material, BlockState displayedState) {
        // The Lidded check comes first; the material names cover chest-like blocks whose state may
        // not implement Lidded, and endsWith covers every shulker box colour.
        if (displayedState instanceof Lidded) return true;
        if (material == null) return false;
        String name = material.name();
        return name.equals("CHEST") || name.equals("TRAPPED_CHEST")
                || name.equals("BARREL") || name.endsWith("SHULKER_BOX");
    }

    /** Opens a detached copy of the container's contents. */
    private void openSilentContainerMirror(Player player, Container container) {
        // A detached mirror is opened, so the real container is never opened.
        Inventory source = container.getInventory();
        // Round up to whole rows of nine, between 9 and 54 slots.
        int size = Math.max(9, Math.min(54, ((source.getSize() + 8) / 9) * 9));
        Server server = plugin.getServer();
        Inventory view = server == null
                ? Bukkit.createInventory(SilentContainerHolder.INSTANCE, size, "Silent Container View")
                : server.createInventory(SilentContainerHolder.INSTANCE, size, "Silent Container View");
        ItemStack[] contents = source.getContents();
        if (contents != null) {
            for (int i = 0; i < Math.min(size, contents.length); i++) {
                // Items are cloned, so the mirror never shares stacks with the real container;
                // slots beyond the mirror size are dropped.
                if (contents[i] != null) view.setItem(i, contents[i].clone());
            }
        }
        player.openInventory(view);
        plugin.getMessageManager().send(player, Messages.VANISH_SILENT_CONTAINER);
    }

    private String actorName(CommandSender actor) {
        // Players are named by their own name; any other sender gets the console label from the
        // message manager, or a fixed fallback without one.
        if (actor instanceof Player player) return player.getName();
        return plugin.getMessageManager() != null
                ? plugin.getMessageManager().resolve(Messages.MSG_CONSOLE_NAME) : "Console";
    }

    private void logAudit(String action, String actor, @Nullable UUID target,
                          @Nullable String targetName, String detail) {
        // Names pass through MessagingService.safeName before being written to the log, and a null
        // target shows as none.
        plugin.logger().info("Moderation audit action=" + action
                + " actor=" + MessagingService.safeName(actor)
                + " target=" + (targetName == null ? "none" : MessagingService.safeName(targetName))
                + " uuid=" + (target == null ? "none" : target)
                + " " + detail);
    }

    /** Runs the task on the server thread unless closed; runs it directly without a scheduler. */
    private void runOnServer(Runnable task) {
        // closed is checked both when the task is submitted and when it runs. Without a scheduler
        // the task runs at once on the caller's thread, which may be the storage executor.
        if (closed) return;
        if (plugin.getScheduler() != null) {
            plugin.getScheduler().runOnServer(() -> {
                if (!closed) task.run();
            });
        } else {
            task.run();
        }
    }

    /** Marks the read-only mirror inventory opened for silent container views. */
    public static final class SilentContainerHolder implements InventoryHolder {
        /**
         * One shared marker instance; the click and drag handlers check only this holder type.
         */
        public static final SilentContainerHolder INSTANCE = new SilentContainerHolder();

        private SilentContainerHolder() {
        }

        @Override
        @NotNull
        public Inventory getInventory() {
            // No real inventory backs this holder, so asking it for one always throws.
            throw new UnsupportedOperationException(
                    "SilentContainerHolder is a virtual read-only view");
        }
    }
}
