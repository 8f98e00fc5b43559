/*
 * Watches each connected player's client for signs of modification and turns what it sees into
 * findings against configured rules. A session is opened per player on join, or in start for
 * players already online. The client brand, listening channels and incoming plugin messages are
 * fed through brand, channel and reportedMods. Each of these skips values the session has already
 * seen before match compares the value with every rule. New findings are stored on the session and
 * passed to the access policy. A finding at or above the minimum severity is announced once per
 * rule to staff with alerts on, and close undoes what start registered.
 */
package codes.castled.allium.modguard;

import codes.castled.allium.PluginStart;
import codes.castled.allium.modguard.Detection.Finding;
import codes.castled.allium.modguard.Detection.Rule;
import codes.castled.allium.modguard.Detection.Severity;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

import static codes.castled.allium.modguard.Detection.clean;
import static codes.castled.allium.modguard.Detection.glob;

public final class ModGuard implements PluginMessageListener, Listener, AutoCloseable {
    private final Plugin plugin;

    private final TaskScheduler scheduler;

    private final Logger logger;

    private final YamlConfiguration bundled;

    /**
     * Replaced as a whole on reload and read from event handlers and scheduled tasks, so it is
     * volatile rather than mutated in place.
     */
    private volatile YamlConfiguration config;

    /**
     * Immutable snapshot published by configure; readers iterate whichever list was current
     * without locking.
     */
    private volatile List<Rule> rules = List.of();

    /**
     * Findings below this severity are still stored and passed to the access policy, but staff are
     * not told.
     */
    private volatile Severity minimumSeverity = Severity.WARNING;

    /**
     * Once set, session() returns null for everyone, so every handler and queued task stops
     * acting.
     */
    private volatile boolean closed;

    /**
     * Keyed by UUID, but session() also compares the stored Player instance, so an entry left from
     * an earlier Player object is not reused.
     */
    private final Map<UUID, ModGuardSession> sessions = new ConcurrentHashMap<>();

    private final AccessPolicy access;

    private final LunarWire lunar;

    /**
     * Only the outgoing channels this instance registered itself, so close leaves registrations
     * made elsewhere alone.
     */
    private final List<String> registeredOutgoing = new ArrayList<>();

    /**
     * A byte stored under this key in the player's persistent data means alerts are off; its
     * absence means on, which is the default.
     */
    private final NamespacedKey alertsOff;

    /**
     * Null whenever the probe is disabled, unavailable or failed to start.
     */
    private TranslationProbe probe;

    private static final List<String> INCOMING =
            List.of("minecraft:brand", "fml:handshake", "lunar:apollo", "apollo:json");

    public ModGuard(Plugin plugin, TaskScheduler scheduler, YamlConfiguration config,
                    YamlConfiguration bundled) {
        this.plugin = PluginStart.bukkitPlugin(plugin);
        this.scheduler = scheduler;
        this.logger = this.plugin.getLogger();
        this.bundled = bundled;
        this.access = new AccessPolicy(this.plugin, scheduler, this);
        this.lunar = new LunarWire(this.plugin, scheduler, this);
        this.alertsOff = new NamespacedKey(this.plugin, "modguard_alerts_off");
        // Rules and settings must be loaded before start, which logs the rule count and samples
        // online players.
        configure(config);
    }

    public void start() {
        Messenger messaging = Bukkit.getMessenger();

        for (String outgoing : List.of("apollo:json", "BungeeCord")) {
            // Registered only if not already present, and recorded so close removes exactly these.
            if (!messaging.isOutgoingChannelRegistered(plugin, outgoing)) {
                messaging.registerOutgoingPluginChannel(plugin, outgoing);
                registeredOutgoing.add(outgoing);
            }
        }
        for (String incoming : INCOMING) {
            // Each channel has its own try, so a channel the server rejects does not stop the
            // others from registering.
            try {
                messaging.registerIncomingPluginChannel(plugin, incoming, this);
            } catch (IllegalArgumentException ignored) {
                // The server rejected this channel; skip it.
            }
        }

        Bukkit.getPluginManager().registerEvents(this, plugin);
        startProbe();

        // Players already online never fire a join event, so begin runs for each on the thread
        // that owns them; isOnline is rechecked because they may leave before the task runs.
        for (Player player : Bukkit.getOnlinePlayers()) {
            BukkitServerThread.onOwner(plugin, scheduler, player, () -> {
                if (player.isOnline()) begin(player);
            });
        }

        logger.info("[ModGuard] Watching with " + rules.size() + " rules (alerts from "
                + minimumSeverity + ").");
    }

