/*
 * Builds the preference storage stack at enable and ties each session's lifetime to a connection
 * through generation numbers. The repository is migrated first, then a laned store is built over
 * it, then sessions over that store. A generation returned by sessions.begin sits in
 * loginGenerations from pre-login until join, then in connectionGenerations until quit, where it
 * goes back to sessions.end. A repeating sweep ends the generations whose join never came.
 * Defaults live in a volatile field read through a supplier, so a reload swaps them without
 * rebuilding the sessions. Every accessor and handler needs onEnable to have run first.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.message.SoundSettings;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceDefaults;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.PreferenceRepository;
import codes.castled.allium.preference.PreferenceSessions;
import codes.castled.allium.preference.PreferenceStore;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Loads, caches and stores player preferences. A session is begun at pre-login (with a short, bounded wait
 * for its load), bound to the connection at join, and ended at quit. Logins that never reach the join event
 * are swept periodically.
 */
public final class PreferencesModule extends AbstractModule implements Listener {

    /** How long the [preferences.load-slow] fault stalls a load. */
    public static final long SLOW_LOAD_FAULT_MILLIS = 6000L;

    private PreferenceRepository repository;
    private PreferenceStore store;
    private PreferenceSessions sessions;
    /**
     * Volatile because the reload path writes it while session code reads it through the supplier
     * given at enable. A reload replaces the whole object and never edits it in place.
     */
    private volatile PreferenceDefaults defaults;
    /**
     * Clamped into [0, 10000] at enable; 0 turns the pre-login wait off entirely.
     */
    private long preloadWaitMillis;
    /** Budget for draining the store on disable. */
    private long shutdownTimeoutMillis;
    /** Each open login's generation paired with its open time; the timestamp lets a sweep spot logins that died before any join. */
    private final Map<UUID, long[]> loginGenerations = new ConcurrentHashMap<>();
    /**
     * Null until onEnable schedules it, which is why onDisable checks it before cancelling.
     */
    private TaskHandle sweeper;
    /** The generation a connection holds is kept weakly so an entry cannot outlive the connection it describes. */
    private final Map<Player, Long> connectionGenerations = Collections.synchronizedMap(new WeakHashMap<>());

    public PreferencesModule(final PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "preferences";
    }

    @Override
    public void onEnable() {
        final ConfigurationSection section = this.plugin.getConfig().getConfigurationSection("preferences");
        this.defaults = readDefaults(section);
        // Out-of-range values are clamped rather than rejected: 15000 becomes 10000 and -5 becomes
        // 0.
        this.preloadWaitMillis = section == null
                ? 2000L : Math.max(0L, Math.min(10000L, section.getLong("preload-wait-millis", 2000L)));
        // A configured capacity below 16 is raised to 16, so a setting of 4 yields 16.
        final int queueCapacity = section == null ? 512
                : Math.max(16, section.getInt("storage.queue-capacity", 512));
        // Clamped into [0, 120000] the same way; this value bounds how long onDisable waits for
        // queued writes.
        this.shutdownTimeoutMillis = section == null
                ? 10000L
                : Math.max(0L, Math.min(120000L, section.getLong("storage.shutdown-timeout-millis", 10000L)));
        final PreferenceSessions.RetryPolicy policy = readRetry(section);

        // The dialect decides the lane count and is also passed to the repository. A mysql-lanes
        // setting of 0 or less still yields one lane, since max(1, 0) = 1.
        final SqlDialect dialect = this.plugin.getDatabaseManager().dialect();
        // SQLite gets a single storage lane; MySQL gets the configured lane count, at least one.
        final int lanes = dialect == SqlDialect.SQLITE
                ? 1
                : Math.max(1, section == null ? 4 : section.getInt("storage.mysql-lanes", 4));

        this.repository = new PreferenceRepository(this.plugin.getDatabaseManager().connectionSource(),
                dialect, System::currentTimeMillis);
        final int version;
        try {
            // migrate runs before the store exists and returns the schema version, which is used
            // only in the enable log line. A SQLException becomes an IllegalStateException, so the
            // enable fails instead of running without storage.
            version = this.repository.migrate();
        } catch (final SQLException ex) {
            throw new IllegalStateException("preferences storage is unavailable: " + ex.getMessage(), ex);
        }
        // The load hook runs before each load and hosts the preference fault injections.
        this.store = new PreferenceStore(this.repository, lanes, queueCapacity, uuid -> {
            if (FaultInjection.trip("preferences.load-fail")) {
                throw new IllegalStateException("fault injection: preference load failed");
            }
            // The 6000 ms stall outlasts the default 2000 ms pre-login wait, so with default
            // settings a stalled player joins before the load has finished.
            if (FaultInjection.trip("preferences.load-slow")) {
                try {
                    Thread.sleep(SLOW_LOAD_FAULT_MILLIS);
                } catch (final InterruptedException ex) {
                    // Restore the flag and let the load end early.
                    Thread.currentThread().interrupt();
                }
            }
        }, this.plugin.getScheduler()::boundedPool);
        // Defaults are passed as a supplier over the volatile field, so sessions see a reload's
        // values without being rebuilt. Warnings go to the plugin logger, and any delayed task the
        // sessions request runs through runAsyncLater with its delay in milliseconds.
        this.sessions = new PreferenceSessions(this.store, () -> this.defaults,
                this.plugin.logger()::warning, policy,
                (task, millis) -> this.plugin.getScheduler().runAsyncLater(task, millis));

        // Listeners are registered only after the store and sessions exist, because every handler
        // dereferences sessions.
        this.plugin.getServer().getPluginManager()
                .registerEvents(this, PluginStart.bukkitPlugin(this.plugin));
        // Players already online when the module enables joined before anything listened for them.
        for (final Player online : Bukkit.getOnlinePlayers()) {
            // Each of these players gets a fresh generation stored directly as a connection
            // generation. They never pass through loginGenerations, yet their quit still ends the
            // session like any other.
            this.connectionGenerations.put(online, this.sessions.begin(online.getUniqueId()));
        }
        // Logins that die before reaching the join event leave a session open; sweep them periodically.
        this.sweeper = this.plugin.getScheduler().repeatOnServer(() -> {
            this.sweepAbandonedLogins();
            return true;
        }, 30_000L, 30_000L);
        this.plugin.logger().info("Preferences enabled: " + dialect + " schema v" + version + ", "
                + lanes + " storage lane(s), defaults " + this.defaults
                + ", pre-login wait " + this.preloadWaitMillis + " ms, load retries "
                + policy.retries() + ", shutdown timeout " + this.shutdownTimeoutMillis + " ms.");
    }

