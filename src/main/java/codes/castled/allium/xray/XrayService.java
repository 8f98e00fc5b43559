/*
 * Connects the OreTracker listener to stored ore history and writes each detection on the storage
 * executor. When alerts apply, the resulting window is announced on the server thread to permitted
 * staff, the console and the Discord xray feed. Command reads go through query on the same
 * executor and come back via reply on the sender's thread, after permission and online checks.
 * settings is volatile and replaced by reload, so the tracker and commands pick up new rules
 * without locking. The closed flag, set first in close, blocks new work and silences replies and
 * alerts from tasks still running.
 */
package codes.castled.allium.xray;

import codes.castled.allium.PluginStart;
import codes.castled.allium.discord.DiscordFeeds;
import codes.castled.allium.discord.StaffFeeds;
import codes.castled.allium.discord.StaffPost;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Coordinates tracking, storage, staff alerts and Discord notifications for xray. */
public final class XrayService implements AutoCloseable {
    /**
     * Players need this permission to receive in-game alerts.
     */
    static final String ALERTS = "allium.xray.alerts";

    /**
     * A byte under this key in the player's persistent data means alerts are muted. An absent key
     * means enabled, so players receive alerts by default and the choice is kept with the player's
     * data.
     */
    private static final NamespacedKey MUTED =
        new NamespacedKey("allium", "xray_alerts_muted");

    private final PluginStart plugin;
    private final OreHistory history;
    private final StaffFeeds feeds;
    private final ThreadPoolExecutor io;
    private final OreTracker tracker;
    /**
     * Holds the time of the last logged warning, used by warn for rate limiting.
     */
    private final AtomicLong lastWarning = new AtomicLong();
    private volatile XraySettings settings;
    private volatile boolean closed;

    public XrayService(PluginStart plugin, OreHistory history, StaffFeeds feeds,
        XraySettings settings) {
        this.plugin = plugin;
        this.history = history;
        this.feeds = feeds;
        this.settings = settings;
        // Every history read and write goes through this pool, so a rejection shows up as submit
        // returning false.
        this.io = plugin.getScheduler().boundedPool("Allium-Xray", 1, 2048);
        // The tracker gets a settings supplier instead of a snapshot, so it always reads the value
        // most recently set by reload.
        this.tracker = new OreTracker(plugin, this::settings, this::record);
    }

    public void start() {
        // Detection begins only once start is called; close unregisters the listener.
        plugin.getServer().getPluginManager().registerEvents(
            tracker, PluginStart.bukkitPlugin(plugin));
    }

    public void reload(XraySettings settings) {
        this.settings = settings;
        feeds.reload();
    }

    XraySettings settings() { return settings; }

    boolean alerts(Player player, Boolean requested) {
        PersistentDataContainer data = player.getPersistentDataContainer();
        // A null request flips the stored state. For example, a player who is currently muted
        // becomes enabled.
        boolean enabled = requested != null ? requested : !alertsEnabled(player);
        if (enabled) {
            data.remove(MUTED);
        } else {
            data.set(MUTED, PersistentDataType.BYTE, (byte) 1);
        }
        return enabled;
    }

    private static boolean alertsEnabled(Player player) {
        return !player.getPersistentDataContainer().has(
            MUTED, PersistentDataType.BYTE);
    }

    <T> void query(CommandSender sender, String permission, Query<T> query,
        Consumer<T> callback) {
        // If the task cannot be queued, because the service is closed or the pool rejected it, the
        // sender is told storage failed right away.
        boolean accepted = submit(() -> {
            try {
                T result = query.read(history);
                reply(sender, permission, () -> callback.accept(result));
            } catch (SQLException | RuntimeException exception) {
                warn("Could not read mining history: " + exception.getMessage());
                reply(sender, permission, () -> plugin.getMessageManager()
                    .send(sender, Messages.XRAY_STORAGE_FAILED));
            }
        });
        if (!accepted) {
            reply(sender, permission, () -> plugin.getMessageManager()
                .send(sender, Messages.XRAY_STORAGE_FAILED));
        }
    }