    public void reload(YamlConfiguration config) {
        // The probe is stopped before configure and started again after, so it always starts under
        // the new translation-probe settings.
        stopProbe();
        configure(config);
        startProbe();
    }

    private void configure(YamlConfiguration config) {
        this.config = config;
        ConfigurationSection rulesSection = config.getConfigurationSection("rules");
        // Falls back to the bundled rules only when the section is missing; a present but empty
        // section yields no rules.
        if (rulesSection == null) rulesSection = bundled.getConfigurationSection("rules");
        List<Rule> loaded = new ArrayList<>();
        if (rulesSection != null) {
            for (String id : rulesSection.getKeys(false)) {
                ConfigurationSection section = rulesSection.getConfigurationSection(id);
                // Entries that are not sections, or have enabled set to false, are skipped;
                // enabled defaults to true.
                if (section == null || !section.getBoolean("enabled", true)) continue;
                loaded.add(new Rule(
                        id,
                        clean(section.getString("name", id), 80),
                        Severity.parse(section.getString("severity", "INFO")),
                        patterns(section, "brands"),
                        patterns(section, "channels"),
                        patterns(section, "mods")));
            }
        }
        this.rules = List.copyOf(loaded);
        this.minimumSeverity = Severity.parse(config.getString("alerts.minimum-severity", "WARNING"));
        access.configure(config);
        lunar.enabled = config.getBoolean("lunar.direct-json", true);
    }

    private static List<Pattern> patterns(ConfigurationSection section, String key) {
        List<Pattern> patterns = new ArrayList<>();
        for (String pattern : section.getStringList(key)) {
            // Blank patterns and those over 256 characters are dropped silently; the rest are
            // trimmed before glob.
            if (pattern != null && !pattern.isBlank() && pattern.length() <= 256)
                patterns.add(glob(pattern.trim()));
        }
        return List.copyOf(patterns);
    }

    private void startProbe() {
        if (!config.getBoolean("translation-probe.enabled", true)) return;
        if (!Bukkit.getPluginManager().isPluginEnabled("packetevents")) return;
        if (BukkitServerThread.isFolia()) {
            logger.info("[ModGuard] The translation probe is unavailable on Folia.");
            return;
        }
        // Throwable is caught so errors such as a missing class are logged and the rest of the
        // guard keeps working without the probe.
        try {
            probe = new TranslationProbe(plugin, scheduler, this);
            probe.register();
        } catch (Throwable failure) {
            probe = null;
            logger.warning("[ModGuard] The translation probe could not start: " + failure);
        }
    }

    private void stopProbe() {
        if (probe != null) probe.unregister();
        probe = null;
    }

    @Override
    public void close() {
        // Set first so notification tasks already queued and any handler still running see it and
        // return.
        closed = true;
        stopProbe();
        lunar.close();
        HandlerList.unregisterAll(this);
        Messenger messaging = Bukkit.getMessenger();
        for (String incoming : INCOMING) {
            try {
                messaging.unregisterIncomingPluginChannel(plugin, incoming, this);
            } catch (IllegalArgumentException ignored) {
                // The server rejected this channel; skip it.
            }
        }
        for (String outgoing : registeredOutgoing) messaging.unregisterOutgoingPluginChannel(plugin, outgoing);
        registeredOutgoing.clear();
        sessions.clear();
    }

    public boolean alertsOn(Player player) {
        return !player.getPersistentDataContainer().has(alertsOff, PersistentDataType.BYTE);
    }