    /**
     * Re-reads the defaults block from the current config. Returns the values now in force.
     */
    public PreferenceDefaults reloadDefaults() {
        // Reads plugin.getConfig() at call time, so it picks up whatever configuration the plugin
        // holds at that moment. The assignment is a single volatile write, so readers see either
        // the old defaults or the new ones whole.
        final ConfigurationSection section = this.plugin.getConfig().getConfigurationSection("preferences");
        this.defaults = readDefaults(section);
        return this.defaults;
    }

    /**
     * Reads the load retry settings, clamping out-of-range values: retries into [0, 10], the first delay
     * into [50, 60000] and the maximum delay into [first delay, 300000].
     */
    private PreferenceSessions.RetryPolicy readRetry(final ConfigurationSection section) {
        // A missing preferences section or load-retry block yields the built-in policy: 4 retries,
        // a 1000 ms first delay and a 15000 ms maximum.
        final ConfigurationSection retry = section == null ? null : section.getConfigurationSection("load-retry");
        final int retries = retry == null ? 4 : Math.max(0, Math.min(10, retry.getInt("retries", 4)));
        final long base = retry == null ? 1000L : Math.max(50L,
                Math.min(60000L, retry.getLong("first-delay-millis", 1000L)));
        // The maximum is floored at the already clamped first delay. For example, a first delay of
        // 5000 with max-delay-millis of 2000 gives a maximum of 5000.
        final long max = retry == null ? 15000L : Math.max(base,
                Math.min(300000L, retry.getLong("max-delay-millis", 15000L)));
        return new PreferenceSessions.RetryPolicy(retries, base, max);
    }

    /**
     * Reads every default; a missing block or key means true.
     */
    private PreferenceDefaults readDefaults(final ConfigurationSection section) {
        final ConfigurationSection d = section == null ? null : section.getConfigurationSection("defaults");
        // The fallback volume comes from the message sound settings.
        final double messageFallbackVolume = SoundSettings.read(this.plugin.getConfig(),
                        this.plugin.logger()::warning)
                .messageFallbackVolume();
        // Each flag is true unless the block exists and sets the key to false. The volume is the
        // only value that does not come from this block.
        return new PreferenceDefaults(
                d == null || d.getBoolean("accept-messages", true),
                d == null || d.getBoolean("accept-payments", true),
                d == null || d.getBoolean("accept-teleport-requests", true),
                messageFallbackVolume,
                d == null || d.getBoolean("pvp-enabled", true));
    }

