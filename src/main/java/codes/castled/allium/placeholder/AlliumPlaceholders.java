/*
 * Resolves %allium_<name>% requests for players, top balances and item worth. request lowercases
 * the key and sends baltop_ and worth_ keys to their own parsers. Other player keys are answered
 * live through compute when the call is on the player's owning thread, and otherwise from the
 * snapshots map that refreshSnapshots rebuilds every second. refreshStorage runs on a separate
 * timer and only asks the economy and mail modules to refresh their caches, which the balance,
 * top-list and mail readers use without querying storage themselves. start schedules both timers
 * after registration succeeds, and stop cancels them, closes the expansion and clears the shared
 * map.
 */
package codes.castled.allium.placeholder;

import codes.castled.allium.PluginStart;
import codes.castled.allium.compat.GodModeCompatProvider;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.info.Playtime;
import codes.castled.allium.mail.MailService;
import codes.castled.allium.messaging.ReplyTargets;
import codes.castled.allium.module.ChatModule;
import codes.castled.allium.module.EconomyModule;
import codes.castled.allium.module.EssentialsModule;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.PlayerInfoModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.module.WorthModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.player.TimedFlight;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.PreferenceSessions;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.worth.WorthService;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion backing the {@code %allium_<name>%} tokens.
 *
 * <ol>
 *   <li><b>Snapshots.</b> Player placeholders are computed once per second
 *       into a per-player map on the player's owning thread (on Folia the
 *       entity's region owner), and lookups made off that thread are served
 *       from the map.</li>
 *   <li><b>Isolation.</b> Missing optional modules or state degrade to
 *       zero/empty, and a value that throws resolves to an empty string.</li>
 * </ol>
 */
public final class AlliumPlaceholders {
    /**
     * Interval between snapshot rebuilds and also the delay before the first one, so
     * snapshot-served values can be up to about a second old.
     */
    static final long SNAPSHOT_MILLIS = 1000L;
    /**
     * Period of the storage refresh job; its first run uses a fixed 500 ms delay instead, so
     * cached balances appear soon after start.
     */
    static final long STORAGE_REFRESH_MILLIS = 10_000L;

    /**
     * Key that snapshotPlayer skips and request answers live, unless a registered extra getter
     * claims the same name.
     */
    private static final String GRADIENT_DISPLAY_NAME = "gradientdisplayname";

    /** The full set of built-in player placeholders, in order. */
    public static final List<String> PLAYER_KEYS = List.of(
        "nickname", "nickname_raw", "gradientdisplayname", "displayname", "ping",
        "fly", "fly_time", "fly_time_short", "gamemode", "playtime", "playtime_short",
        "firstjoindate", "god", "pvp", "pvp_enabled", "vanished", "afk", "muted", "jailed", "frozen",
        "reply", "spy", "mail_unread", "mail_gifts", "teleport_toggled",
        "teleport_requests", "teleport_cooldown", "homes_set", "homes_max",
        "home_set", "home_max", "world", "world_time", "world_time_24",
        "world_time_24h", "world_date", "balance", "balance_fixed", "balance_commas",
        "balance_formatted", "balance_display", "baltop_rank",
        "baltop_rank_formatted");

    private final PluginStart plugin;
    /**
     * Per-player immutable value maps keyed by UUID; concurrent because request reads it from
     * arbitrary threads while the snapshot job, or on Folia each owner-thread task, writes it.
     */
    private final Map<UUID, Map<String, String>> snapshots = new ConcurrentHashMap<>();
    /**
     * Getters added through register, keyed by lowercased name; compute consults them before the
     * built-in switch, so a name equal to a built-in key replaces it.
     */
    private final Map<String, Function<Player, String>> extra = new ConcurrentHashMap<>();

    /**
     * Both handles start as NONE so stop can call cancel even when start returned early or was
     * never called.
     */
    private TaskHandle snapshot = TaskHandle.NONE;
    private TaskHandle storage = TaskHandle.NONE;
    /**
     * Handle returned by AlliumExpansion.register; null until registration succeeds and again
     * after stop.
     */
    private AutoCloseable expansion;

