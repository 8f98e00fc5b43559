/*
 * Tracks which accounts have joined from which IP addresses, flags a joining account when a
 * different account used that address first, and lets staff exempt accounts through a command. On
 * each join, check records the use in the in-memory history map and rewrites the YAML file from
 * both maps. It then consults isAlt and the exemption map, adds a permission group through a
 * console command or Vault reflection, and messages online staff who hold the alert permission.
 * load clears and rebuilds both maps from disk, so it must run before joins are recorded. Between
 * loads the maps are the source of truth, and every save rewrites the whole file from them.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Legacy-edition alt-account detection.
 *
 * <p>An "alt" is an account joining from an IP that was already used by a
 * *different* account. Every (player, IP) use is recorded. When a player
 * joins:
 * <ul>
 *   <li>They are flagged only if some other account was first seen on their IP
 *       before they were.</li>
 *   <li>Detection never kicks or bans. It is purely a signal: by default it adds
 *       the account to a configurable permission group ({@code alt} by
 *       default) and alerts staff holding {@code allium.alerts}.</li>
 *   <li>A player marked exempt with {@code /alt add} is never flagged again. The
 *       exemption is per player (UUID), so it follows the account across IPs.</li>
 * </ul>
 *
 * <p>History and exemptions persist in {@code alts-legacy.yml} and are updated
 * in memory on every join so two accounts behind the same IP show up as alts
 * immediately.
 */
final class LegacyAlts implements Listener {

    /**
     * File under the plugin data folder that load reads and save rewrites in full.
     */
    static final String FILE = "alts-legacy.yml";
    static final String PERMISSION_ALERTS = "allium.alerts";

    /** One (ip, first, last) use by an account. */
    static final class Use {
        final String ip;
        final long firstSeen;
        /**
         * Only lastSeen is mutable; record advances it with Math.max, so an earlier timestamp
         * never moves it back, while firstSeen stays fixed for isAlt ordering.
         */
        long lastSeen;
        Use(String ip, long firstSeen, long lastSeen) {
            this.ip = ip;
            this.firstSeen = firstSeen;
            this.lastSeen = lastSeen;
        }
    }

    /** Who exempted an account from detection, and why. */
    static final class Exemption {
        final String actor;
        final String reason;
        final long at;
        Exemption(String actor, String reason, long at) {
            this.actor = actor;
            this.reason = reason;
            this.at = at;
        }
    }

    /**
     * Keyed by account, each list holds at most one Use per IP string because record updates a
     * matching entry instead of adding another. Insertion order is kept, so save writes accounts
     * in the order they were first loaded or recorded.
     */
    final Map<UUID, List<Use>> history = new LinkedHashMap<>();
    /**
     * Independent of history: an exempt account's uses are still recorded, and it can still make a
     * later account on the same IP count as an alt.
     */
    final Map<UUID, Exemption> exemptions = new HashMap<>();

    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;
    private final Function<String, OfflinePlayer> resolve;
    /**
     * Set the first time addGroup finds no permission backend, so that warning is logged at most
     * once per instance.
     */
    private boolean warnedNoBackend;
    /**
     * Read on every call rather than cached, so configuration reloads take effect without
     * rebuilding this object.
     */
    Supplier<Configuration> config;

    LegacyAlts(JavaPlugin plugin, LegacyMessageManager messages,
               Function<String, OfflinePlayer> resolve) {
        this.plugin = plugin;
        this.messages = messages;
        this.resolve = resolve;
        this.config = plugin::getConfig;
    }

    boolean enabled() {
        // The module counts as on when the key is missing.
        return config.get().getBoolean("modules.alts", true);
    }

    private ConfigurationSection settings() {
        ConfigurationSection section = config.get().getConfigurationSection("alts");
        // A missing alts section becomes an empty configuration, so every caller's getX default
        // applies without null checks.
        return section == null ? new YamlConfiguration() : section;
    }

