/*
 * Keeps a per-player balance of timed flight, counted in server ticks, and stores it in a YAML
 * file in the plugin data folder. enable() loads the balances. execute() sends a command to a
 * plain flight toggle, a timed-flight toggle or a balance change. Starting timed flight launches
 * one shared repeating task that runs tick(); it spends the balances of active players, warns,
 * expires them and saves now and then. remainingTicks, active and the dirty flag are shared by all
 * of these. close() must run at shutdown to end every session and write any balance changes not
 * yet saved.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages flight granted for a duration of online survival or adventure play. The
 * unlimited fly permission bypasses and cancels this timer without changing the
 * stored balance.
 */
final class LegacyTimedFlight {

    /**
     * Permission node for the command; admin actions use this node plus "." and the canonical
     * action name.
     */
    private static final String TIMED = "allium.tfly";
    /**
     * Holders of this node fly without a timer, and tick() drops them from the active set.
     */
    private static final String UNLIMITED = "allium.fly";
    /**
     * Config key that is read again on every tick and toggle, so a reload takes effect at once.
     */
    private static final String COUNT_FLYING = "timed-flight.count-only-while-flying";
    /**
     * Longest time in seconds that parseSeconds returns.
     */
    private static final long MAX_SECONDS = 315_360_000L;
    private static final long TICKS_PER_SECOND = 20L;
    // Ten years of Bukkit ticks.
    private static final long MAX_TICKS = MAX_SECONDS * TICKS_PER_SECOND;
    /**
     * Seconds-left marks that trigger a warning; tick() checks them only when the balance is a
     * whole number of seconds.
     */
    private static final List<Long> WARNINGS = Arrays.asList(60L, 30L, 10L, 5L, 4L, 3L, 2L, 1L);

    private final JavaPlugin plugin;
    private final LegacyConfigManager config;
    private final LegacyPlayerInfoModule playerInfo;
    private final LegacyMessageManager messages;
    private final LegacyFlightProtection protection;
    private final BiPredicate<CommandSender, Player> canSee;
    private final File file;

    /**
     * Balances in ticks. A zero balance is removed rather than stored, so a missing key means no
     * time left.
     */
    private final Map<UUID, Long> remainingTicks = new HashMap<>();
    /**
     * Players running timed flight now. tick() uses the stored Player objects directly.
     */
    private final Map<UUID, Player> active = new HashMap<>();
    /**
     * Null while no timer is running; toggleTimed creates it the first time it is needed.
     */
    private BukkitTask ticker;
    /**
     * Ticks since the last periodic save; tick() saves once this reaches 600.
     */
    private int ticksSinceSave;
    /**
     * True only after a successful load; while false, toggles and changes are refused so an empty
     * map never replaces the file.
     */
    private boolean writable;
    /**
     * Set by every balance change and cleared only by a successful save.
     */
    private boolean dirty;

    LegacyTimedFlight(JavaPlugin plugin, LegacyConfigManager config, LegacyPlayerInfoModule playerInfo,
                      LegacyMessageManager messages, LegacyFlightProtection protection,
                      BiPredicate<CommandSender, Player> canSee) {
        this.plugin = plugin;
        this.config = config;
        this.playerInfo = playerInfo;
        this.messages = messages;
        this.protection = protection;
        this.canSee = canSee;
        this.file = new File(plugin.getDataFolder(), "timed-flight-legacy.yml");
    }

    void enable() {
        YamlConfiguration stored = new YamlConfiguration();
        try {
            if (file.exists()) stored.load(file);
            ConfigurationSection players = stored.getConfigurationSection("ticks");
            // A scalar "ticks" value is rejected rather than read as empty, so the file is not
            // later overwritten.
            if (players == null && stored.contains("ticks")) {
                throw new IllegalArgumentException("ticks must be a section");
            }
            if (players != null) {
                for (String key : players.getKeys(false)) {
                    // A key that is not a UUID throws IllegalArgumentException, which aborts the
                    // whole load below.
                    UUID player = UUID.fromString(key);
                    // Strings and decimals are rejected; whole numbers are clamped, and values of
                    // zero or below are dropped.
                    if (!players.isInt(key) && !players.isLong(key)) {
                        throw new IllegalArgumentException("Invalid balance for " + key);
                    }
                    long value = clampTicks(players.getLong(key));
                    if (value > 0) remainingTicks.put(player, value);
                }
            }
            writable = true;
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException error) {
            // Drops any entries read before the error, so a partly read file is never used.
            remainingTicks.clear();
            writable = false;
            plugin.getLogger().warning("Could not load " + file.getName() + ": " + error.getMessage());
        }
    }