    /**
     * A null state toggles: with alerts on, on becomes false, the byte is stored and false is
     * returned.
     */
    public boolean setAlerts(Player player, Boolean state) {
        boolean on = state == null ? !alertsOn(player) : state;
        if (on) player.getPersistentDataContainer().remove(alertsOff);
        else player.getPersistentDataContainer().set(alertsOff, PersistentDataType.BYTE, (byte) 1);
        return on;
    }

    public String staffPermission() {
        return config.getString("staff-permission", "modguard.notify");
    }

    ConfigurationSection config() {
        return config;
    }

    YamlConfiguration bundled() {
        return bundled;
    }

    ModGuardSession session(Player player) {
        ModGuardSession session = sessions.get(player.getUniqueId());
        return closed || session == null || session.player != player ? null : session;
    }

    public List<Rule> rules() {
        return rules;
    }

    boolean bypassed(Player player) {
        // A null player is never bypassed; either the configured permission or the fixed
        // clientguard.bypass one is enough.
        return player != null && (player.hasPermission(config.getString("bypass-permission", "modguard.bypass"))
                || player.hasPermission("clientguard.bypass"));
    }

    /**
     * Also refreshes excluded from the current op status on every call, so opping a player
     * mid-session stops monitoring at once.
     */
    boolean monitoring(ModGuardSession session) {
        if (session == null || session(session.player) != session) return false;
        session.excluded = session.player.isOp();
        return !session.excluded && config.getBoolean("enabled", true);
    }

    String kickMessage(String rule, String player) {
        return TextFormatter.toLegacy(config.getString("kick-message",
                        "&c&lMODIFIED CLIENT DETECTED\n\n&7You cannot join with these mods installed:\n&c{mod}")
                .replace("{mod}", rule)
                .replace("{player}", player));
    }

