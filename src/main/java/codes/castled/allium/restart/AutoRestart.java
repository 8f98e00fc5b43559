/*
 * Schedules server restarts from autorestart.yml, from a manual delay, or after a passed vote. A
 * repeating tick drives each restart: it runs pre-restart commands, broadcasts countdown marks and
 * sends a one-time Discord warning before stopping the server. Every scheduled Plan is checked by
 * reference in tick, so replacing or clearing plan makes an older task stop on its next run.
 * Mutable state is guarded by stateLock, while plan, settings and stopping are volatile for reads
 * outside it. Stopping kicks every player, on each player's entity scheduler under Folia, and an
 * atomic flag ensures shutdown is called once.
 */
package codes.castled.allium.restart;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.config.YamlFiles;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.TextFormatter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class AutoRestart implements SpecCommandHandler, AutoCloseable {

    private static final String PERMISSION = "allium.autorestart.";
    private static final List<String> VOTES = List.of("start", "yes", "no");
    private static final String USAGE = "/ar <help|time|now|stop|reload|vote>";

    private final PluginStart plugin;
    /**
     * Guards task, voteTask, shutdownFallback, lastSeconds, prepared, discordWarned and votes.
     * Handles are taken out under the lock and cancelled after leaving it.
     */
    private final Object stateLock = new Object();
    /**
     * Lets only the first of the kick-completion path and the delayed fallback call shutdown.
     */
    private final AtomicBoolean shutdownTriggered = new AtomicBoolean();
    /**
     * Null until a reload publishes parsed settings. Commands report a config error while it is
     * null.
     */
    private volatile RestartSettings settings;
    private volatile Plan plan;
    private TaskHandle task = TaskHandle.NONE;
    private TaskHandle voteTask = TaskHandle.NONE;
    private TaskHandle shutdownFallback = TaskHandle.NONE;
    /**
     * Seconds left at the previous tick, so each countdown mark is announced once, as the
     * remaining time passes it.
     */
    private long lastSeconds;
    /**
     * True once the pre-restart commands have run for the current plan. schedule resets it.
     */
    private boolean prepared;
    private boolean discordWarned;
    /**
     * Once set, schedule clears any plan instead of starting one, and no vote can be opened.
     */
    private volatile boolean stopping;
    /**
     * Null means no vote is open. Otherwise it maps player UUID to true for yes and false for no.
     */
    private Map<UUID, Boolean> votes;

    public AutoRestart(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.AUTORESTART;
    }

    /**
     * With any argument, or with the vote permission and no argument (treated as start), hands off
     * to vote. Without permission and without arguments, it shows the prompt if a vote is open, or
     * the restart status otherwise.
     */
    public SpecCommandHandler voteCommand() {
        return new SpecCommandHandler() {
            @Override
            public CommandSpec spec() {
                return CoreCommandSpecs.VOTERESTART;
            }

            @Override
            public void execute(BukkitCommandContext context) {
                String[] args = context.args();
                if (args.length != 0 || allowed(context.sender(), "vote")) {
                    vote(context, args.length == 0 ? new String[]{"start"} : args);
                    return;
                }

                boolean active;
                synchronized (stateLock) {
                    active = votes != null;
                }
                if (active) {
                    send(context.sender(), Messages.RESTART_VOTE_PROMPT);
                } else {
                    status(context.sender());
                }
            }
        };
    }

    /**
     * Reads autorestart.yml or, when it is absent, the bundled default with the top-level keys of
     * the main config's auto-restart section copied over it. Settings are parsed before anything
     * changes. The returned step writes the file only if it was missing, then swaps settings and
     * reschedules the daily restart.
     */
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration config)
            throws IOException, InvalidConfigurationException {
        Path path = plugin.getDataFolder().toPath().resolve("autorestart.yml");
        YamlConfiguration document = new YamlConfiguration();
        boolean create = !Files.exists(path);
        if (!create) {
            document.load(path.toFile());
        } else {
            try (InputStreamReader reader = new InputStreamReader(
                    plugin.getResource("autorestart.yml"), StandardCharsets.UTF_8)) {
                document.load(reader);
            }
            // config may be null. Only top-level keys are copied, so each nested section replaces
            // the default's section whole.
            ConfigurationSection old = config == null
                    ? null
                    : config.getConfigurationSection("auto-restart");
            if (old != null) {
                for (String key : old.getKeys(false)) {
                    document.set(key, old.get(key));
                }
            }
        }

        RestartSettings loaded = RestartSettings.read(document);
        return () -> {
            if (create) {
                plugin.saveResource("autorestart.yml", false);
                YamlFiles.normalize(path, document);
            }
            settings = loaded;
            scheduleDaily();
            return List.of();
        };
    }


    /**
     * Prepares and publishes in one call. Any exception is logged and reported as false, and an
     * error during preparation leaves the previous settings in place.
     */
    public boolean reload() {
        try {
            prepareReload(plugin.getConfig()).publish();
            return true;
        } catch (Exception error) {
            plugin.logger().warning("Could not load autorestart.yml: " + error.getMessage());
            return false;
        }
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        CommandSender sender = context.sender();
        // No argument shows help. vote skips the permission check here because vote checks per
        // choice.
        String command = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        if (command.equals("vote")) {
            String[] voteArgs = Arrays.copyOfRange(args, 1, args.length);
            // /ar vote with nothing after it counts as a yes vote.
            vote(context, voteArgs.length == 0 ? new String[]{"yes"} : voteArgs);
            return;
        }
        // status and delay are aliases for time and now.
        if (command.equals("status")) command = "time";
        if (command.equals("delay")) command = "now";
        if (!List.of("help", "time", "now", "stop", "reload").contains(command)) {
            context.sendInvalidArgs(USAGE);
            return;
        }
        if (!allowed(sender, command)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // Only now takes further arguments, for example /ar now 5m --dry-run.
        if (!command.equals("now") && args.length > 1) {
            context.sendInvalidArgs(USAGE);
            return;
        }

        switch (command) {
            case "help" -> send(sender, Messages.RESTART_HELP);
            case "time" -> status(sender);
            case "now" -> manual(sender, Arrays.copyOfRange(args, 1, args.length));
            case "stop" -> {
                if (plan == null) {
                    send(sender, Messages.RESTART_NONE);
                } else {
                    cancel();
                    broadcast(Messages.RESTART_CANCELLED);
                }
            }
            case "reload" -> send(sender, reload() ? Messages.RESTART_RELOADED : Messages.RESTART_CONFIG_ERROR);
            // Cannot be reached, because the list check above admits only these five commands.
            default -> throw new IllegalStateException(command);
        }
    }

    /**
     * --dry-run may appear anywhere among the arguments. The other parts are joined without
     * spaces, so 1m 30s becomes 1m30s for RestartTiming.delaySeconds. No delay means zero seconds,
     * which is an immediate restart with no broadcast. Manual plans never run pre-commands.
     */
    private void manual(CommandSender sender, String[] args) {
        if (settings == null) {
            send(sender, Messages.RESTART_CONFIG_ERROR);
            return;
        }
        boolean dryRun = false;
        List<String> parts = new ArrayList<>();
        for (String arg : args) {
            if (arg.equalsIgnoreCase("--dry-run")) {
                dryRun = true;
            } else {
                parts.add(arg);
            }
        }
        long seconds;
        try {
            seconds = parts.isEmpty() ? 0L : delaySeconds(String.join("", parts));
        } catch (IllegalArgumentException invalidDelay) {
            send(sender, Messages.RESTART_INVALID_TIME);
            return;
        }
        schedule(new Plan(Instant.now().plusSeconds(seconds), false, dryRun));
        if (dryRun || seconds > 0) {
            broadcast(dryRun ? Messages.RESTART_DRY_RUN : Messages.RESTART_SCHEDULED,
                    "{time}", format(seconds));
        }
    }

    static long delaySeconds(String raw) {
        return RestartTiming.delaySeconds(raw);
    }

    /**
     * A null next time means no daily restart is configured, so any current plan is cleared. A
     * found time replaces any manual plan, and daily plans run pre-commands.
     */
    private void scheduleDaily() {
        Instant next = settings.next(Instant.now());
        if (next == null) {
            cancel();
        } else {
            schedule(new Plan(next, true, false));
        }
    }

    /**
     * Clears the old plan first so its tick stops. lastSeconds starts at the remaining time, so
     * countdown marks at or above it are never announced for this plan.
     */
    private void schedule(Plan next) {
        TaskHandle oldTask;
        synchronized (stateLock) {
            oldTask = task;
            task = TaskHandle.NONE;
            plan = null;
            if (stopping) {
                oldTask.cancel();
                return;
            }
            plan = next;
            prepared = false;
            discordWarned = false;
            lastSeconds = secondsLeft(next);
            TaskHandle scheduled = plugin.getScheduler()
                    .repeatOnServer(() -> tick(next), 50L, 250L);
            task = scheduled != null ? scheduled : TaskHandle.NONE;
        }
        oldTask.cancel();
    }

    /**
     * Returns true only while this plan is still current and time remains. Each plan-state check
     * is repeated after any step that ran outside the lock.
     */
    boolean tick(Plan host) {
        RestartSettings active = settings;
        long remaining = secondsLeft(host);
        boolean runPre = false;
        synchronized (stateLock) {
            if (plan != host || active == null) return false;
            // Runs once per plan, on the first tick with commandDelay seconds or fewer left. For
            // example, with a delay of 30 they run at 30 seconds or just under.
            if (host.preCommands() && !prepared && remaining <= active.commandDelay()) {
                prepared = true;
                runPre = true;
            }
        }
        // Commands run outside the lock, and the plan is rechecked before each one, so a cancel
        // partway through stops the rest. A failing or unhandled command is logged and the next
        // one still runs.
        if (runPre) {
            for (String command : active.preCommands()) {
                if (plan != host) return false;
                try {
                    if (!dispatch(command)) {
                        plugin.logger().warning("A pre-restart command was not handled.");
                    }
                } catch (RuntimeException error) {
                    plugin.logger().warning("A pre-restart command failed: " + error.getClass().getSimpleName());
                }
            }
            if (plan != host) return false;
        }
        // The plan and task are cleared under the lock before acting, so a concurrent cancel or
        // reschedule cannot trigger the restart a second time.
        if (remaining == 0L) {
            synchronized (stateLock) {
                if (plan != host) return false;
                plan = null;
                task.cancel();
                task = TaskHandle.NONE;
            }
            if (host.dryRun()) {
                broadcast(Messages.RESTART_DRY_COMPLETE);
                scheduleDaily();
            } else {
                stopServer();
            }
            return false;
        }
        boolean warnDiscord = false;
        long previous;
        synchronized (stateLock) {
            if (plan != host) return false;
            previous = lastSeconds;
            lastSeconds = remaining;
            // The warning is sent once per non-dry-run plan, when the remaining time falls to
            // discordWarning. A value of 0 or less turns it off.
            if (!host.dryRun()
                    && !discordWarned
                    && active.discordWarning() > 0
                    && remaining <= active.discordWarning()) {
                discordWarned = true;
                warnDiscord = true;
            }
        }
        // A reminder fires when a positive mark lies in the range from remaining up to, but not
        // including, previous. With marks 60 and 10, going from 61 to 59 seconds left broadcasts
        // 59. Several marks crossed in one tick still produce one message.
        boolean reminder = active.countdown().stream()
                .filter(time -> time > 0 && time >= remaining && time < previous)
                .min(Integer::compareTo)
                .isPresent();
        if (reminder) {
            broadcast(Messages.RESTART_COUNTDOWN,
                    "{time}", Long.toString(remaining),
                    "{plural}", remaining == 1 ? "" : "s");
        }
        if (warnDiscord) discord("Server will restart in " + format(remaining) + ".");
        return true;
    }

    /**
     * The stopping flag makes this run once. The open vote is closed, and a failed save command is
     * only logged, so the restart always proceeds.
     */
    private void stopServer() {
        synchronized (stateLock) {
            if (stopping) return;
            stopping = true;
        }
        closeVote();
        broadcast(Messages.RESTART_NOW);
        discord("Server is restarting now.");
        RestartSettings current = settings;
        try {
            if (current != null && current.save()) {
                dispatch("minecraft:save-all flush");
            }
        } catch (RuntimeException error) {
            plugin.logger().warning("Pre-restart save command failed. The server will save during shutdown.");
        }
        if (current != null && current.finalMessage()) broadcast(Messages.RESTART_STOPPED);

        String kick = TextFormatter.parse(plugin.getMessageManager()
                .resolve(Messages.RESTART_KICK)).toLegacy();
        List<Player> players = List.copyOf(plugin.getServer().getOnlinePlayers());
        // Outside Folia, with no scheduler, or with nobody online, players are kicked on this
        // thread and shutdown follows directly.
        if (!BukkitServerThread.isFolia() || plugin.getScheduler() == null || players.isEmpty()) {
            for (Player player : players) {
                try {
                    player.kickPlayer(kick);
                } catch (RuntimeException error) {
                    plugin.logger().warning("Could not send the restart kick to " + player.getName() + '.');

                }
            }
            triggerShutdown();
            return;
        }
        // Delayed shutdown for the Folia path, in case some kick completions never arrive.
        // triggerShutdown cancels it.
        synchronized (stateLock) {
            TaskHandle fallback = plugin.getScheduler()
                    .runOnServerLater(this::triggerShutdown, 1_000L);
            shutdownFallback = fallback != null ? fallback : TaskHandle.NONE;
        }
        // One count per player plus one for this method, so shutdown waits for every kick.
        AtomicInteger pending = new AtomicInteger(players.size() + 1);
        // Whichever call releases the last count runs triggerShutdown through
        // UtilitySupport.onGlobal.
        Runnable done = () -> {
            if (pending.decrementAndGet() == 0) UtilitySupport.onGlobal(plugin, this::triggerShutdown);
        };
        for (Player player : players) {
            Runnable kickTask = () -> {
                try {
                    // Skips the kick when the server now reports a different Player object for
                    // that UUID.
                    if (player.isOnline()) {
                        Player online = plugin.getServer().getPlayer(player.getUniqueId());
                        if (online == null || online == player) player.kickPlayer(kick);
                    }
                } catch (RuntimeException error) {
                    plugin.logger().warning("Could not send the restart kick to " + player.getName() + '.');

                } finally {
                    done.run();
                }
            };
            ServerThread scheduler = BukkitServerThread.entity(plugin, player);
            if (scheduler.isServerThread()) {
                kickTask.run();
            } else if (plugin.getScheduler().runOn(scheduler, kickTask, done, 0L) == TaskHandle.NONE) {
                done.run();
            }
        }
        // Releases this method's own count only after every kick has been dispatched, so shutdown
        // cannot begin partway through the loop.
        done.run();
    }

    /**
     * compareAndSet lets the first caller through. Later calls from the counter or the fallback
     * return immediately.
     */
    private void triggerShutdown() {
        if (!shutdownTriggered.compareAndSet(false, true)) {
            return;
        }
        TaskHandle fallback;
        synchronized (stateLock) {
            fallback = shutdownFallback;
            shutdownFallback = TaskHandle.NONE;
        }
        fallback.cancel();
        plugin.getServer().shutdown();
    }

    /**
     * Strips the command and removes one leading slash, then runs it as the console. A blank
     * command returns false without dispatching anything.
     */
    private boolean dispatch(String command) {
        String value = command.strip().replaceFirst("^/", "");
        return !value.isEmpty()
                && plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), value);
    }

    /**
     * start needs the vote permission and opens a vote that finishVote later counts. yes and no
     * require vote.yes and come only from players. putIfAbsent keeps a player's first vote and
     * reports any later one as a duplicate.
     */
    private void vote(BukkitCommandContext context, String[] args) {
        CommandSender sender = context.sender();
        if (args.length != 1 || !VOTES.contains(args[0].toLowerCase(Locale.ROOT))) {
            context.sendInvalidArgs(context.spec().selfUsage());
            return;
        }

        String choice = args[0].toLowerCase(Locale.ROOT);
        if (choice.equals("start")) {
            if (!allowed(sender, "vote")) {
                send(sender, Messages.NO_PERMISSION);
                return;
            }
            if (settings == null) {
                send(sender, Messages.RESTART_CONFIG_ERROR);
                return;
            }
            boolean started;
            synchronized (stateLock) {
                // No vote opens while one is already open or the server is stopping.
                started = votes == null && !stopping;
                if (started) {
                    votes = new HashMap<>();
                    TaskHandle scheduled = plugin.getScheduler()
                            .runOnServerLater(this::finishVote, 60_000L);
                    voteTask = scheduled != null ? scheduled : TaskHandle.NONE;
                }
            }
            if (!started) {
                send(sender, Messages.RESTART_VOTE_ACTIVE);
                return;
            }
            broadcast(Messages.RESTART_VOTE_PROMPT);
            return;
        }
        if (!(sender instanceof Player player)) {
            send(sender, Messages.PLAYER_ONLY);
            return;
        }
        if (!allowed(sender, "vote.yes")) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Messages result;
        synchronized (stateLock) {
            if (votes == null) {
                result = Messages.RESTART_VOTE_NONE;
            } else {
                result = votes.putIfAbsent(player.getUniqueId(), choice.equals("yes")) != null
                        ? Messages.RESTART_VOTE_DUPLICATE
                        : Messages.RESTART_VOTE_CAST;
            }
        }
        if (result == Messages.RESTART_VOTE_CAST) {
            send(sender, result, "{vote}", choice);
        } else {
            send(sender, result);
        }
    }

    /**
     * Needs a strict majority, so a tie, including 0 to 0, fails. A passed vote schedules a
     * restart 120 seconds out unless one is already due within 120 seconds; for example, a plan 90
     * seconds away is kept. It returns early once votes is null, so a second call does nothing.
     */
    void finishVote() {
        long yes;
        long no;
        TaskHandle taskToCancel;
        synchronized (stateLock) {
            if (votes == null) return;
            yes = votes.values().stream().filter(Boolean::booleanValue).count();
            no = votes.size() - yes;
            votes = null;
            taskToCancel = voteTask;
            voteTask = TaskHandle.NONE;
        }
        taskToCancel.cancel();
        broadcast(yes > no ? Messages.RESTART_VOTE_PASSED : Messages.RESTART_VOTE_FAILED,
                "{yes}", Long.toString(yes),
                "{no}", Long.toString(no));
        Plan current = plan;
        if (yes > no && (current == null || secondsLeft(current) > 120L)) {
            schedule(new Plan(Instant.now().plusSeconds(120L), false, false));
        }
    }

    /**
     * Discards the ballots without counting them or broadcasting.
     */
    private void closeVote() {
        TaskHandle taskToCancel;
        synchronized (stateLock) {
            votes = null;
            taskToCancel = voteTask;
            voteTask = TaskHandle.NONE;
        }
        taskToCancel.cancel();
    }

    /**
     * Clearing plan also makes any tick already running see that its plan is no longer current.
     */
    private void cancel() {
        TaskHandle old;
        synchronized (stateLock) {
            plan = null;
            old = task;
            task = TaskHandle.NONE;
        }
        old.cancel();
    }

    private void status(CommandSender sender) {
        Plan current = plan;
        if (current == null) {
            send(sender, Messages.RESTART_NONE);
        } else {
            send(sender, Messages.RESTART_TIME, "{time}", format(secondsLeft(current)));
        }
    }


    /**
     * Unknown identifiers give an empty string. With no plan, the result is false, 0 or empty.
     */
    public String placeholder(String identifier) {
        Plan current = plan;
        return switch (identifier) {
            case "restart_scheduled" -> Boolean.toString(current != null);
            case "restart_seconds" -> current == null ? "0" : Long.toString(secondsLeft(current));
            case "restart_time" -> current == null ? "" : format(secondsLeft(current));
            default -> "";
        };
    }

    private static long secondsLeft(Plan plan) {
        return RestartTiming.secondsLeft(Instant.now(), plan.deadline());
    }

    private static String format(long seconds) {
        return RestartTiming.format(seconds);
    }

    /**
     * allium.admin grants every subcommand.
     */
    private boolean allowed(CommandSender sender, String node) {
        return sender.hasPermission(PERMISSION + node) || sender.hasPermission("allium.admin");
    }

    /**
     * Checks the relay setting and that DiscordSRV is enabled before RestartDiscord is reached.
     */
    private void discord(String message) {
        RestartSettings active = settings;
        if (active == null || !active.relay()) return;
        if (!plugin.getServer().getPluginManager().isPluginEnabled("DiscordSRV")) return;
        RestartDiscord.send(message, plugin.logger()::warning);
    }

    private void send(CommandSender sender, Messages key, String... pairs) {
        UtilitySupport.send(plugin, sender, key, pairs);
    }

    private void broadcast(Messages key, String... pairs) {
        plugin.getMessageManager().broadcast(key, pairs);
    }

    /**
     * Cancels the countdown, vote and fallback tasks. stopping and shutdownTriggered are left as
     * they are.
     */
    @Override
    public void close() {
        cancel();
        closeVote();
        TaskHandle fallback;
        synchronized (stateLock) {
            fallback = shutdownFallback;
            shutdownFallback = TaskHandle.NONE;
        }
        fallback.cancel();
    }

    /**
     * Compared by reference in tick, so two plans with equal fields still count as different
     * plans.
     */
    record Plan(Instant deadline, boolean preCommands, boolean dryRun) {
    }
}
