/*
 * Drives server restarts from autorestart.yml: reload() parses the settings and arms the next
 * daily restart, and commands can replace that with a manual countdown, a dry run or a
 * vote-triggered restart. Only one Plan is live at a time, because schedule() always cancels the
 * previous one. A repeating task polls the live Plan every five ticks to run pre-restart commands
 * and announce countdown steps. At zero it either finishes a dry run and re-arms the daily plan,
 * or stops the server. A vote exists only while its map is non-null and is tallied by a one-shot
 * task, and once stopServer() sets stopping no new plan or vote can start.
 */
package codes.castled.allium.legacy;

import codes.castled.allium.restart.RestartSettings;
import codes.castled.allium.restart.RestartTiming;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Adapter for restart scheduling, restart votes, shutdown and autorestart.yml I/O. */
final class LegacyAutoRestart {
    private static final String USAGE = "{prefix} &f/ar help &7| &f/ar time &7| &f/ar now [delay] [--dry-run] &7| &f/ar stop &7| &f/ar reload &7| &f/ar vote [start|yes|no]";
    /**
     * Subcommands accepted by execute and offered by completion; the aliases status and delay are
     * rewritten to time and now before this list is checked.
     */
    private static final List<String> ACTIONS = Arrays.asList("help", "time", "now", "stop", "reload", "vote");
    /**
     * Vote choices: start opens a vote, while yes and no cast one.
     */
    private static final List<String> VOTES = Arrays.asList("yes", "no", "start");

    private final JavaPlugin plugin;
    private final LegacyConfigManager config;
    private final LegacyMessageManager messages;
    private final File file;
    /**
     * Null until the first successful reload, and manual restarts and vote starts answer with a
     * config error while it is null; a failed reload keeps the previous value.
     */
    private RestartSettings settings;
    /**
     * The live countdown or null; tick compares against it by identity, so ticks from a superseded
     * Plan do nothing.
     */
    private Plan plan;
    private BukkitTask ticker;
    private BukkitTask voteTask;
    /**
     * Non-null exactly while a vote is open, keyed by player UUID with true meaning yes.
     */
    private Map<UUID, Boolean> votes;
    /**
     * Set once shutdown begins and never cleared, which blocks new plans, manual restarts and vote
     * starts.
     */
    private boolean stopping;