    String group() {
        String value = settings().getString("group", "alt");
        // The name is concatenated into console commands in addGroup and removeGroup, so anything
        // other than 1 to 64 letters, digits, underscores, dots or hyphens falls back to alt; for
        // example "my alts" (with a space) becomes alt.
        return value == null || !value.matches("[A-Za-z0-9_.-]{1,64}") ? "alt" : value;
    }

    // ------------------------------------------------------------ persistence
    void load() {
        // Clearing first means a missing file leaves both maps empty rather than holding stale
        // entries.
        history.clear();
        exemptions.clear();
        File file = new File(plugin.getDataFolder(), FILE);
        if (!file.isFile()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection ips = yml.getConfigurationSection("history");
        if (ips != null) {
            for (String key : ips.getKeys(false)) {
                UUID id = uuid(key);
                if (id == null) continue;
                List<Use> uses = new ArrayList<>();
                for (String row : ips.getStringList(key)) {
                    // Rows use the ip|firstSeen|lastSeen form that save writes; "x|1000|2000"
                    // gives ip x, first 1000, last 2000. Rows with another field count or
                    // non-numeric times are dropped silently.
                    String[] p = row.split("\\|");
                    if (p.length != 3) continue;
                    try {
                        uses.add(new Use(p[0], Long.parseLong(p[1]), Long.parseLong(p[2])));
                    } catch (NumberFormatException ignored) {
                    }
                }
                // An account whose rows were all dropped is still stored with an empty list.
                history.put(id, uses);
            }
        }

        ConfigurationSection exempt = yml.getConfigurationSection("exempt");
        if (exempt != null) {
            for (String key : exempt.getKeys(false)) {
                UUID id = uuid(key);
                if (id == null) continue;
                // Missing fields default to actor ?, an empty reason and a time of 0.
                exemptions.put(id, new Exemption(
                        exempt.getString(key + ".actor", "?"),
                        exempt.getString(key + ".reason", ""),
                        exempt.getLong(key + ".at")));
            }
        }
    }

    /**
     * Builds a fresh document from the maps, so file content not held in memory is lost. It
     * returns false on a write failure: command then reports storage as unavailable, while check
     * ignores the result.
     */
    boolean save() {
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<UUID, List<Use>> entry : history.entrySet()) {
            List<String> rows = new ArrayList<>();
            for (Use use : entry.getValue()) {
                rows.add(use.ip + "|" + use.firstSeen + "|" + use.lastSeen);
            }
            yml.set("history." + entry.getKey(), rows);
        }
        for (Map.Entry<UUID, Exemption> entry : exemptions.entrySet()) {
            String base = "exempt." + entry.getKey();
            yml.set(base + ".actor", entry.getValue().actor);
            yml.set(base + ".reason", entry.getValue().reason);
            yml.set(base + ".at", entry.getValue().at);
        }
        try {
            LegacyCompat.saveYamlAtomically(yml, new File(plugin.getDataFolder(), FILE));
            return true;
        } catch (IOException failed) {
            // An IOException is logged as a warning and turned into false rather than thrown.
            plugin.getLogger().warning("Could not save " + FILE + ": " + failed.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- recording
    /** Record that {@code id} is using {@code ip} at {@code now}. */
    void record(UUID id, String ip, long now) {
        List<Use> uses = history.get(id);
        if (uses == null) {
            uses = new ArrayList<>();
            history.put(id, uses);
        }
        // A repeat join from a known IP only advances lastSeen and returns, so firstSeen keeps the
        // original join time.
        for (Use use : uses) {
            if (use.ip.equals(ip)) {
                use.lastSeen = Math.max(use.lastSeen, now);
                return;
            }
        }
        // The first use from an IP starts with both timestamps equal to now.
        uses.add(new Use(ip, now, now));
    }

    /**
     * True when {@code id} has joined {@code ip} before and another account
     * first came on from {@code ip} earlier than this account did — i.e. this
     * account is the alt, not the original (or only) account behind the IP.
     */
    boolean isAlt(UUID id, String ip) {
        Use mine = use(id, ip);
        if (mine == null) return false;               // never seen from ip yet
        for (Map.Entry<UUID, List<Use>> other : history.entrySet()) {
            if (other.getKey().equals(id)) continue;
            for (Use use : other.getValue()) {
                // Comparison is strict: if A was first seen on an IP at 1000 and B at 2000, B is
                // an alt and A is not. Two accounts first seen in the same millisecond flag
                // neither.
                if (use.ip.equals(ip) && use.firstSeen < mine.firstSeen) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Accounts sharing an IP with {@code id}, most recently active first. */
    List<UUID> linked(UUID id, int limit) {
        List<Use> mine = history.get(id);
        if (mine == null) return Collections.emptyList();
        // Maps each other account to the latest lastSeen among its uses of any IP that id has also
        // used, which becomes the sort key.
        Map<UUID, Long> peers = new HashMap<>();
        for (Map.Entry<UUID, List<Use>> other : history.entrySet()) {
            if (other.getKey().equals(id)) continue;
            for (Use use : other.getValue()) {
                for (Use own : mine) {
                    if (own.ip.equals(use.ip)) {
                        Long prior = peers.get(other.getKey());
                        // Keeps the maximum: if C last used shared IP x at 500 and shared IP y at
                        // 900, C's key ends as 900.
                        if (prior == null || prior < use.lastSeen) {
                            peers.put(other.getKey(), use.lastSeen);
                        }
                    }
                }
            }
        }
        List<UUID> result = new ArrayList<>(peers.keySet());
        // Sorts newest first; ties come out in HashMap iteration order, which is not defined.
        result.sort((a, b) -> Long.compare(peers.get(b), peers.get(a)));
        // The sublist is copied so the result does not depend on the full list. linkedNames always
        // passes a limit of at least 1.
        return result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    /**
     * Returns the single Use of one account on one IP, or null when either the account or that IP
     * is unknown.
     */
    private Use use(UUID id, String ip) {
        List<Use> uses = history.get(id);
        if (uses == null) return null;
        for (Use use : uses) {
            if (use.ip.equals(ip)) return use;
        }
        return null;
    }

    /** Human-readable names of the accounts linked to {@code id}. */
    List<String> linkedNames(UUID id) {
        List<String> names = new ArrayList<>();
        // max-listed is clamped to 1..50: 0 becomes 1, 200 becomes 50, and a missing key gives 10.
        int max = Math.max(1, Math.min(50, settings().getInt("max-listed", 10)));
        for (UUID linkedId : linked(id, max)) {
            OfflinePlayer off = plugin.getServer().getOfflinePlayer(linkedId);
            // Without a stored name, the first 8 characters of the UUID string stand in.
            names.add(off != null && off.getName() != null ? off.getName() : linkedId.toString().substring(0, 8));
        }
        return names;
    }

    // --------------------------------------------------------------- detection
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // MONITOR priority runs this after handlers at lower priorities have processed the join.
        check(event.getPlayer());
    }

    void check(Player player) {
        if (!enabled()) return;
        InetSocketAddress socket = player.getAddress();
        // A player without a resolved address is neither recorded nor checked.
        if (socket == null || socket.getAddress() == null) return;
        // With the default setting, loopback and wildcard addresses return before recording, so
        // they never enter history.
        if (settings().getBoolean("ignore-local-addresses", true)
                && (socket.getAddress().isLoopbackAddress()
                || socket.getAddress().isAnyLocalAddress())) return;
        String ip = socket.getAddress().getHostAddress();
        UUID id = player.getUniqueId();
        // Recording comes before isAlt so the lookup of this account's own use on the IP is never
        // null. Exempt players are recorded too, which keeps history complete.
        record(id, ip, System.currentTimeMillis());
        save();

        // The exemption is tested after isAlt, so an exempt account's join is still saved but
        // never marked or alerted.
        if (!isAlt(id, ip) || exemptions.containsKey(id)) return;

        // Detection only marks and alerts: the group is added when enabled and a
        // permission backend is present, and staff are alerted unless the player
        // already had the group. It never kicks or bans.
        String groupName = group();
        // With assign-group off, the result is treated as UNAVAILABLE, so staff alerts still go
        // out.
        Assignment assigned = settings().getBoolean("assign-group", true)
                ? addGroup(player, groupName)
                : Assignment.UNAVAILABLE;

        List<String> linked = linkedNames(id);
        if (assigned == Assignment.ADDED) {
            plugin.getLogger().info("Alt detection: " + player.getName() + " shares an IP with "
                    + String.join(", ", linked) + "; added parent group " + groupName + ".");
        }
        // When addGroup found the player already holding group.<name>, no alert is sent, so an
        // already-marked account does not raise one on each join.
        if (settings().getBoolean("notify-staff", true)
                && assigned != Assignment.ALREADY) {
            // An empty list is shown as ? in the message.
            String accounts = linked.isEmpty() ? "?" : String.join(", ", linked);
            for (Player staff : plugin.getServer().getOnlinePlayers()) {
                // The flagged player is skipped even if they hold the alert permission.
                if (staff == player || !staff.hasPermission(PERMISSION_ALERTS)) continue;
                messages.send(staff, "alts.detected",
                        "{prefix} &e{player} &cis an alt account &7(shares an IP with &f{accounts}&7); parent group &f{group}&7.",
                        "{player}", player.getName(),
                        "{accounts}", accounts,
                        "{group}", groupName);
            }
        }
    }

    /** Result of trying to add the marker group. */
    enum Assignment { ADDED, ALREADY, UNAVAILABLE }

    /**
     * Add the marker group. Uses LuckPerms when it is enabled; otherwise falls
     * back to the Vault permission API. Returns {@link Assignment#UNAVAILABLE}
     * when no backend is present — the caller then relies on the staff alert alone.
     */
    Assignment addGroup(Player player, String groupName) {
        // The group.<name> permission node is taken as membership, checked before any backend is
        // touched.
        if (player.hasPermission("group." + groupName)) return Assignment.ALREADY;
        if (plugin.getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
            // The console runs the LuckPerms command; a false dispatch result maps to UNAVAILABLE.
            boolean ok = plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                    "lp user " + player.getUniqueId() + " parent add " + groupName);
            return ok ? Assignment.ADDED : Assignment.UNAVAILABLE;
        }
        Object perms = vaultPermission();
        if (perms == null) {
            if (!warnedNoBackend) {
                warnedNoBackend = true;
                plugin.getLogger().warning("Alt detection: cannot add group " + groupName + " to "
                        + player.getName() + " (no LuckPerms and no Vault permission provider); "
                        + "staff are alerted instead. This is logged once.");
            }
            return Assignment.UNAVAILABLE;
        }
        try {
            // Found by reflection on the provider's runtime class, so the plugin needs no
            // compile-time Vault dependency; null is passed for the world argument.
            Method add = perms.getClass().getMethod("playerAddGroup",
                    String.class, OfflinePlayer.class, String.class);
            Object added = add.invoke(perms, null, player, groupName);
            return Boolean.TRUE.equals(added) ? Assignment.ADDED : Assignment.UNAVAILABLE;
        } catch (ReflectiveOperationException | RuntimeException unsupported) {
            return Assignment.UNAVAILABLE;
        }
    }

    /** Remove the marker group from an account. Best-effort, via LuckPerms or Vault. */
    void removeGroup(OfflinePlayer target, String groupName) {
        // No membership check and no result: the removal is attempted and any outcome is ignored.
        if (plugin.getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                    "lp user " + target.getUniqueId() + " parent remove " + groupName);
            return;
        }
        Object perms = vaultPermission();
        if (perms == null) return;
        try {
            perms.getClass().getMethod("playerRemoveGroup", String.class,
                    OfflinePlayer.class, String.class).invoke(perms, null, target, groupName);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** The Vault permission provider instance, or null when Vault is absent. */
    private Object vaultPermission() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Vault")) return null;
        try {
            // Loading the class by name lets this run when Vault is enabled but its API class
            // cannot be found, which yields null.
            Class<?> api = Class.forName("net.milkbowl.vault.permission.Permission");
            return plugin.getServer().getServicesManager().load(api);
        } catch (ClassNotFoundException | RuntimeException unavailable) {
            return null;
        }
    }

    // ------------------------------------------------------------------- /alt
    /**
     * Handle {@code /alt add|remove|check}. Returns true when the command was
     * handled; false when the arguments don't name a subcommand and a player.
     */
    boolean command(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.altexempt")) {
            messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
            return true;
        }
        // The subcommand is lowercased with ROOT locale, so ADD and add match alike.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Returning false leaves the caller to handle unknown subcommands and missing player
        // arguments.
        if (args.length < 2 || !Arrays.asList("add", "remove", "check").contains(sub)) {
            return false;
        }
        // The injected resolver decides how a typed name maps to an account; null means the
        // account is treated as never having joined.
        OfflinePlayer target = resolve.apply(args[1]);
        if (target == null) {
            messages.send(sender, "info.seen-unknown", "{prefix} &cPlayer &f{player} &chas never joined.",
                    "{player}", args[1]);
            return true;
        }
        // When the account has no stored name, the typed argument is used in messages.
        String name = target.getName() != null ? target.getName() : args[1];

        switch (sub) {
            case "add": {
                // Every argument after the player name is joined with single spaces into the
                // reason.
                String reason = args.length > 2
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason given";
                exemptions.put(target.getUniqueId(), new Exemption(
                        sender instanceof Player ? sender.getName() : "Console", reason,
                        System.currentTimeMillis()));
                // A failed save ends the command here, before the group removal and the
                // confirmation, with a storage-unavailable message.
                if (!save()) return unavailable(sender);
                // Adding the exemption is real even if removing an already-applied
                // group fails — the next join is simply not treated as an alt.
                removeGroup(target, group());
                messages.send(sender, "alts.exempt-added",
                        "{prefix} &aExempted &f{player} &afrom alt detection; the &f{group} &agroup was removed.",
                        "{player}", name, "{group}", group());
                return true;
            }
            case "remove": {
                // Removing an exemption does not re-add the group; detection applies again through
                // check on the next join.
                if (exemptions.remove(target.getUniqueId()) == null) {
                    messages.send(sender, "alts.exempt-none",
                            "{prefix} &f{player} &cis not exempt from alt detection.", "{player}", name);
                    return true;
                }
                if (!save()) return unavailable(sender);
                messages.send(sender, "alts.exempt-removed",
                        "{prefix} &aRemoved &f{player}&a's alt exemption. It applies again on their next join.",
                        "{player}", name);
                return true;
            }
            // Only check reaches this branch, since the filter above allows just three
            // subcommands.
            default: { // check
                Exemption exempt = exemptions.get(target.getUniqueId());
                if (exempt == null) {
                    messages.send(sender, "alts.exempt-none",
                            "{prefix} &f{player} &cis not exempt from alt detection.", "{player}", name);
                } else {
                    messages.send(sender, "alts.exempt-status",
                            "{prefix} &f{player} &ais exempt from alt detection &7(by &f{actor}&7: {reason}).",
                            "{player}", name, "{actor}", exempt.actor, "{reason}", exempt.reason);
                }
                return true;
            }
        }
    }

    /**
     * Returns true so callers can return it directly and mark the command as handled.
     */
    private boolean unavailable(CommandSender sender) {
        messages.send(sender, "alts.unavailable",
                "{prefix} &cAlt account storage is unavailable right now. Try again shortly.");
        return true;
    }

    List<String> complete(CommandSender sender, String[] args, String prefix) {
        if (!sender.hasPermission("allium.altexempt")) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        // The first argument completes subcommands and the second completes online player names,
        // which are lowercased before the prefix comparison.
        if (args.length == 1) {
            for (String sub : Arrays.asList("add", "remove", "check")) {
                if (sub.startsWith(prefix)) out.add(sub);
            }
        } else if (args.length == 2) {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(player.getName());
            }
        }
        return out;
    }

    /**
     * Returns null for keys that are not valid UUIDs, so load skips them instead of failing the
     * whole file.
     */
    private static UUID uuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