    /**
     * One argument or none toggles flight; more than one changes a balance. A console sender with
     * no target gets false, the usage result.
     */
    boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission(TIMED)) return refuse(sender);
        if (args.length > 1) return change(sender, args);
        if (args.length == 0 && !(sender instanceof Player)) return false;

        // A named target that matches the sender's own name counts as self.
        boolean self = args.length == 0
                || sender instanceof Player && sender.getName().equalsIgnoreCase(args[0]);
        // Unlimited fly takes precedence over timed toggling.
        if (self && !sender.hasPermission(UNLIMITED)) return toggleTimed((Player) sender);
        if (!self && !sender.hasPermission(UNLIMITED + ".others")
                && !sender.hasPermission(TIMED + ".others")) return refuse(sender);

        // Target lookup needs an exact name, and a target hidden from the sender is reported as
        // not found.
        Player target = self ? (Player) sender : plugin.getServer().getPlayerExact(args[0]);
        if (target == null || !canSee.test(sender, target)) return notFound(sender, args[0]);
        // A plain toggle ends any timed session first. save() then writes only if balance changes
        // are still pending.
        if (active.remove(target.getUniqueId()) != null) save();
        boolean enable = !target.getAllowFlight();
        target.setAllowFlight(enable);
        if (enable) protection.forget(target);
        else {
            target.setFlying(false);
            protection.protectLanding(target);
        }
        String state = enable ? "&aenabled" : "&cdisabled";
        send(target, "fly-toggle", "{prefix} &fFly mode {state} &ffor &d{player}&f.",
                "{state}", state, "{player}", target.getName());
        if (!self) send(sender, "fly-toggle", "{prefix} &fFly mode {state} &ffor &d{player}&f.",
                "{state}", state, "{player}", target.getName());
        return true;
    }

    /**
     * Exactly one outcome applies: stop an active session, report an empty balance, refuse when
     * flight is already available, or start a session.
     */
    private boolean toggleTimed(Player player) {
        UUID id = player.getUniqueId();
        if (!writable) return storageFailed(player);
        if (active.remove(id) != null) {
            revokeTimedFlight(player, true);
            save();
            send(player, "tfly-off", "{prefix} &7Timed flight off: &f{time} &7left.",
                    "{time}", format(ticks(id)));
        } else if (ticks(id) == 0L) {
            send(player, "tfly-none", "{prefix} &cYou have no timed flight left.");
        } else if (!survival(player) || player.getAllowFlight()) {
            send(player, "tfly-already-allowed", "{prefix} &7Flight is already available to you.");
        } else {
            protection.forget(player);
            active.put(id, player);
            player.setAllowFlight(true);
            player.setFallDistance(0);
            // One timer ticks every player, starting one tick later; tick() stops it once nothing
            // is active and nothing is unsaved.
            if (ticker == null) ticker = plugin.getServer().getScheduler().runTaskTimer(
                    plugin, this::tick, 1L, 1L);
            if (config.raw().getBoolean(COUNT_FLYING)) {
                send(player, "tfly-on-flying",
                        "{prefix} &aTimed flight on: &f{time} &aleft. It only runs while you fly.",
                        "{time}", format(ticks(id)));
            } else send(player, "tfly-on", "{prefix} &aTimed flight on: &f{time} &aleft.",
                        "{time}", format(ticks(id)));
        }
        return true;
    }

    /**
     * Expects player, action and, except for reset, a time. For example, "add 90" gives 90
     * seconds, which is 1800 ticks added to the balance.
     */
    private boolean change(CommandSender sender, String[] args) {
        String action = canonicalAction(args[1]);
        boolean reset = "reset".equals(action);
        if (action == null || args.length != (reset ? 2 : 3)) return false;
        if (!sender.hasPermission("allium.tfly." + action)) return refuse(sender);
        // A negative value means the time could not be parsed.
        long amount = reset ? 0L : parseSeconds(args[2]);
        if (amount < 0L) {
            send(sender, "tfly-invalid-time",
                    "{prefix} &f{input} &cis not a time; use seconds or e.g. 30m, 2h, 1d or 1h30m.",
                    "{input}", args[2]);
            return true;
        }

        Player online = plugin.getServer().getPlayerExact(args[0]);
        if (online != null && !canSee.test(sender, online)) return notFound(sender, args[0]);
        // Offline players are found through known-player records, so balances can change while
        // they are away.
        UUID id = online != null ? online.getUniqueId() : playerInfo.findKnownPlayerId(args[0]);
        if (id == null) return notFound(sender, args[0]);

        if (!writable) return storageFailed(sender);
        long previous = ticks(id);
        // amount is at most MAX_SECONDS, so this product is at most MAX_TICKS and the sum below
        // cannot overflow a long.
        long amountTicks = amount * TICKS_PER_SECOND;
        long total;
        switch (action) {
            case "add": total = clampTicks(previous + amountTicks); break;
            // Take stops at zero: a balance of 200 ticks minus 600 ticks gives 0, not a negative
            // number.
            case "take": total = clampTicks(previous - amountTicks); break;
            default: total = amountTicks; break;
        }
        // If the save fails, the balance and the dirty flag go back to what they were before this
        // command.
        boolean wasDirty = dirty;
        if (total != previous) putBalance(id, total);
        if (!save()) {
            if (total != previous) putBalance(id, previous);
            dirty = wasDirty;
            return storageFailed(sender);
        }
        // Ensure an active flyer cannot keep a zero balance.
        if (total == 0L && active.containsKey(id)) expire(active.remove(id));
        String shown = format(total);
        String name = online == null ? args[0] : online.getName();
        send(sender, "tfly-changed", "{prefix} &f{player} &anow has &f{time} &aof timed flight.",
                "{player}", name, "{time}", shown);
        // The target is told as well, unless they ran the command themselves.
        if (online != null && online != sender) {
            send(online, "tfly-notify", "{prefix} &7Your timed flight is now &f{time}&7.",
                    "{time}", shown);
        }
        plugin.getLogger().info("Timed flight " + action + " by " + sender.getName()
                + " for " + id + " amount=" + amount + " total=" + shown);
        return true;
    }

    /**
     * The prefix is compared with lowercased player names and with action and time literals. Each
     * argument position gets its own list of suggestions.
     */
    List<String> complete(CommandSender sender, String[] args, String prefix) {
        if (!sender.hasPermission(TIMED)) return Collections.emptyList();
        List<String> actions = Arrays.asList("set", "add", "take", "reset").stream()
                .filter(action -> sender.hasPermission(TIMED + "." + action))
                .collect(Collectors.toList());
        if (args.length == 1) {
            // Player names are suggested only to senders who can act on others.
            boolean others = !actions.isEmpty()
                    || sender.hasPermission(UNLIMITED + ".others")
                    || sender.hasPermission(TIMED + ".others");
            if (!others) return Collections.emptyList();
            return plugin.getServer().getOnlinePlayers().stream()
                    .filter(player -> canSee.test(sender, player))
                    .map(OfflinePlayer::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
        }
        if (args.length == 2) {
            return actions.stream()
                    .filter(action -> action.startsWith(prefix))
                    .collect(Collectors.toList());
        }
        // Time suggestions appear only in the third position, and only for a non-reset action the
        // sender may use.
        String action = args.length == 3 ? canonicalAction(args[1]) : null;
        if (action == null || "reset".equals(action) || !actions.contains(action)) {
            return Collections.emptyList();
        }
        return Arrays.asList("30s", "5m", "1h").stream()
                .filter(time -> time.startsWith(prefix))
                .collect(Collectors.toList());
    }

    /**
     * Runs once per server tick and spends one tick of balance for each player who still
     * qualifies. For example, a balance of 1200 ticks is 60 seconds left, which triggers a
     * warning.
     */
    private void tick() {
        boolean onlyWhileFlying = config.raw().getBoolean(COUNT_FLYING);
        boolean hadActive = !active.isEmpty();
        boolean expired = false;
        Iterator<Player> flying = active.values().iterator();
        while (flying.hasNext()) {
            Player player = flying.next();
            // Players whose flight is now controlled by something else are dropped without
            // changing their flight state.
            if (!player.isOnline() || !survival(player) || player.hasPermission(UNLIMITED)
                    || !player.getAllowFlight()) {
                flying.remove();
                continue;
            }
            // Players who lost the permission have flight taken away, but keep their balance.
            if (!player.hasPermission(TIMED)) {
                flying.remove();
                revokeTimedFlight(player, true);
                continue;
            }
            if (onlyWhileFlying && !player.isFlying()) continue;
            UUID id = player.getUniqueId();
            // Math.max keeps the balance at zero or above.
            long left = Math.max(0L, ticks(id) - 1L);
            putBalance(id, left);
            if (left == 0L) {
                flying.remove();
                expire(player);
                expired = true;
            } else if (left % TICKS_PER_SECOND == 0L
                    && WARNINGS.contains(left / TICKS_PER_SECOND)) {
                send(player, "tfly-warning", "{prefix} &eTimed flight: &f{time} &eleft.",
                        "{time}", format(left));
            }
        }
        ticksSinceSave++;
        // Saves after an expiry, every 600 ticks, or when the last active player has just left.
        if (expired || ticksSinceSave >= 600 || (hadActive && active.isEmpty())) {
            save();
            ticksSinceSave = 0;
        }
        // The timer keeps running while changes are unsaved, so a failed save is tried again on
        // later ticks.
        if (active.isEmpty() && !dirty) stopTimer();
    }

    private void expire(Player player) {
        revokeTimedFlight(player, true);
        send(player, "tfly-expired", "{prefix} &cYour timed flight has run out.");
    }

    /**
     * Does nothing for creative or spectator players or unlimited flyers, whose flight this class
     * does not control.
     */
    private void revokeTimedFlight(Player player, boolean protect) {
        if (!survival(player) || player.hasPermission(UNLIMITED)) return;
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setFallDistance(0);
        if (protect) protection.protectLanding(player);
    }

    /**
     * Ends a session without landing protection and keeps the balance; the file is written only if
     * changes are pending.
     */
    void forget(Player player) {
        if (active.remove(player.getUniqueId()) != null) {
            revokeTimedFlight(player, false);
            save();
        }
    }

    void close() {
        // Iterates over a copy because forget removes players from active.
        for (Player player : new ArrayList<>(active.values())) forget(player);
        save();
        stopTimer();
    }

    private void stopTimer() {
        if (ticker != null) ticker.cancel();
        ticker = null;
        ticksSinceSave = 0;
    }

    private boolean save() {
        // Every save writes a full snapshot of all balances, so unchanged data is skipped.
        if (!dirty) return true;
        YamlConfiguration stored = new YamlConfiguration();
        for (Map.Entry<UUID, Long> entry : remainingTicks.entrySet()) {
            // Writes under "ticks.<uuid>", the same layout enable() reads.
            stored.set("ticks." + entry.getKey(), entry.getValue());
        }
        try {
            LegacyCompat.saveYamlAtomically(stored, file);
            // dirty is cleared only on success, so a failed write is tried again by the next save.
            dirty = false;
            return true;
        } catch (IOException error) {
            plugin.getLogger().warning("Could not save " + file.getName() + ": " + error.getMessage());
            return false;
        }
    }

    private static boolean survival(Player player) {
        GameMode mode = player.getGameMode();
        return mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE;
    }

    private long ticks(UUID player) {
        return remainingTicks.getOrDefault(player, 0L);
    }

    private void putBalance(UUID player, long amount) {
        if (amount == 0L) remainingTicks.remove(player);
        else remainingTicks.put(player, amount);
        dirty = true;
    }

    private static long clampTicks(long amount) {
        return Math.max(0L, Math.min(MAX_TICKS, amount));
    }

    private static long parseSeconds(String raw) {
        // Up to nine plain digits are read as seconds. Anything else goes to the duration parser,
        // and a result under one second returns -1, meaning invalid.
        if (raw.matches("[0-9]{1,9}")) return Math.min(MAX_SECONDS, Long.parseLong(raw));
        long millis = LegacyCompat.parseDurationMillis(raw);
        return millis < 1000L ? -1L : Math.min(MAX_SECONDS, millis / 1000L);
    }

    private static String format(long ticks) {
        // Rounds up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2 seconds, so time that is
        // left is never shown as zero.
        long seconds = (ticks + TICKS_PER_SECOND - 1L) / TICKS_PER_SECOND;
        return LegacyCompat.formatDuration(seconds * 1000L);
    }

    /**
     * Maps aliases to the name used in permission nodes and messages; unknown words give null.
     */
    private static String canonicalAction(String raw) {
        switch (raw.toLowerCase(Locale.ROOT)) {
            case "set": return "set";
            case "add": case "give": return "add";
            case "take": case "remove": return "take";
            case "reset": return "reset";
            default: return null;
        }
    }

    /**
     * Returns true so the command reports itself as handled and no usage text is shown.
     */
    private boolean refuse(CommandSender sender) {
        messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
        return true;
    }

    private boolean storageFailed(CommandSender sender) {
        send(sender, "tfly-storage", "{prefix} &cFlight time could not be read or saved. Try again shortly.");
        return true;
    }

    private boolean notFound(CommandSender sender, String name) {
        messages.send(sender, "error.player-not-found", "{prefix} &cPlayer &f{player} &cwas not found.", "{player}", name);
        return true;
    }

    /**
     * Puts message keys under "player."; refuse and notFound use their "error." keys directly.
     */
    private void send(CommandSender sender, String key, String fallback, String... replacements) {
        messages.send(sender, "player." + key, fallback, replacements);
    }
}