    public AlliumPlaceholders(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** Registers the expansion and the refresh jobs. No-op without PlaceholderAPI. */
    public void start() {
        // A missing plugin manager or disabled PlaceholderAPI leaves expansion null and schedules
        // no timers.
        if (plugin.getServer().getPluginManager() == null
                || !plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }
        // LinkageError is caught along with runtime failures, so an unusable PlaceholderAPI class
        // set logs a warning instead of propagating out of start.
        try {
            expansion = AlliumExpansion.register(plugin, this);
        } catch (LinkageError | RuntimeException error) {
            plugin.logger().warning("Allium's PlaceholderAPI placeholders could not"
                + " be registered: " + error.getMessage());
            return;
        }
        // Timers are scheduled only after registration succeeded, so a failed registration leaves
        // both handles as NONE.
        snapshot = plugin.getScheduler().repeatOnServer(
            () -> { refreshSnapshots(); return true; }, SNAPSHOT_MILLIS, SNAPSHOT_MILLIS);
        // Storage refresh first runs after 500 ms and then every ten seconds, independent of the
        // snapshot timer.
        storage = plugin.getScheduler().repeatOnServer(
            () -> { refreshStorage(); return true; }, 500L, STORAGE_REFRESH_MILLIS);
        plugin.logger().info(
            "PlaceholderAPI placeholders registered as %allium_<name>%.");
    }

    /** Cancels the jobs and unregisters the expansion. */
    public void stop() {
        snapshot.cancel();
        storage.cancel();
        // Resetting to NONE means a repeated stop does not cancel the old handles again.
        snapshot = storage = TaskHandle.NONE;
        if (expansion != null) {
            // Close failures are swallowed so the snapshot map is still cleared below.
            try {
                expansion.close();
            } catch (Exception ignored) {
            }
            expansion = null;
        }
        // Clearing drops stale values, so after a later start off-thread requests return empty
        // strings until the first rebuild.
        snapshots.clear();
    }

    /** Registers an additional player placeholder under a case-insensitive name. */
    public void register(String name, Function<Player, String> getter) {
        // Lowercased with Locale.ROOT to match the lowercasing in request; registering a name
        // twice keeps the last getter, and off-thread callers see it only after the next snapshot
        // rebuild.
        extra.put(name.toLowerCase(Locale.ROOT), getter);
    }

    /**
     * Resolves a placeholder. Online-player keys are computed live on the
     * player's owning thread and served from the snapshot map elsewhere.
     */
    @Nullable
    public String request(@Nullable OfflinePlayer offline, String params) {
        // Order matters: baltop_rank keys are excluded here so they take the per-player path,
        // while keys such as baltop_player_1 or baltop_balance_commas_3 go to baltop and need no
        // player.
        String key = params.toLowerCase(Locale.ROOT);
        if (key.startsWith("baltop_") && !key.startsWith("baltop_rank")) {
            return baltop(key);
        }
        if (key.startsWith("worth_")) {
            // worth_display_diamond passes display_diamond to worth; these keys ignore the player.
            return worth(key.substring("worth_".length()));
        }
        // Null marks the key as unknown, unlike the empty string returned below for a valid key
        // with no value.
        if (!PLAYER_KEYS.contains(key) && !extra.containsKey(key)) {
            return null;
        }
        // A null argument or a player who is not online yields an empty string, since the key
        // itself is valid.
        Player player = offline == null ? null : offline.getPlayer();
        if (player == null) {
            return "";
        }
        // The gradient name is never snapshotted; it is always computed on request.
        if (key.equals(GRADIENT_DISPLAY_NAME) && !extra.containsKey(key)) {
            return safe(() -> nickname(player, true));
        }
        // On Folia the entity's region thread is the owner, so the general server-thread check is
        // not enough there.
        boolean onOwner = BukkitServerThread.isFolia()
            ? BukkitServerThread.entity(plugin, player).isServerThread()
            : plugin.getScheduler().isServerThread();
        // On the owning thread the value is computed fresh and may be newer than what off-thread
        // callers get from the snapshot.
        if (onOwner) {
            String value = compute(player, key);
            return value == null ? "" : value;
        }
        // Off-thread reads never compute; a player not yet snapshotted, such as one who just
        // joined, gets an empty string.
        Map<String, String> values = snapshots.get(player.getUniqueId());
        return values == null ? "" : values.getOrDefault(key, "");
    }

    /**
     * Rebuilds the snapshot of every online player: directly on Paper, or on
     * each player's owner thread on Folia. Offline players are dropped.
     */
    void refreshSnapshots() {
        // Rebuilds run on the scheduler's repeating task; each player's map is replaced whole, so
        // readers see all of one pass or all of the previous one.
        Collection<? extends Player> online = plugin.getServer().getOnlinePlayers();
        if (BukkitServerThread.isFolia()) {
            Set<UUID> present = new HashSet<>();
            for (Player player : online) {
                present.add(player.getUniqueId());
                // The owner-thread task can run after the player has left, hence the isOnline
                // recheck before storing.
                BukkitServerThread.onOwner(plugin, plugin.getScheduler(), player, () -> {
                    if (player.isOnline()) {
                        snapshots.put(player.getUniqueId(), snapshotPlayer(player));
                    }
                });
            }
            // Pruning happens now while the puts arrive later from owner threads, so departed
            // players are dropped immediately.
            snapshots.keySet().retainAll(present);
            return;
        }
        // Off Folia every map is built in this call first; a player present in both passes keeps
        // the old map until putAll replaces it.
        Map<UUID, Map<String, String>> fresh = new HashMap<>();
        for (Player player : online) {
            fresh.put(player.getUniqueId(), snapshotPlayer(player));
        }
        snapshots.keySet().retainAll(fresh.keySet());
        snapshots.putAll(fresh);
    }

    /**
     * Runs compute for every listed key and each extra getter, storing empty strings for nulls
     * because Map.copyOf rejects null values; the copy is immutable, so other threads cannot see
     * it change.
     */
    private Map<String, String> snapshotPlayer(Player player) {
        Map<String, String> map = new HashMap<>();
        for (String key : PLAYER_KEYS) {
            // The gradient name is computed on request instead.
            if (key.equals(GRADIENT_DISPLAY_NAME)) {
                continue;
            }
            String value = compute(player, key);
            map.put(key, value == null ? "" : value);
        }
        extra.forEach((key, getter) -> {
            String value = safe(() -> getter.apply(player));
            map.put(key, value == null ? "" : value);
        });
        return Map.copyOf(map);
    }

    /**
     * Refreshes the cached storage-backed values (balances, top list, mail
     * counts) for the online players.
     */
    void refreshStorage() {
        // Only UUIDs are handed over; a missing or disabled economy or mail module is skipped,
        // leaving its cached values unchanged.
        List<UUID> online = plugin.getServer().getOnlinePlayers().stream()
            .map(OfflinePlayer::getUniqueId).toList();
        EconomyRuntime economy = this.economy();
        if (economy != null) {
            economy.refreshPlaceholders(online);
        }
        if (plugin.getModuleManager().getModule("mail") instanceof MailModule module
            && module.isEnabled() && module.mail() != null) {
            module.mail().refreshCounts(online);
        }
    }

    /**
     * Returns the raw value for one key, or null for a key neither registered nor handled; every
     * branch runs through safe, so a thrown exception becomes an empty string. Missing modules
     * fall back to fixed defaults such as no, 0 or empty text, with pvp defaulting to enabled.
     */
    @Nullable
    String compute(Player player, String key) {
        Function<Player, String> custom = extra.get(key);
        if (custom != null) {
            return safe(() -> custom.apply(player));
        }
        return safe(() -> switch (key) {
            case "nickname" -> nickname(player, false);
            // Parses the chat nickname as formatted text and keeps only its plain characters.
            case "nickname_raw" -> TextFormatter.parse(nickname(player, false)).toPlainText();
            case GRADIENT_DISPLAY_NAME -> nickname(player, true);
            case "displayname" -> player.getDisplayName();
            case "ping" -> Integer.toString(player.getPing());
            case "fly" -> fly(player);
            case "fly_time" -> PlaceholderFormats.duration(
                this.timed() == null ? 0L : this.timed().seconds(player.getUniqueId()));
            case "fly_time_short" -> PlaceholderFormats.durationShort(
                this.timed() == null ? 0L : this.timed().seconds(player.getUniqueId()));
            case "gamemode" -> gamemode(player);
            case "playtime" -> PlaceholderFormats.duration(Playtime.seconds(player));
            case "playtime_short" -> PlaceholderFormats.durationShort(Playtime.seconds(player));
            case "firstjoindate" -> Playtime.date(plugin, Playtime.firstJoin(plugin, player));
            case "god" -> yesNo(GodModeCompatProvider.current().isGodMode(player));
            // Both pvp keys default to enabled when preferences are off or have no effective
            // entry; they differ only in yes/no versus true/false output.
            case "pvp" -> yesNo(preferences()
                .flatMap(module -> module.effective(player.getUniqueId()))
                .map(EffectivePreferences::pvpEnabled).orElse(true));
            case "pvp_enabled" -> Boolean.toString(preferences()
                .flatMap(module -> module.effective(player.getUniqueId()))
                .map(EffectivePreferences::pvpEnabled).orElse(true));
            case "vanished" -> yesNo(PlayerNameVisibility.isVanished(player));
            case "afk" -> yesNo(plugin.getModuleManager().getModule("info") instanceof PlayerInfoModule module
                && module.isEnabled() && module.info() != null && module.info().isAfk(player));
            case "muted" -> yesNo(moderation() != null && moderation().moderation() != null
                && moderation().moderation().isMuted(player.getUniqueId()));
            case "jailed" -> yesNo(moderation() != null && moderation().discipline() != null
                && moderation().discipline().jailed(player.getUniqueId()));
            case "frozen" -> yesNo(moderation() != null && moderation().discipline() != null
                && moderation().discipline().isFrozen(player.getUniqueId()));
            case "reply" -> reply(player);
            case "spy" -> yesNo(preferences()
                .flatMap(module -> module.effective(player.getUniqueId()))
                .map(EffectivePreferences::socialSpy).orElse(false));
            case "mail_unread" -> mail(player, true);
            case "mail_gifts" -> mail(player, false);
            // True only when the teleport acceptance preference resolves to REFUSES; any other
            // acceptance or a disabled preferences module gives false.
            case "teleport_toggled" -> Boolean.toString(preferences()
                .map(module -> module.acceptance(player.getUniqueId(), PreferenceKey.ACCEPT_TELEPORT_REQUESTS)
                    == PreferenceSessions.Acceptance.REFUSES)
                .orElse(false));
            case "teleport_requests" -> Integer.toString(teleports() == null ? 0
                : teleports().teleports().requestsInvolving(player.getUniqueId()));
            case "teleport_cooldown" -> Long.toString(teleports() == null ? 0L
                : teleports().teleports().cooldownSeconds(player.getUniqueId()));
            // Negative home counts are clamped to 0; singular and plural spellings share each
            // branch.
            case "homes_set", "home_set" -> Integer.toString(travel() == null ? 0
                : Math.max(0, travel().travel().homeCount(player.getUniqueId())));
            case "homes_max", "home_max" -> Integer.toString(travel() == null ? 0
                : travel().travel().limit(player));
            case "world" -> player.getWorld() == null ? "" : player.getWorld().getName();
            case "world_time" -> world(player, world -> PlaceholderFormats.clock12(world.getTime()));
            case "world_time_24", "world_time_24h" ->
                world(player, world -> PlaceholderFormats.clock24(world.getTime()));
            case "world_date" -> world(player, world -> PlaceholderFormats.date(world.getFullTime()));
            // All balance variants go to balance, which strips the leading word balance to pick
            // the format suffix.
            case "balance", "balance_fixed", "balance_commas", "balance_formatted",
                "balance_display" -> balance(player, key);
            case "baltop_rank" -> Integer.toString(rank(player));
            // Rank 0 means the player is absent from the cached top list and shows as Unranked;
            // otherwise 3 becomes 3rd.
            case "baltop_rank_formatted" -> rank(player) == 0
                ? "Unranked" : PlaceholderFormats.ordinal(rank(player));
            default -> null;
        });
    }

    /**
     * Lowercased game mode name, except that creative without the bypass permission is reported as
     * restricted-creative; static so it needs no instance.
     */
    public static String gamemode(Player player) {
        String mode = player.getGameMode().name().toLowerCase(Locale.ROOT);
        return mode.equals("creative")
            && !player.hasPermission("allium.gamemode.creative.bypass")
            ? "restricted-creative" : mode;
    }

    /**
     * Gives no without flight permission, a temporary state while timed flight is active, and yes
     * for ordinary flight.
     */
    private String fly(Player player) {
        if (!player.getAllowFlight()) {
            return "no";
        }
        TimedFlight flight = this.timed();
        if (flight != null && flight.active(player.getUniqueId())) {
            // Timed flight: "temporary" while its clock runs, "temporary-paused" otherwise.
            return flight.running(player) ? "temporary" : "temporary-paused";
        }
        return "yes";
    }

    /**
     * Null when essentials is absent or disabled, which the fly_time keys turn into 0 seconds.
     */
    @Nullable
    private TimedFlight timed() {
        return plugin.getModuleManager().getModule("essentials") instanceof EssentialsModule module
            && module.isEnabled() ? module.timedFlight() : null;
    }

    /**
     * Reads only the cached balance map: balance_commas leaves _commas for format and plain
     * balance leaves an empty suffix; a disabled economy also gives empty text.
     */
    private String balance(Player player, String key) {
        EconomyRuntime economy = this.economy();
        BigDecimal balance = economy == null ? null
            : economy.placeholders().balances().get(player.getUniqueId());
        if (balance == null) {
            // No cached value yet (the background refresh fills it). Never
            // query the backend here — this can run on the server thread.
            return "";
        }
        return format(economy, balance, key.substring("balance".length()));
    }

    /**
     * Worth placeholders. Bare {@code worth_<item>} returns the plain numeric
     * price; {@code worth_display_<item>} is formatted by the worth service.
     * Unresolved ids and items without a price return an empty string.
     */
    @Nullable
    String worth(String afterWorth) {
        // worth_display_ alone leaves an empty identifier, which returns empty text below.
        boolean display = afterWorth.startsWith("display_");
        String identifier = display
            ? afterWorth.substring("display_".length()) : afterWorth;
        if (!(plugin.getModuleManager().getModule("worth") instanceof WorthModule module)
            || !module.isEnabled() || module.worth() == null || identifier.isEmpty()) {
            return "";
        }
        WorthService worth = module.worth();
        // An identifier that maps to no material gives empty text.
        Material material = worth.material(identifier);
        if (material == null) {
            return "";
        }
        // An item with no price gives empty text; toPlainString keeps the plain form out of
        // exponent notation.
        return worth.price(material)
            .map(fixed -> display ? worth.format(Money.exact(fixed)) : fixed.toPlainString())
            .orElse("");
    }

    /**
     * Leaderboard keys: {@code baltop_player_<n>}, {@code baltop_player_stripped_<n>},
     * {@code baltop_balance_<n>} and {@code baltop_balance_<format>_<n>}.
     * {@code _stripped} applies to player names only. Unknown shapes return
     * {@code null}; positions outside the list return an empty string.
     */
    String baltop(String key) {
        // baltop_balance_commas_3 splits into baltop, balance, commas and 3: the last part is the
        // 1-based position, the second the kind and, with exactly four parts, the third the
        // suffix.
        String[] parts = key.split("_");
        if (parts.length < 3) {
            return null;
        }
        int position;
        try {
            // A non-numeric final part, as in baltop_player_x, is an unknown shape and returns
            // null.
            position = Integer.parseInt(parts[parts.length - 1]);
        } catch (NumberFormatException ignored) {
            return null;
        }
        String kind = parts[1];
        String suffix = parts.length == 4 ? parts[2] : "";
        // Rejects more than four parts, an unknown kind, or a player suffix other than stripped;
        // balance suffixes are checked later by format, which returns null for an unknown one.
        if (parts.length > 4 || !(kind.equals("player") || kind.equals("balance"))
            || (kind.equals("player") && !(suffix.isEmpty() || suffix.equals("stripped")))) {
            return null;
        }
        EconomyRuntime economy = this.economy();
        // Without an economy the list is empty, so every well-formed position yields empty text.
        List<EconomyRuntime.TopEntry> top = economy == null
            ? List.of() : economy.placeholders().top();
        // Position 0, negatives and positions past the cached list give empty text rather than
        // null because the key shape is valid.
        if (position < 1 || position > top.size()) {
            return "";
        }
        EconomyRuntime.TopEntry entry = top.get(position - 1);
        return kind.equals("player")
            ? (suffix.isEmpty() ? entry.name() : TextFormatter.parse(entry.name()).toPlainText())
            : format(economy, entry.balance(), suffix.isEmpty() ? "" : "_" + suffix);
    }

    /**
     * The suffix includes its leading underscore: empty gives two decimals, _fixed whole units,
     * _commas grouping, _formatted k/M/B and _display the economy's own formatting; economy is
     * used only for _display.
     */
    @Nullable
    private static String format(EconomyRuntime economy, BigDecimal balance, String suffix) {
        return switch (suffix) {
            case "" -> PlaceholderFormats.plain(balance);
            case "_fixed" -> PlaceholderFormats.fixed(balance);
            case "_commas" -> PlaceholderFormats.commas(balance);
            case "_formatted" -> PlaceholderFormats.shortened(balance);
            case "_display" -> economy.formatAmount(balance);
            default -> null;
        };
    }

    /**
     * Linear scan of the cached top list by UUID, returning the 1-based index, or 0 when absent or
     * when the economy is disabled.
     */
    private int rank(Player player) {
        EconomyRuntime economy = this.economy();
        if (economy == null) {
            return 0;
        }
        List<EconomyRuntime.TopEntry> top = economy.placeholders().top();
        for (int index = 0; index < top.size(); index++) {
            if (top.get(index).id().equals(player.getUniqueId())) {
                return index + 1;
            }
        }
        return 0;
    }

    /**
     * Uses the chat module's rendering, with gradient selecting the gradient form, and falls back
     * to the account name when chat is unavailable.
     */
    private String nickname(Player player, boolean gradient) {
        if (plugin.getModuleManager().getModule("chat") instanceof ChatModule module
            && module.isEnabled() && module.chat() != null) {
            return module.chat().placeholder(player, gradient);
        }
        return player.getName();
    }

    /**
     * Console for the console marker, then the online name, then the cached offline name; empty
     * when there is no target, no messaging module or no known name.
     */
    private String reply(Player player) {
        if (!(plugin.getModuleManager().getModule("messaging")
            instanceof MessagingModule module) || !module.isEnabled() || module.messaging() == null) {
            return "";
        }
        return module.messaging().replyTarget(player).map(id -> {
            if (id.equals(ReplyTargets.CONSOLE)) {
                return "Console";
            }
            Player online = plugin.getServer().getPlayer(id);
            if (online != null) {
                return online.getName();
            }
            String name = plugin.getServer().getOfflinePlayer(id).getName();
            return name == null ? "" : name;
        }).orElse("");
    }

    /**
     * Reports 0 when mail is unavailable; otherwise the flag selects unread or gift count.
     */
    private String mail(Player player, boolean unread) {
        if (!(plugin.getModuleManager().getModule("mail") instanceof MailModule module)
            || !module.isEnabled() || module.mail() == null) {
            return "0";
        }
        MailService.Counts counts = module.mail().counts(player.getUniqueId());
        return Integer.toString(unread ? counts.unread() : counts.gifts());
    }

    /**
     * Null-world guard shared by the world time and date keys.
     */
    private static String world(Player player, Function<World, String> formatter) {
        return player.getWorld() == null ? "" : formatter.apply(player.getWorld());
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    /**
     * Null when the economy module is absent or disabled; callers treat that as no cached data.
     */
    @Nullable
    private EconomyRuntime economy() {
        return plugin.getModuleManager().getModule("economy")
            instanceof EconomyModule module && module.isEnabled() ? module.runtime() : null;
    }

    @Nullable
    private ModerationModule moderation() {
        return plugin.getModuleManager().getModule("moderation")
            instanceof ModerationModule module && module.isEnabled() ? module : null;
    }

    /**
     * Checks the service as well as the module, so callers can dereference teleports() without
     * another null check.
     */
    @Nullable
    private TeleportModule teleports() {
        return plugin.getModuleManager().getModule("teleport")
            instanceof TeleportModule module && module.isEnabled() && module.teleports() != null
            ? module : null;
    }

    /**
     * Same double check as teleports, for the travel service.
     */
    @Nullable
    private TravelModule travel() {
        return plugin.getModuleManager().getModule("travel")
            instanceof TravelModule module && module.isEnabled() && module.travel() != null
            ? module : null;
    }

    /**
     * The Optional lets the preference keys chain their defaults with flatMap and orElse.
     */
    private Optional<PreferencesModule> preferences() {
        return plugin.getModuleManager().getModule("preferences")
            instanceof PreferencesModule module && module.isEnabled()
            ? Optional.of(module) : Optional.empty();
    }

    /**
     * LinkageError is caught too, so a value touching a class missing at runtime degrades like any
     * other failure.
     */
    @Nullable
    private static String safe(Supplier<String> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException | LinkageError ignored) {
            // Isolation: a value that cannot be derived shows empty, never an
            // error or an exception line in chat/tab.
            return "";
        }
    }
}
