/*
 * Runs timed announcements taken from sections of a text file and also sends one-off
 * announcements. `reload` reads settings, builds a fresh Schedule (settings plus rotation) and
 * starts a repeating task. Each run of that task calls `turn` with the captured schedule; `turn`
 * checks the minimum player count, then `finishTurn` picks a section name and `send` delivers it
 * to players and the console. Schedule identity, the stopped flag and the `pendingMinimum` counter
 * act as generation tokens, so callbacks queued before a reload or stop do nothing. On Folia each
 * player is handled on its owning thread, so counting and delivery run asynchronously.
 */
package codes.castled.allium.broadcast;

import codes.castled.allium.PluginStart;
import codes.castled.allium.customtext.CustomTextDocument;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.InteractiveText;
import codes.castled.allium.text.TextFile;
import codes.castled.allium.text.TextSender;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class BroadcastService {
    public static final String FILE = "broadcasts.txt";
    public static final String PERMISSION_RECEIVE = "allium.broadcasts.receive";
    public static final long MIN_INTERVAL_SECONDS = 10;
    /**
     * 24 * 60 * 60 = 86400 seconds, one day.
     */
    public static final long MAX_INTERVAL_SECONDS = 24 * 60 * 60;

    private final PluginStart plugin;
    private final TextFile file;
    /**
     * Replaced as a whole on every reload and compared by reference to detect callbacks from an
     * older schedule.
     */
    private volatile Schedule schedule;
    /**
     * The countdown for the Folia player check in progress, or null when none is pending.
     * Callbacks compare it by identity to know whether they are still current.
     */
    private volatile AtomicInteger pendingMinimum;
    private volatile boolean stopped;
    private TaskHandle task = TaskHandle.NONE;

    private record Schedule(Settings settings, BroadcastRotation rotation) {}

    public record Settings(
        boolean enabled,
        long intervalSeconds,
        BroadcastRotation.Order order,
        int minimumPlayers
    ) {
        static Settings read(final FileConfiguration config, final Consumer<String> warning) {
            long interval = config.getLong("broadcasts.interval-seconds", 300);
            // Out-of-range values are clamped, not rejected. For example, 5 becomes 10 and 100000
            // becomes 86400, each with a warning.
            if (interval < MIN_INTERVAL_SECONDS || interval > MAX_INTERVAL_SECONDS) {
                warning.accept("broadcasts.interval-seconds must be " + MIN_INTERVAL_SECONDS + "-" + MAX_INTERVAL_SECONDS
                    + "; using " + Math.max(MIN_INTERVAL_SECONDS, Math.min(MAX_INTERVAL_SECONDS, interval)));
                interval = Math.max(MIN_INTERVAL_SECONDS, Math.min(MAX_INTERVAL_SECONDS, interval));
            }

            final String rawOrder = config.getString("broadcasts.order", "sequential");
            // The fallback lambda runs only for unrecognised values; it logs once and uses
            // sequential.
            final BroadcastRotation.Order order = BroadcastRotation.Order.parse(rawOrder).orElseGet(() -> {
                warning.accept("broadcasts.order must be sequential or random, not '" + rawOrder + "'; using sequential");
                return BroadcastRotation.Order.SEQUENTIAL;
            });

            // Negative values become 0, which means no players are required.
            final int minimumPlayers = Math.max(0, config.getInt("broadcasts.minimum-players", 1));
            return new Settings(config.getBoolean("broadcasts.enabled", false), interval, order, minimumPlayers);
        }
    }

    public BroadcastService(final PluginStart plugin) {
        this.plugin = plugin;
        this.file = new TextFile(plugin, FILE);
    }

    public void start() {
        this.file.installDefault();
        reload();
    }

    public synchronized void reload() {
        // The old repeating task is cancelled first so two timers never run at once.
        this.task.cancel();
        final Settings settings = Settings.read(this.plugin.getConfig(), this.plugin.logger()::warning);
        // A new rotation means every reload restarts the sequence with no previous pick.
        final Schedule schedule = new Schedule(
            settings,
            new BroadcastRotation(settings.order(), ThreadLocalRandom.current())
        );
        this.schedule = schedule;
        // Clearing the counter makes any Folia count still in flight from the old schedule ignore
        // itself.
        this.pendingMinimum = null;
        this.stopped = false;
        if (!settings.enabled()) {
            this.task = TaskHandle.NONE;
            return;
        }

        // For example, 300 seconds gives 300000 ms, used as both the initial delay and the period.
        // The first announcement therefore comes one full interval after a reload.
        final long intervalMilliseconds = settings.intervalSeconds() * 1_000;
        this.task = this.plugin.getScheduler().repeatOnServer(
            () -> {
                // Passes the local schedule rather than the field, so a run after a reload fails
                // the identity checks in `finishTurn`.
                turn(schedule);
                return true;
            },
            intervalMilliseconds,
            intervalMilliseconds
        );
    }

    public synchronized void stop() {
        // The flag is set before cancelling so callbacks already queued see the stop.
        this.stopped = true;
        this.pendingMinimum = null;
        this.task.cancel();
        this.task = TaskHandle.NONE;
    }

    public Settings settings() {
        return this.schedule.settings();
    }
    public TextFile file() { return this.file; }

    /**
     * Keeps only section names whose primary name is themselves, so each announcement is listed
     * once and aliases are skipped. With no document loaded the list is empty and `next` returns
     * empty.
     */
    public List<String> broadcasts() {
        final CustomTextDocument document = this.file.document();
        if (document == null) return List.of();
        return document.sectionNames().stream()
            .filter(name -> document.primaryName(name).map(name::equals).orElse(false))
            .toList();
    }

    private void turn(final Schedule schedule) {
        final List<Player> candidates = List.copyOf(this.plugin.getServer().getOnlinePlayers());
        final int requiredCount = schedule.settings().minimumPlayers();
        // Off Folia, visible players are counted directly. For example, a minimum of 2 with three
        // online and one vanished gives 2, so the turn proceeds. Passing null matches the
        // always-null counter.
        if (!BukkitServerThread.isFolia()) {
            final long eligible = candidates.stream()
                .filter(player -> !PlayerNameVisibility.isVanished(player))
                .count();
            if (eligible >= requiredCount) finishTurn(schedule, null);
            return;
        }
        if (requiredCount == 0) {
            finishTurn(schedule, null);
            return;
        }
        // If fewer players are online than required, the count cannot be reached even before
        // vanish checks, so the turn is skipped and this schedule's leftover counter is cleared.
        if (candidates.size() < requiredCount) {
            synchronized (this) {
                if (this.schedule == schedule) this.pendingMinimum = null;
            }
            return; // Environment-level pre-screen only; each player callback checks its actual owner.
        }

        // The counter starts at the minimum, and each visible player decrements it on that
        // player's own thread. The decrement that reaches zero schedules `finishTurn`. For
        // example, with a minimum of 2 and three visible players, the second decrement hits 0 and
        // the third goes to -1 and does nothing. The counter is registered under the lock so a
        // concurrent reload or stop is not overwritten.
        final AtomicInteger remaining = new AtomicInteger(requiredCount);
        synchronized (this) {
            if (this.stopped || this.schedule != schedule) return;
            this.pendingMinimum = remaining;
        }
        for (final Player candidate : candidates) {
            onPlayer(candidate, player -> {
                if (this.pendingMinimum != remaining || PlayerNameVisibility.isVanished(player)) return;
                if (remaining.decrementAndGet() == 0) {
                    this.plugin.getScheduler().runOnServer(() -> finishTurn(schedule, remaining));
                }
            });
        }
    }

    private void finishTurn(final Schedule schedule, final AtomicInteger expected) {
        Optional<String> selected;
        synchronized (this) {
            // All three tokens must match. Clearing the counter means only one `finishTurn` per
            // countdown gets past this point.
            if (this.stopped || this.schedule != schedule || this.pendingMinimum != expected) return;
            this.pendingMinimum = null;
            // Selection happens under the lock together with the checks; sending happens outside
            // it.
            selected = schedule.rotation().next(broadcasts());
        }
        selected.ifPresent(name -> send(name, schedule));
    }

    public Optional<String> next() {
        // Manual selection advances the same rotation the timer uses, so it affects what the timer
        // shows next.
        return this.schedule.rotation().next(broadcasts());
    }

    public boolean send(final String sectionName) {
        // A null schedule ties the send only to the stopped flag, not to a particular reload.
        return send(sectionName, null);
    }

    private boolean send(final String sectionName, final Schedule requestedSchedule) {
        if (!canSend(requestedSchedule)) return false;
        final CustomTextDocument document = this.file.document();
        final List<String> lines = document == null ? null : document.section(sectionName).orElse(null);
        // A missing document, an unknown section or an empty section returns false and sends
        // nothing.
        if (lines == null || lines.isEmpty()) return false;
        final TextFile.Delivery delivery = this.file.delivery(lines);
        for (final Player candidate : List.copyOf(this.plugin.getServer().getOnlinePlayers())) {
            // The condition re-checks stop, reload and the receive permission at delivery time on
            // the player's thread.
            onPlayer(candidate, player -> delivery.send(
                player,
                () -> canSend(requestedSchedule) && player.hasPermission(PERMISSION_RECEIVE)
            ));
        }
        final ConsoleCommandSender console = this.plugin.getServer().getConsoleSender();
        // The console gets every announcement sent, with no permission check.
        BukkitServerThread.onOwner(
            this.plugin,
            this.plugin.getScheduler(),
            console,
            () -> delivery.send(console, () -> canSend(requestedSchedule))
        );
        // True means delivery was scheduled, not that anyone received it.
        return true;
    }

    private boolean canSend(final Schedule requestedSchedule) {
        return !this.stopped && (requestedSchedule == null || this.schedule == requestedSchedule);
    }

    /**
     * On Folia the action runs later on the player's owning thread with no delay, and is skipped
     * if the player has left or the service has stopped. Elsewhere it runs at once on the calling
     * thread.
     */
    private void onPlayer(final Player player, final Consumer<Player> action) {
        if (BukkitServerThread.isFolia()) {
            final ServerThread owner = BukkitServerThread.entity(this.plugin, player);
            this.plugin.getScheduler().runOn(
                owner,
                () -> {
                    if (player.isOnline() && !this.stopped) action.accept(player);
                },
                () -> {},
                0L
            );
        } else {
            action.accept(player);
        }
    }

    public void announce(final CommandSender sender, final String message) {
        announce(sender, message, null);
    }

    public void announce(final CommandSender sender, final String message, final World world) {
        final String formatted = this.plugin.getMessageManager().resolve(
            Messages.BROADCAST_FORMAT,
            "{message}", message,
            "{sender}", sender.getName()
        );
        // On Folia all online players are taken and the world is filtered inside each player's
        // callback. Elsewhere the world's own player list is used.
        final List<Player> targets = List.copyOf(
            world == null || BukkitServerThread.isFolia()
                ? this.plugin.getServer().getOnlinePlayers()
                : world.getPlayers()
        );
        for (final Player candidate : targets) {
            onPlayer(candidate, player -> {
                if (world != null && BukkitServerThread.isFolia() && player.getWorld() != world) return;
                // Players with a `spigot()` view get chat components; otherwise the formatted text
                // goes through `TextSender`.
                if (player.spigot() != null) {
                    player.spigot().sendMessage(InteractiveText.components(formatted));
                } else {
                    TextSender.send(player, InteractiveText.formatted(formatted));
                }
                this.plugin.getMessageManager().playSoundIfPresent(player, Messages.BROADCAST_FORMAT);
            });
        }
        // The log records the plain-text form of the formatted message.
        this.plugin.logger().info((world == null ? "Broadcast" : "Broadcast in " + world.getName()) + " by "
            + sender.getName() + ": " + InteractiveText.formatted(formatted).toPlainText());
    }
}