    /**
     * Prepares the session from the pre-login thread, where waiting is allowed, and waits briefly for its load.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(final AsyncPlayerPreLoginEvent event) {
        // MONITOR runs after the other listeners have set the result, so a login denied elsewhere
        // never opens a session.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        final UUID uuid = event.getUniqueId();
        // The open time uses System.nanoTime, a monotonic clock, so the sweep's age check is not
        // skewed by wall-clock changes. A second pre-login for the same UUID replaces the earlier
        // entry.
        this.loginGenerations.put(uuid, new long[] {this.sessions.begin(uuid), System.nanoTime()});
        if (this.preloadWaitMillis <= 0) {
            return;
        }
        try {
            // Blocks only this asynchronous pre-login thread, and for at most preloadWaitMillis;
            // whatever the outcome, the login continues.
            this.sessions.whenReady(uuid).get(this.preloadWaitMillis, TimeUnit.MILLISECONDS);
        } catch (final TimeoutException ex) {
            // Joining proceeds without the load.
        } catch (final Exception ignored) {
            // A failed wait still ends: joining proceeds there too.
        }
    }

    /**
     * LOWEST runs before the other join listeners, so the connection's generation is bound before
     * they can read the player's preferences.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        final UUID uuid = event.getPlayer().getUniqueId();
        // remove hands the pre-login generation over exactly once. When no entry exists, for
        // example because the sweep already ended it, a fresh session is begun here instead.
        final long[] login = this.loginGenerations.remove(uuid);
        this.connectionGenerations.put(event.getPlayer(),
                login == null ? this.sessions.begin(uuid) : login[0]);
    }

    /** Closes the sessions of logins that never reached the join event, after a 60-second grace period. */
    private void sweepAbandonedLogins() {
        // Ages are compared in nanoseconds: an entry opened 45 s ago has login[1] >= cutoff and is
        // kept, while one opened 75 s ago is eligible.
        final long cutoff = System.nanoTime() - TimeUnit.SECONDS.toNanos(60);
        this.loginGenerations.forEach((uuid, login) -> {
            // An online player is skipped even when the entry is old, since their entry may still
            // be claimed by join.
            if (login[1] >= cutoff || Bukkit.getPlayer(uuid) != null) {
                return;
            }
            // Only the exact entry seen here is removed and ended.
            if (this.loginGenerations.remove(uuid, login)) {
                // A concurrent pre-login can replace the array, and join can remove it. Matching
                // the array instance keeps the sweep from ending a generation that is now owned
                // elsewhere.
                this.sessions.end(uuid, login[0]);
            }
        });
    }

    /**
     * MONITOR lets the other quit listeners run first, while the session still exists.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // Removal is keyed by the Player object; a player with no bound generation ends nothing
        // here.
        final Long generation = this.connectionGenerations.remove(event.getPlayer());
        if (generation != null) {
            this.sessions.end(event.getPlayer().getUniqueId(), generation);
        }
    }

    @Override
    public void onDisable() {
        // Unregistering first stops new pre-logins and joins from opening sessions while the store
        // drains.
        HandlerList.unregisterAll(this);
        if (this.sweeper != null) {
            this.sweeper.cancel();
        }
        if (this.store != null) {
            // Announce the backlog before waiting.
            final int pending = this.store.pending();
            if (pending > 0) {
                this.plugin.logger().info("Saving preferences: finishing " + pending
                        + " queued storage task(s), waiting up to " + this.shutdownTimeoutMillis + " ms.");
            }
            // close waits up to shutdownTimeoutMillis. The report is inspected only when the close
            // did not complete, so dropped loads are logged only in that case.
            final PreferenceStore.CloseReport report = this.store.close(this.shutdownTimeoutMillis);
            if (!report.completed()) {
                this.plugin.logger().warning("Preference storage did not finish within "
                        + this.shutdownTimeoutMillis + " ms. " + report.lostWrites().size()
                        + " preference write(s) were not saved"
                        + (report.inProgressWrites().isEmpty() ? "."
                        : ", and " + report.inProgressWrites().size() + " may or may not have been saved:"));
                report.lostWrites().forEach(task -> this.plugin.logger().warning("  not saved: " + task));
                report.inProgressWrites().forEach(task -> this.plugin.logger().warning(
                        "  in progress, outcome unknown: " + task));
                if (report.droppedLoads() > 0) {
                    this.plugin.logger().info(report.droppedLoads() + " queued preference load(s) were dropped.");
                }
            }
        }
        // The maps are cleared last, so a later onEnable starts from empty maps.
        this.loginGenerations.clear();
        this.connectionGenerations.clear();
    }

    /**
     * Delegates straight to sessions, so it needs onEnable to have run.
     */
    public PreferenceSessions.Acceptance acceptance(final UUID uuid, final PreferenceKey key) {
        return this.sessions.acceptance(uuid, key);
    }

    /** The player's effective preferences, if a session view exists. */
    public Optional<EffectivePreferences> effective(final UUID uuid) {
        // Empty when sessions has no view for this UUID; otherwise it holds that view's effective
        // preferences.
        return this.sessions.view(uuid).map(PreferenceSessions.View::effective);
    }

    public PreferenceSessions sessions() {
        return this.sessions;
    }

    public PreferenceRepository repository() {
        return this.repository;
    }

    public PreferenceDefaults defaults() {
        return this.defaults;
    }

    @Override
    public int reloadOrder() {
        // 45 places this module before the teleport module's 50 in the reload order.
        return 45;
    }

    /** Re-reads the defaults when the reload is applied. */
    @Override
    public ReloadCoordinator.Prepared prepareReload(final FileConfiguration stagedConfig) {
        // The staged config is not read. When applied, the step calls reloadDefaults, which reads
        // plugin.getConfig() at that moment.
        return ReloadCoordinator.Prepared.of(() -> {
            final PreferenceDefaults defaults = this.reloadDefaults();
            this.plugin.logger().info("Preference defaults reloaded: " + defaults);
        });
    }
}