    /**
     * Lowest priority so the session exists before this class's MONITOR handlers run for the same
     * player.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        begin(event.getPlayer());
    }

    private void begin(Player player) {
        // Skips duplicates, for example when start and a join both reach the same player.
        if (closed || session(player) != null) return;
        ModGuardSession session = new ModGuardSession(player);
        sessions.put(session.uuid, session);
        // Unmonitored sessions stay in the map so later calls find them, but they are not sampled.
        if (!monitoring(session)) {
            session.started = true;
            return;
        }
        sample(session);

        // Ticks converted to milliseconds at 50 per tick: 20, 60 and 200 give 1, 3 and 10 seconds,
        // catching brands and channels that arrive late; already seen values are not matched
        // twice.
        for (long delay : new long[]{20, 60, 200}) {
            BukkitServerThread.runFor(plugin, scheduler, player, () -> {
                if (!player.isOnline() || !monitoring(session)) return;
                sample(session);
                requestLunar(session);
            }, () -> {}, delay * 50L);
        }
        session.started = true;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRegisterChannel(PlayerRegisterChannelEvent event) {
        Player player = event.getPlayer();
        ModGuardSession session = session(player);
        if (!monitoring(session)) return;
        channel(session, event.getChannel(), "REGISTERED_CHANNEL");
        // A client that registers lunar:apollo gets a Lunar request one second later.
        if ("lunar:apollo".equals(event.getChannel())
                && config.getBoolean("lunar.apollo-integration", true)) {
            BukkitServerThread.runFor(plugin, scheduler, player, () -> {
                if (player.isOnline() && monitoring(session)) requestLunar(session);
            }, () -> {}, 1000L);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        ModGuardSession session = session(event.getPlayer());
        if (session == null) return;
        // Two-argument remove only deletes the entry if it still maps to this exact session.
        sessions.remove(session.uuid, session);
        lunar.quit(session);
    }

    private void requestLunar(ModGuardSession session) {
        if (!config.getBoolean("lunar.apollo-integration", true)) return;
        // The payload callback feeds mods through reportedMods as LUNAR_DIRECT_JSON; the status
        // callback only records text on the session.
        lunar.request(session, payload -> reportedMods(session.player, payload, "LUNAR_DIRECT_JSON"), status ->
                session.lunarStatus = status);
    }

    private void sample(ModGuardSession session) {
        Player player = session.player;
        String brand = clientBrand(player);
        if (brand != null && !brand.isBlank()) brand(session, brand, "CLIENT_BRAND");
        for (String channel : player.getListeningPluginChannels())
            channel(session, channel, "LISTENING_CHANNEL");
    }

    /**
     * Looked up by reflection; if the method is absent or throws, null is returned and the caller
     * skips the brand.
     */
    private static String clientBrand(Player player) {
        try {
            Object value = player.getClass().getMethod("getClientBrandName").invoke(player);
            return value == null ? null : String.valueOf(value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    @Override
    public void onPluginMessageReceived(String tag, Player player, byte[] message) {
        ModGuardSession session = session(player);
        if (!monitoring(session)) return;
        // Fixed one-second window per session: windowStart begins at 0, so the first message opens
        // a window, and with 60 messages in one second the 51st to 60th are ignored.
        long now = System.currentTimeMillis();
        if (now - session.windowStart >= 1000) {
            session.windowStart = now;
            session.windowCount = 0;
        }
        if (++session.windowCount > 50) return;
        // The channel is recorded before the payload is parsed, so it is matched even if parsing
        // fails.
        String channel = ChannelWire.canonical(tag);
        channel(session, channel, "RECEIVED_CHANNEL");
        try {
            switch (channel) {
                case "minecraft:brand" -> brand(session, Wire.brand(message), "BRAND_PAYLOAD");
                case "minecraft:register" -> {
                    for (String registered : ChannelWire.registrations(message))
                        channel(session, registered, "REGISTER_PAYLOAD");
                }
                case "fml:handshake" -> {
                    // Only messages whose first byte is 2 are parsed as a legacy Forge mod list.
                    if (message.length > 0 && (message[0] & 0xff) == 2)
                        reportedMods(player, Wire.legacyForge(message), "FORGE_LEGACY_PAYLOAD");
                }
                case "lunar:apollo" ->
                        Wire.lunarHandshake(message)
                                .ifPresent(mods -> reportedMods(player, mods, "LUNAR_HANDSHAKE"));
                case "apollo:json" -> lunar.receive(player, message);
                default -> {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void brand(ModGuardSession session, String raw, String source) {
        String brand = clean(raw, 256);
        if (brand.isBlank()) return;
        // The latest brand always replaces session.brand, but matching runs only the first time a
        // given brand appears.
        session.brand = brand;
        if (session.brands.add(brand)) match(session, Detection.Kind.BRAND, brand, source, "SELF_REPORTED");
    }

    private void channel(ModGuardSession session, String raw, String source) {
        String channel = clean(raw, 256);
        if (!channel.isBlank() && session.channels.add(channel))
            match(session, Detection.Kind.CHANNEL, channel, source, "CHANNEL_SIGNATURE");
    }

    /**
     * Also reached from the Lunar callback, so the session and monitoring are checked again here.
     * Ids are cleaned and lowercased, so "OptiFine" and "optifine" count once. modSources keeps
     * the latest source, while matching runs only on first sight.
     */
    void reportedMods(Player player, List<Detection.Mod> mods, String source) {
        ModGuardSession session = session(player);
        if (!monitoring(session)) return;
        for (Detection.Mod mod : mods) {
            if (mod == null || mod.id().isBlank()) continue;
            String id = clean(mod.id(), 256).toLowerCase(Locale.ROOT);
            session.modSources.put(id, source);
            if (session.mods.put(id, mod) == null) match(session, Detection.Kind.MOD, id, source, "REPORTED_MOD_LIST");
        }
    }

    void handleTranslationProbeHit(Player player, String pattern, String token, String resource, String language,
                                   String action, boolean skipRuntime) {
        ModGuardSession session = session(player);
        if (!monitoring(session)) return;
        // A null action means kick, "none" ignores the hit, and "alert" gives WARNING while any
        // other action gives CRITICAL. A rule whose id or name equals the pattern, ignoring case,
        // overrides that severity.
        String normalized = action == null ? "kick" : action.trim().toLowerCase(Locale.ROOT);
        if ("none".equals(normalized)) return;
        Severity severity = "alert".equals(normalized) ? Severity.WARNING : Severity.CRITICAL;
        for (Rule maybeRule : rules) {
            if (maybeRule.id().equalsIgnoreCase(pattern) || maybeRule.name().equalsIgnoreCase(pattern)) {
                severity = maybeRule.severity();
                break;
            }
        }
        Finding finding = new Finding(pattern, pattern, severity, "TRANSLATION_PROBE",
                "%s -> %s".formatted(token, clean(resource, 160)), "SIGN_TRANSLATION_PROBE", Instant.now());
        // Stored under a fixed key per pattern, so a repeat hit replaces the earlier probe
        // finding.
        session.findings.put(pattern + ":TRANSLATION_PROBE", finding);
        // With skipRuntime set, a kick needs at least one finding from another source; ops,
        // bypassed players or a disabled access policy are never kicked here.
        boolean definitive = !skipRuntime || session.findings.values().stream()
                .anyMatch(value -> !"TRANSLATION_PROBE".equals(value.source()));
        boolean kick = "kick".equals(normalized) && definitive && access.enabled()
                && !bypassed(player) && !player.isOp();
        if (kick) access.disconnects.disconnect(player, kickMessage(pattern, player.getName()));
        // Probe patterns share notifiedRules with rule ids, so a probe hit and a rule with the
        // same id alert only once.
        if (severity.ordinal() >= minimumSeverity.ordinal() && session.notifiedRules.add(pattern))
            notifyStaff(player.getName(), finding);
    }

    private void match(ModGuardSession session, Detection.Kind kind, String value, String source, String origin) {
        for (Rule rule : rules) {
            // Every matching rule produces its own finding, so one value can trigger several
            // rules.
            if (rule.matches(kind, value)) finding(session, rule, source, kind + ": " + value, origin);
        }
    }

    private void finding(ModGuardSession session, Rule rule, String source, String evidence, String origin) {
        if (!monitoring(session)) return;
        // Keyed by rule and source, so the same rule found through two sources is stored twice; a
        // repeat still reruns the access check.
        String key = rule.id() + ":" + source;
        if (session.findings.containsKey(key)) {
            access.check(session);
            return;
        }
        Finding finding = new Finding(rule.id(), rule.name(), rule.severity(), source,
                clean(evidence, 350), origin, Instant.now());
        session.findings.put(key, finding);
        access.check(session);
        // Storing and the access check come before the severity filter, so quiet findings still
        // count toward access decisions.
        if (finding.severity().ordinal() < minimumSeverity.ordinal()) return;
        // Staff hear about each rule once per session, whichever source found it first.
        if (session.notifiedRules.add(rule.id())) notifyStaff(session.name, finding);
    }

    private void notifyStaff(String player, Finding finding) {
        // The message is built on the calling thread, and the log line is written even when no
        // staff member is online.
        String message = config.getString("staff-alert",
                        "&7[&c&lModGuard&7] &e{player} &7was disconnected for using: &c{mod}")
                .replace("{player}", player).replace("{mod}", finding.name())
                .replace("{rule}", finding.rule())
                .replace("{severity}", finding.severity().name());
        logger.warning("[ModGuard] " + player + " detected using " + finding.name()
                + " (" + finding.severity() + ") via " + finding.source() + ": " + finding.evidence());
        // Delivery hops to the server thread and then to each player's owning thread, checking
        // closed at both steps so nothing is sent after shutdown.
        scheduler.runOnServer(() -> {
            if (closed) return;
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) BukkitServerThread.onOwner(plugin, scheduler, onlinePlayer, () -> {
                if (!closed && onlinePlayer.isOnline() && onlinePlayer.hasPermission(staffPermission())
                        && alertsOn(onlinePlayer))
                    TextSender.send(onlinePlayer, message);
            });
        });
    }
}