    LegacyAutoRestart(JavaPlugin plugin, LegacyConfigManager config, LegacyMessageManager messages) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.file = new File(plugin.getDataFolder(), "autorestart.yml");
    }

    /**
     * Returns false and leaves settings and any running plan untouched when reading or parsing
     * fails.
     */
    boolean reload() {
        try {
            YamlConfiguration loaded = new YamlConfiguration();
            boolean missing = !file.exists();
            // With no file yet, start from the bundled default and overlay the auto-restart
            // section of the main config, so earlier settings carry over.
            if (missing) {
                try (InputStream defaults = plugin.getResource("autorestart.yml")) {
                    if (defaults != null) {
                        loaded.load(new InputStreamReader(defaults, StandardCharsets.UTF_8));
                    }
                }
                ConfigurationSection legacy = config.raw().getConfigurationSection("auto-restart");
                if (legacy != null) {
                    for (String key : legacy.getKeys(false)) {
                        loaded.set(key, legacy.get(key));
                    }
                }
            } else {
                loaded.load(file);
            }
            RestartSettings parsed = RestartSettings.read(loaded);
            // The file is written only after parsing succeeded, so settings that fail to parse are
            // never saved to disk.
            if (missing) {
                LegacyCompat.saveYamlAtomically(loaded, file);
            }
            this.settings = parsed;
            // Replaces any current plan, including a manual or vote restart, with the next daily
            // one.
            scheduleDaily();
            return true;
        } catch (IOException | InvalidConfigurationException | DateTimeException | IllegalArgumentException e) {
            plugin.getLogger().warning("Could not load autorestart.yml: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returning false leaves Bukkit to show the usage; true means the command was handled, even
     * when it was refused.
     */
    boolean execute(CommandSender sender, String[] args) {
        String action = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        if ("status".equals(action)) {
            action = "time";
        }
        if ("delay".equals(action)) {
            action = "now";
        }
        // Vote is routed before the general permission check because vote() checks per choice; a
        // bare /ar vote counts as yes.
        if ("vote".equals(action)) {
            return vote(sender, args.length == 1 ? "yes" : singleArgument(args, 1));
        }
        // Only now takes extra arguments, so /ar stop x is rejected as usage while /ar now 5m
        // --dry-run passes through.
        if (!ACTIONS.contains(action) || !("now".equals(action) || args.length <= 1)) {
            return false;
        }
        if (!allowed(sender, action)) {
            return refuse(sender);
        }

        switch (action) {
            case "help":
                send(sender, "help", USAGE);
                break;
            case "time":
                status(sender);
                break;
            case "now":
                manual(sender, Arrays.copyOfRange(args, 1, args.length));
                break;
            case "stop":
                // Stopping also drops the daily plan, which comes back only on the next reload.
                if (plan == null) {
                    status(sender);
                } else {
                    cancelPlan();
                    broadcast("cancelled", "{prefix} &aThe scheduled restart was cancelled.");
                }
                break;
            case "reload":
                if (reload()) {
                    send(sender, "reloaded", "{prefix} &aReloaded autorestart.yml.");
                } else {
                    configurationError(sender);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * With no arguments, a sender who cannot start votes sees the schedule or, during a vote, the
     * prompt; a sender who can start votes opens one.
     */
    boolean voteCommand(CommandSender sender, String[] args) {
        if (args.length == 0 && !allowed(sender, "vote")) {
            if (votes == null) {
                status(sender);
            } else {
                prompt(sender);
            }
            return true;
        }
        return vote(sender, args.length == 0 ? "start" : singleArgument(args, 0));
    }

    /**
     * Yields the lowercased argument only when it is the last one; any other count gives an empty
     * string, which vote() rejects as unknown.
     */
    private static String singleArgument(String[] args, int position) {
        return args.length == position + 1 ? args[position].toLowerCase(Locale.ROOT) : "";
    }

    List<String> complete(CommandSender sender, boolean voteCommand, String[] args, String prefix) {
        // Completes the choice for the first argument of /voterestart or the second of /ar vote,
        // showing start only to vote starters and yes/no only to voters.
        if (voteCommand && args.length == 1 || !voteCommand && args.length == 2 && "vote".equalsIgnoreCase(args[0])) {
            return VOTES.stream()
                    .filter(value -> allowed(sender, "start".equals(value) ? "vote" : "vote.yes"))
                    .filter(value -> value.startsWith(prefix))
                    .collect(Collectors.toList());
        }
        if (voteCommand) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return ACTIONS.stream()
                    .filter(value -> allowed(sender, "vote".equals(value) ? "vote.yes" : value))
                    .filter(value -> value.startsWith(prefix))
                    .collect(Collectors.toList());
        }
        // Delay hints for now or delay: the first value argument gets sample delays, the next one
        // only the flag.
        if (args.length <= 3 && args.length > 1 && allowed(sender, "now")
                && ("now".equalsIgnoreCase(args[0]) || "delay".equalsIgnoreCase(args[0]))) {
            List<String> values = args.length == 2
                    ? Arrays.asList("30s", "5m", "--dry-run")
                    : Collections.singletonList("--dry-run");
            return values.stream()
                    .filter(value -> value.startsWith(prefix))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Does nothing at all once shutdown has begun.
     */
    private void manual(CommandSender sender, String[] args) {
        if (settings == null) {
            configurationError(sender);
        } else if (!stopping) {
            boolean dryRun = false;
            List<String> time = new ArrayList<>();
            for (String arg : args) {
                if ("--dry-run".equalsIgnoreCase(arg)) {
                    dryRun = true;
                } else {
                    time.add(arg);
                }
            }
            long delay;
            try {
                // Delay parts are joined without spaces, so /ar now 1m 30s is parsed as 1m30s; no
                // delay means zero, which restarts on the next tick.
                delay = time.isEmpty() ? 0L : RestartTiming.delaySeconds(String.join("", time));
            } catch (IllegalArgumentException ignored) {
                send(sender, "invalid-time-format", "{prefix} &cEnter a delay such as 30s, 5m, or 1h.");
                return;
            }
            // Manual plans skip pre-restart commands; a zero-delay real restart gets no scheduled
            // message here and is announced by tick.
            schedule(Instant.now().plusSeconds(delay), false, dryRun);
            if (dryRun) {
                broadcast("dry-run", "{prefix} &eRestart dry run begins in {time}.", "{time}", RestartTiming.format(delay));
            } else if (delay > 0) {
                broadcast("scheduled", "{prefix} &eServer restart scheduled in {time}.", "{time}", RestartTiming.format(delay));
            }
        }
    }

    private void scheduleDaily() {
        Instant next = settings.next(Instant.now());
        // Null means there is no upcoming daily time, so any existing plan is dropped rather than
        // left running.
        if (next == null) {
            cancelPlan();
        } else {
            schedule(next, true, false);
        }
    }

    private void schedule(Instant deadline, boolean preCommands, boolean dryRun) {
        cancelPlan();
        // The old plan is cancelled before the stopping check, so a call during shutdown leaves no
        // plan behind.
        if (stopping) {
            return;
        }
        Plan active = new Plan(deadline, preCommands, dryRun);
        this.plan = active;
        // First run after one server tick, then every five; the lambda holds this Plan so tick can
        // tell whether it has been replaced.
        this.ticker = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> tick(active), 1L, 5L);
    }

    private void tick(Plan active) {
        if (plan != active) {
            return;
        }
        long seconds = secondsLeft(active);
        // Pre-commands run once, on the first tick at or under commandDelay seconds; a daily plan
        // created closer than that runs them on its first tick.
        if (active.preCommands && !active.prepared && seconds <= settings.commandDelay()) {
            active.prepared = true;
            for (String command : settings.preCommands()) {
                // A dispatched command can reload or stop and so replace this plan, hence the
                // recheck before each command and after the loop.
                if (plan != active) {
                    return;
                }
                dispatch(command, "pre-restart");
            }
            if (plan != active) {
                return;
            }
        }
        if (seconds == 0) {
            // Cancelling first stops further ticks; a dry run then re-arms the daily schedule,
            // while a real one shuts down.
            cancelPlan();
            if (active.dryRun) {
                broadcast("dry-complete", "{prefix} &aRestart dry run complete.");
                scheduleDaily();
            } else {
                stopServer();
            }
            return;
        }

        // Announces when some countdown value v satisfies seconds <= v < lastSeconds, meaning v
        // was crossed since the last tick. With 60 listed, going from 61 to 60 announces 60; a lag
        // jump from 62 to 58 announces 58, the true time left.
        boolean crossed = settings.countdown().stream()
                .anyMatch(value -> value > 0 && value >= seconds && value < active.lastSeconds);
        active.lastSeconds = seconds;
        if (crossed) {
            broadcast("countdown", "{prefix} &eServer restarting in {time} second{plural}.",
                    "{time}", Long.toString(seconds), "{plural}", seconds == 1 ? "" : "s");
        }
    }

    private void stopServer() {
        // Set first so vote starts, manual restarts and new plans are refused while the server
        // goes down.
        stopping = true;
        closeVote();
        broadcast("warning", "{prefix} &eThe server is restarting now.");
        if (settings.save()) {
            dispatch("minecraft:save-all flush", "pre-restart save");
        }
        if (settings.finalMessage()) {
            broadcast("server-stopped-message", "{prefix} &7The server is shutting down for restart.");
        }
        String kick = messages.resolveColored("autorestart.kick-message", "&eThe server is restarting. Please rejoin in a moment.");
        // Iterates a copy so that kicks removing players from the online collection do not disturb
        // the loop.
        for (Player player : new ArrayList<>(plugin.getServer().getOnlinePlayers())) {
            try {
                player.kickPlayer(kick);
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not send the restart kick to " + player.getName() + ".");
            }
        }
        plugin.getServer().shutdown();
    }

    /**
     * Runs a config command as console after trimming it and dropping one leading slash; empty
     * commands are skipped, and unhandled or throwing ones are only logged so the caller carries
     * on.
     */
    private void dispatch(String input, String context) {
        String command = input.trim();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        try {
            if (!command.isEmpty() && !plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command)) {
                plugin.getLogger().warning("A " + context + " command was not handled.");
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("A " + context + " command failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Returns false only for an unknown choice, which Bukkit answers with usage.
     */
    private boolean vote(CommandSender sender, String choice) {
        if (!VOTES.contains(choice)) {
            return false;
        }
        if ("start".equals(choice)) {
            if (!allowed(sender, "vote")) {
                return refuse(sender);
            }
            if (settings == null) {
                configurationError(sender);
            } else if (votes != null || stopping) {
                send(sender, "vote-already-active", "{prefix} &cA restart vote is already active.");
            } else {
                votes = new HashMap<>();
                // The vote closes after 1200 ticks, one minute at 20 ticks per second.
                voteTask = plugin.getServer().getScheduler().runTaskLater(plugin, this::finishVote, 20L * 60L);
                broadcast("vote-prompt", "{prefix} &eVote on a server restart with /voterestart yes or /voterestart no.");
            }
            return true;
        }
        // Console senders are turned away before the permission check.
        if (!(sender instanceof Player)) {
            messages.send(sender, "error.player-only", "{prefix} &cThis command can only be used by players.");
            return true;
        }
        if (!allowed(sender, "vote.yes")) {
            return refuse(sender);
        }
        if (votes == null) {
            send(sender, "vote-none-active", "{prefix} &7No restart vote is active.");
        } else if (votes.putIfAbsent(((Player) sender).getUniqueId(), "yes".equals(choice)) != null) {
            send(sender, "vote-duplicate", "{prefix} &cYou already voted.");
        } else {
            send(sender, "vote-cast", "{prefix} &aYour vote was counted: {vote}.", "{vote}", choice);
        }
        return true;
    }

    private void finishVote() {
        if (votes == null) {
            return;
        }
        // A strict majority is needed: 3 yes to 2 no passes, while 2 to 2 or no votes at all
        // fails.
        long yes = votes.values().stream().filter(Boolean::booleanValue).count();
        long no = votes.size() - yes;
        closeVote();
        if (yes > no) {
            broadcast("vote-passed", "{prefix} &aRestart vote passed ({yes} yes, {no} no). Restarting within two minutes.",
                    "{yes}", Long.toString(yes), "{no}", Long.toString(no));
            // An existing real restart already due within 120 seconds is kept; a dry run or a
            // later restart is replaced by a two-minute real one without pre-commands.
            if (plan == null || plan.dryRun || secondsLeft(plan) > 120) {
                schedule(Instant.now().plusSeconds(120), false, false);
            }
        } else {
            broadcast("vote-failed", "{prefix} &7Restart vote failed ({yes} yes, {no} no).",
                    "{yes}", Long.toString(yes), "{no}", Long.toString(no));
        }
    }

    /**
     * Nulling votes marks that no vote is open, and cancelling the task keeps a pending tally from
     * running.
     */
    private void closeVote() {
        if (voteTask != null) {
            voteTask.cancel();
        }
        voteTask = null;
        votes = null;
    }

    private void cancelPlan() {
        if (ticker != null) {
            ticker.cancel();
        }
        ticker = null;
        plan = null;
    }

    /**
     * Cancels both tasks without setting stopping, so a later reload can schedule again.
     */
    void close() {
        cancelPlan();
        closeVote();
    }

    private void status(CommandSender sender) {
        if (plan == null) {
            send(sender, "no-restart-scheduled", "{prefix} &7No restart is scheduled.");
        } else {
            send(sender, "time-remaining", "{prefix} &7Next restart in &f{time}&7.",
                    "{time}", RestartTiming.format(secondsLeft(plan)));
        }
    }

    private void prompt(CommandSender sender) {
        send(sender, "vote-prompt", "{prefix} &eVote on a server restart with /voterestart yes or /voterestart no.");
    }

    /**
     * Each action maps to allium.autorestart.<action>, and allium.admin grants every action.
     */
    private static boolean allowed(CommandSender sender, String permission) {
        return sender.hasPermission("allium.autorestart." + permission) || sender.hasPermission("allium.admin");
    }

    /**
     * Returns true so Bukkit does not also print usage after the refusal.
     */
    private boolean refuse(CommandSender sender) {
        messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
        return true;
    }

    private void configurationError(CommandSender sender) {
        send(sender, "config-error", "{prefix} &cCould not load autorestart.yml. Check the server log.");
    }

    private void send(CommandSender sender, String key, String fallback, String... replacements) {
        messages.send(sender, "autorestart." + key, fallback, replacements);
    }

    /**
     * Every online player and then the console get the message, each resolved separately through
     * the message manager.
     */
    private void broadcast(String key, String fallback, String... replacements) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            send(player, key, fallback, replacements);
        }
        send(plugin.getServer().getConsoleSender(), key, fallback, replacements);
    }

    private static long secondsLeft(Plan active) {
        return RestartTiming.secondsLeft(Instant.now(), active.deadline);
    }

    /**
     * One countdown with a fixed deadline and flags for pre-commands and dry run, plus progress
     * fields that only tick updates.
     */
    private static final class Plan {
        private final Instant deadline;
        private final boolean preCommands;
        private final boolean dryRun;
        private long lastSeconds;
        private boolean prepared;

        private Plan(Instant deadline, boolean preCommands, boolean dryRun) {
            this.deadline = deadline;
            this.preCommands = preCommands;
            this.dryRun = dryRun;
            // Starting lastSeconds at the time left keeps countdown values above it from firing on
            // the first tick; with 45 seconds left, a listed 60 is never announced.
            this.lastSeconds = secondsLeft(this);
        }
    }
}