    void reply(CommandSender sender, String permission, Runnable action) {
        if (closed) return;
        // Runs on the sender's thread and re-checks that the sender may still receive the reply.
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, () -> {
            // The checks run again at execution time, because permission or online state may have
            // changed since scheduling.
            if (closed || !sender.hasPermission(permission)) return;
            if (sender instanceof Player player && !player.isOnline()) return;
            action.run();
        }, () -> { }, 0L);
    }

    private boolean record(OreTracker.Detection detection) {
        boolean accepted = submit(() -> {
            OreHistory.Mining mining = detection.mining();
            XraySettings.Rule rule = detection.rule();
            boolean alerts = detection.settings().alerts();
            // A window of zero is passed when alerts are off or the rule has no positive
            // threshold.
            int window = alerts && rule.threshold() > 0 ? rule.seconds() : 0;
            try {
                OreHistory.Window result = history.record(mining, window);
                boolean exceeded = crossesThreshold(mining, result, rule.threshold());
                // An announcement needs alerts on and at least one ore found, plus either a
                // threshold just crossed or discovery alerts enabled on the rule.
                if (alerts && mining.found() > 0
                    && (exceeded || rule.discoveryAlerts()) && !closed) {
                    // Announcing moves back to the server thread, since it walks online players
                    // and sends messages.
                    plugin.getScheduler().runOnServer(() ->
                        announce(detection, result, exceeded));
                }
            } catch (SQLException exception) {
                warn("Could not save ore mining data: " + exception.getMessage());
            }
        });
        // While shutting down, rejected records are expected, so the warning is logged only when
        // the service is still open.
        if (!accepted && !closed) {
            warn("The ore storage queue is full. A mining record was dropped.");
        }
        return accepted;
    }

    /** True only for the mining event that first crosses the configured ore threshold. */
    static boolean crossesThreshold(OreHistory.Mining mining,
        OreHistory.Window result, int threshold) {
        // Example with threshold 10: a mining event of 3 that brings the window to 12 returns
        // true, since 12 - 3 = 9 is below 10. A following event of 1 bringing it to 13 returns
        // false, since 13 - 1 = 12 is not below 10.
        return mining.found() > 0 && threshold > 0
            && result.found() >= threshold
            && result.found() - mining.found() < threshold;
    }

    private void announce(OreTracker.Detection detection, OreHistory.Window window,
        boolean exceeded) {
        // The current settings are checked again, since a reload may have turned alerts off after
        // the record was queued.
        if (closed || !settings.alerts()) return;
        OreHistory.Mining mining = detection.mining();
        XraySettings.Rule rule = detection.rule();
        String ore = rule.name();
        // A rapid alert reports the window total, while a single discovery reports this event's
        // count.
        long count = exceeded ? window.found() : mining.found();
        long receivedAt = mining.time();
        // Elapsed time is measured from the window start. For example, a start at 1000 ms and this
        // event at 4500 ms gives 3 seconds, with a floor of 1 so the message never reads 0.
        long seconds = Math.max(1L, (receivedAt - window.firstAt()) / 1000L);
        Messages key = exceeded ? Messages.XRAY_RAPID
            : mining.tnt() ? Messages.XRAY_TNT : Messages.XRAY_DISCOVERY;
        String[] values = {
            "{player}", mining.name(), "{count}", Long.toString(count),
            "{ore}", ore, "{world}", mining.site().world(),
            "{coordinates}", mining.site().coordinates(),
            "{seconds}", Long.toString(seconds)
        };
        // The online players are copied first, and each message is scheduled on the thread that
        // owns that player. Online state, permission and mute are rechecked when the message
        // actually runs.
        for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            BukkitServerThread.onOwner(plugin, plugin.getScheduler(), player, () -> {
                if (!closed && player.isOnline()
                    && player.hasPermission(ALERTS) && alertsEnabled(player)) {
                    plugin.getMessageManager().send(player, key, values);
                }
            });
        }
        if (settings.consoleAlerts()) {
            plugin.getMessageManager().send(
                plugin.getServer().getConsoleSender(), key, values);
        }
        // Rapid alerts always go to Discord, while single discoveries go only when
        // discordDiscoveries is enabled.
        if (exceeded || settings.discordDiscoveries()) {
            feeds.post(DiscordFeeds.Feed.XRAY, post(
                mining, ore, count, seconds, exceeded));
        }
    }

    private static StaffPost post(OreHistory.Mining mining, String ore,
        long count, long seconds, boolean exceeded) {
        ArrayList<StaffPost.Field> fields = new ArrayList<>(List.of(
            new StaffPost.Field("Player", mining.name(), true),
            new StaffPost.Field("Ore", ore, true),
            new StaffPost.Field("Blocks found", Long.toString(count), true),
            new StaffPost.Field("Location",
                mining.site().world() + " (" + mining.site().coordinates() + ")", false),
            new StaffPost.Field("Method", mining.tnt() ? "TNT" : "Mining", true)));
        // The elapsed field is added only to rapid posts, where it reflects the window length.
        if (exceeded) fields.add(new StaffPost.Field("Elapsed", seconds + "s", true));
        return new StaffPost(
            exceeded ? "Rapid ore discoveries" : "Ore discovery",
            exceeded ? 15105570 : 2600544, fields, null, Instant.ofEpochMilli(mining.time()));
    }

    private boolean submit(Runnable task) {
        if (closed) return false;
        try {
            io.execute(task);
            return true;
        } catch (RejectedExecutionException exception) {
            return false;
        }
    }

    /**
     * At most one warning is logged per minute. compareAndSet ensures only one of several
     * concurrent callers logs, and the rest are dropped.
     */
    private void warn(String message) {
        long now = System.currentTimeMillis();
        long previous = lastWarning.get();
        if (now - previous >= 60_000L && lastWarning.compareAndSet(previous, now)) {
            plugin.logger().warning("Xray: " + message);
        }
    }

    @Override
    public void close() {
        // closed is set first so new submissions fail immediately and tasks still running skip
        // their replies and announcements.
        closed = true;
        HandlerList.unregisterAll(tracker);
        io.shutdown();
        try {
            // Queued work gets up to three seconds to finish, after which it is cancelled and the
            // count of dropped tasks is logged.
            if (!io.awaitTermination(3, TimeUnit.SECONDS)) {
                int dropped = io.shutdownNow().size();
                plugin.logger().warning(
                    "Xray storage did not finish before shutdown. Pending operations dropped: "
                        + dropped);
            }
        } catch (InterruptedException exception) {
            io.shutdownNow();
            // The interrupt flag is restored so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @FunctionalInterface
    interface Query<T> {
        T read(OreHistory history) throws SQLException;
    }
}
