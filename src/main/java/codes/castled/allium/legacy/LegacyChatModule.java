/*
 * Runs the chat pipeline for this plugin's legacy module. It cancels each chat event and re-sends
 * the message itself on the server thread, routing it into configured channels: the default
 * (global) channel, the staff channel, and a local channel limited by radius. On the way the
 * message passes permission, length, link and filter checks, mention highlighting and Vault prefix
 * rendering, and the rendered line and its recipients are handed to the chat history. The same
 * class serves /channel, /action and /delmsg, rewrites join and quit messages, and stores each
 * player's read and write channel choices in a YAML file. Configuration is read into an immutable
 * Settings snapshot on construction, enable and reload; each entry point reads that volatile field
 * once, so one call works against one consistent snapshot.
 */
package codes.castled.allium.legacy;

import codes.castled.allium.ServerVersion;
import codes.castled.allium.chat.ChatFilterEngine;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Receives events through Bukkit and commands through handles and onCommand. The per-player
 * channel map is a plain HashMap, and onChat hands sendChat to the primary thread before that map
 * is touched, so chat-driven reads and writes of it happen there.
 */
final class LegacyChatModule implements Listener {
    /**
     * Permission nodes checked on the speaking player. PERM_URL is consulted only when
     * Settings.urlsRequirePermission is true.
     */
    static final String PERM_URL = "allium.chat.url";

    static final String PERM_FILTER_BYPASS = "allium.chat.filter.bypass";

    static final String PERM_FILTER_ALERTS = "allium.chat.filter.alerts";

    static final String PERM_QUESTION = "allium.chat.question";

    static final String PERM_MENTION = "allium.chat.mention";

    static final String PERM_SHOUT = "allium.chat.shout";

    static final String PERM_IGNORE_EXEMPT = "allium.chat.ignoreexempt";

    /**
     * RECEIVE_* nodes are checked on each recipient, never on the sender. The sender's own copy
     * skips them (see the own flag in sendChat).
     */
    static final String RECEIVE_LOCAL = "allium.chat.receive.local";

    static final String RECEIVE_SHOUT = "allium.chat.receive.shout";

    static final String RECEIVE_QUESTION = "allium.chat.receive.question";

    static final String RECEIVE_MENTION = "allium.chat.receive.mention";

    /**
     * These built-in label sets are tested in Settings.resolve before channel ids and aliases, so
     * a configured channel whose id or alias is one of these words is shadowed by the built-in
     * meaning.
     */
    private static final Set<String> GLOBAL_LABELS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("g", "global", "shout")));

    private static final Set<String> STAFF_LABELS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("a", "ac", "amsg", "staffchat")));

    private static final Set<String> LOCAL_LABELS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("l", "local")));

    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)(?:https?://\\S+"
                    + "|www\\.\\S+"
                    + "|\\b[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.(?:com|net|org|gg|io|me|co|edu|gov|tv"
                    + "|xyz|dev|app|mc|info|biz|uk|ca|de|fr|au|jp|ru|br|es|it|nl|pl|se|no|fi|ch|at|be|dk|cz"
                    + "|eu|us|live|shop|store|site|online|cloud|fun|pro|club|tech|world|games|server|play)"
                    + "(?:/\\S*)?)");

    private static final Pattern MENTION_PATTERN =
            Pattern.compile("(?<![A-Za-z0-9_])@([A-Za-z0-9_]{1,16})(?![A-Za-z0-9_])");

    /**
     * Matches the already-translated hex colour form: a section sign and 'x' followed by six
     * section-sign digit pairs. sanitizePlayerMessage removes it for players without hex
     * permission.
     */
    private static final Pattern RAW_HEX_PATTERN =
            Pattern.compile("(?i)\\u00a7x(?:\\u00a7[0-9a-f]){6}");

    /**
     * The ampersand hex form "&#rrggbb"; group 1 is the six digits passed back to
     * LegacyCompat.color by translateHexOnly.
     */
    private static final Pattern AMP_HEX_PATTERN =
            Pattern.compile("(?i)&#([0-9a-f]{6})");

    /**
     * Ampersand codes for the sixteen colours, the k to o format codes and reset; group 1 is kept
     * so the code can be rewritten with a section sign.
     */
    private static final Pattern AMP_COLOR_PATTERN =
            Pattern.compile("(?i)&([0-9a-fk-or])");

    /**
     * Any single section-sign code, including 'x', so stripping it also removes fragments of
     * translated hex sequences.
     */
    private static final Pattern RAW_COLOR_PATTERN =
            Pattern.compile("(?i)\\u00a7[0-9a-fk-orx]");

    /**
     * Tells a staff-chat '#' prefix apart from a message that opens with a six-digit hex colour,
     * e.g. "#ff0000hello" matches and stays in the current channel.
     */
    private static final Pattern HEX_PREFIX_PATTERN =
            Pattern.compile("^#[0-9a-fA-F]{6}.*");

    /**
     * Immutable channel definition built only by readSettings. Aliases are copied into an
     * insertion-ordered unmodifiable set. radius is zero for every channel except the synthesized
     * local channel.
     */
    static final class Channel {
        final String id;
        final String displayName;
        final Set<String> aliases;
        final String format;
        final double radius;

        Channel(String id, String displayName, Set<String> aliases, String format,
                double radius) {
            this.id = id;
            this.displayName = displayName;
            this.aliases = Collections.unmodifiableSet(new LinkedHashSet<>(aliases));
            this.format = format;
            this.radius = radius;
        }

        /**
         * True only for the local channel, whose radius readSettings forces into the range above
         * zero up to 10000.
         */
        boolean local() {
            return radius > 0;
        }
    }

    /**
     * Mutable per-player routing. write names the channel that bare chat goes to; reads lists
     * non-local channels the player listens to. Instances live only in playerChannels and are
     * changed in place by commands and reload.
     */
    private static final class PlayerChannels {
        String write;
        final Set<String> reads = new LinkedHashSet<>();

        PlayerChannels(String write) {
            this.write = write;
        }
    }

    /**
     * Holds Vault prefix, suffix and primary group with nulls turned into empty text and a blank
     * group turned into "default", so callers never null-check. EMPTY is returned when Vault is
     * absent or a lookup throws.
     */
    private static final class VaultDecor {
        static final VaultDecor EMPTY = new VaultDecor("", "", "default");
        final String prefix;
        final String suffix;
        final String group;

        VaultDecor(String prefix, String suffix, String group) {
            this.prefix = prefix == null ? "" : prefix;
            this.suffix = suffix == null ? "" : suffix;
            this.group = group == null || group.isEmpty() ? "default" : group;
        }
    }

    /**
     * One parsed configuration snapshot. The two maps are wrapped unmodifiable over LinkedHashMaps
     * that readSettings builds fresh and does not keep, so channel order follows insertion order
     * there.
     */
    private static final class Settings {
        final boolean enabled;
        final boolean formatting;
        final boolean channelsEnabled;
        final String defaultFormat;
        final Map<String, String> groupFormats;
        final Map<String, Channel> channels;
        final String defaultChannel;
        final String staffChannel;
        final int maxBody;
        final String actionFormat;
        final boolean mentionsEnabled;
        final String mentionColor;
        final String mentionSound;
        final double mentionVolume;
        final double mentionPitch;
        final boolean questionEnabled;
        final String questionPrefix;
        final String questionFormat;
        final boolean urlsRequirePermission;
        final boolean allowVanishedPublicChat;
        final ChatFilterEngine.Config filter;

        Settings(boolean enabled, boolean formatting, boolean channelsEnabled,
                String defaultFormat, Map<String, String> groupFormats,
                Map<String, Channel> channels, String defaultChannel, String staffChannel,
                int maxBody, String actionFormat, boolean mentionsEnabled, String mentionColor,
                String mentionSound, double mentionVolume, double mentionPitch,
                boolean questionEnabled, String questionPrefix, String questionFormat,
                boolean urlsRequirePermission, boolean allowVanishedPublicChat,
                ChatFilterEngine.Config filter) {
            this.enabled = enabled;
            this.formatting = formatting;
            this.channelsEnabled = channelsEnabled;
            this.defaultFormat = defaultFormat;
            this.groupFormats = Collections.unmodifiableMap(groupFormats);
            this.channels = Collections.unmodifiableMap(channels);
            this.defaultChannel = defaultChannel;
            this.staffChannel = staffChannel;
            this.maxBody = maxBody;
            this.actionFormat = actionFormat;
            this.mentionsEnabled = mentionsEnabled;
            this.mentionColor = mentionColor;
            this.mentionSound = mentionSound;
            this.mentionVolume = mentionVolume;
            this.mentionPitch = mentionPitch;
            this.questionEnabled = questionEnabled;
            this.questionPrefix = questionPrefix;
            this.questionFormat = questionFormat;
            this.urlsRequirePermission = urlsRequirePermission;
            this.allowVanishedPublicChat = allowVanishedPublicChat;
            this.filter = filter;
        }

        /**
         * Lookup order is: built-in global, staff and local labels, then an exact id, then aliases
         * in channel insertion order, and the first hit wins. Input is lower-cased, so "A" becomes
         * "a", is found in STAFF_LABELS and yields the staff channel. Null, empty or unknown
         * labels give null. The default, staff and local ids always exist, because readSettings
         * adds them.
         */
        Channel resolve(String label) {
            if (label == null || label.isEmpty()) return null;
            String normalized = label.toLowerCase(Locale.ROOT);
            if (GLOBAL_LABELS.contains(normalized)) return channels.get(defaultChannel);
            if (STAFF_LABELS.contains(normalized)) return channels.get(staffChannel);
            if (LOCAL_LABELS.contains(normalized)) return channels.get("local");
            Channel direct = channels.get(normalized);
            if (direct != null) return direct;
            for (Channel c : channels.values()) {
                if (c.aliases.contains(normalized)) return c;
            }
            return null;
        }
    }

    private final JavaPlugin plugin;
    private final LegacyConfigManager configManager;
    private final LegacyMessageManager messages;
    private final LegacyModerationModule moderation;
    private final LegacyPlayerInfoModule playerInfo;
    private final boolean pre113;
    private final BiPredicate<CommandSender, Player> canSeeTarget;
    private final ChatFilterEngine filterEngine;
    /**
     * Keyed by player UUID. Entries are created by ensureSession or loaded from disk and are not
     * removed on quit, so saveChannelPrefs also writes offline players' choices. Only
     * loadChannelPrefs and disable clear the map.
     */
    private final Map<UUID, PlayerChannels> playerChannels = new HashMap<>();
    /**
     * Replaced whole on reload. Readers copy it into a local variable once per call and use only
     * that copy.
     */
    private volatile Settings settings;
    private final LegacyChatHistory history;

    LegacyChatModule(JavaPlugin plugin, LegacyConfigManager configManager,
            LegacyMessageManager messages, LegacyModerationModule moderation,
            LegacyPlayerInfoModule playerInfo, ServerVersion version,
            BiPredicate<CommandSender, Player> canSeeTarget) {
        this(plugin, configManager, messages, moderation, playerInfo, version,
                canSeeTarget, System::currentTimeMillis);
    }

    /**
     * The clock drives only the filter engine's timing; history timestamps in sendChat and
     * handleAction still come from System.currentTimeMillis.
     */
    LegacyChatModule(JavaPlugin plugin, LegacyConfigManager configManager,
            LegacyMessageManager messages, LegacyModerationModule moderation,
            LegacyPlayerInfoModule playerInfo, ServerVersion version,
            BiPredicate<CommandSender, Player> canSeeTarget,
            LongSupplier clock) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
        this.moderation = moderation;
        this.playerInfo = playerInfo;
        // An unknown version (null) is treated as 1.13 or newer. The flag is passed only to
        // LegacyCompat.playSound for mention sounds.
        this.pre113 = version != null && !version.isAtLeast(1, 13, 0);
        this.canSeeTarget = canSeeTarget;
        this.filterEngine = new ChatFilterEngine(clock);
        // Reading settings here means the field is never null before enable. readFilterConfig may
        // log through plugin, which is why plugin is assigned above this line.
        this.settings = readSettings(configManager.raw());
        this.history = new LegacyChatHistory(plugin, configManager, messages);
    }

    LegacyChatHistory history() {
        return history;
    }

    /**
     * Order matters: settings are refreshed first because loadChannelPrefs validates saved channel
     * ids against them. Sessions are then ensured for players already online, for example after a
     * plugin reload while players are connected.
     */
    void enable() {
        settings = readSettings(configManager.raw());
        loadChannelPrefs();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            ensureSession(p);
        }
    }

    /**
     * Unlike enable, saved preferences are not re-read from disk. Existing sessions are kept, and
     * only a write channel missing from the new snapshot is repaired.
     */
    void reload() {
        Settings replacement = readSettings(configManager.raw());
        this.settings = replacement;
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            PlayerChannels state = ensureSession(p);
            // Example: if "trade" is removed from the config while a player writes to it, that
            // player's write falls back to the default channel, which is also added to reads, and
            // the player is told.
            if (!replacement.channels.containsKey(state.write)) {
                state.write = replacement.defaultChannel;
                state.reads.add(replacement.defaultChannel);
                messages.send(p, "chat.write-channel-removed",
                        "{prefix} &cYour write channel was removed; choose a channel before speaking.");
            }
        }
    }

    /**
     * Preferences are saved before the map is cleared. saveChannelPrefs does nothing when the map
     * is empty, so the reverse order would skip the final write.
     */
    void disable() {
        saveChannelPrefs();
        playerChannels.clear();
        filterEngine.clear();
        history.clear();
    }

    /**
     * Matches registered command names only; which alias was typed is handled later through the
     * label passed to onCommand.
     */
    boolean handles(String name) {
        return "channel".equals(name) || "action".equals(name) || "delmsg".equals(name);
    }

    boolean onCommand(CommandSender sender, String name, String label, String[] args) {
        if ("channel".equals(name)) return handleChannel(sender, label, args);
        if ("action".equals(name)) return handleAction(sender, args);
        if ("delmsg".equals(name)) return history.command(sender, args);
        return false;
    }

    /**
     * Completion is offered only when the typed alias, after the namespace is stripped, is exactly
     * "channel"; shortcut aliases such as /g get nothing. Position 1 offers an action, position 2
     * offers readable channel ids for join or leave, and position 3 offers a direction after join.
     */
    List<String> onTabComplete(CommandSender sender, String name, String alias,
            String[] args, String prefix) {
        if (!"channel".equals(name) || !(sender instanceof Player)) {
            return Collections.emptyList();
        }
        Settings s = settings;
        if (!s.enabled) return Collections.emptyList();
        String shortLabel = stripNamespace(alias);
        if (!"channel".equals(shortLabel)) return Collections.emptyList();
        Player p = (Player) sender;
        if (args.length == 1) {
            return filterPrefix(Arrays.asList("join", "leave", "list"), prefix);
        }
        if (args.length == 2 && ("join".equalsIgnoreCase(args[0])
                || "leave".equalsIgnoreCase(args[0]))) {
            return readableChannels(p, prefix);
        }
        if (args.length == 3 && "join".equalsIgnoreCase(args[0])) {
            return filterPrefix(Arrays.asList("read", "write"), prefix);
        }
        return Collections.emptyList();
    }

    /**
     * MONITOR with ignoreCancelled runs after other plugins have cancelled the event or trimmed
     * its recipients. The surviving recipient UUIDs are copied while still on the chat thread; the
     * vanilla broadcast is then cancelled and this module delivers the message itself.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(final AsyncPlayerChatEvent event) {
        Settings s = settings;
        if (!s.enabled) return;
        final Player sender = event.getPlayer();
        final String body = event.getMessage();
        Set<UUID> audience = new HashSet<>();
        for (Player recipient : event.getRecipients()) {
            if (recipient != null) audience.add(recipient.getUniqueId());
        }
        event.setCancelled(true);
        // sendChat uses the player map, permissions, locations and server APIs, so an asynchronous
        // call is moved to the next server tick. Synchronous chat events, or calls already on the
        // primary thread, run inline.
        if (event.isAsynchronous() && !isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                @Override public void run() {
                    LegacyChatModule.this.sendChat(sender, null, body, audience);
                }
            });
        } else {
            sendChat(sender, null, body, audience);
        }
    }

    /**
     * The session is created before any message work so later chat sees a valid write channel. The
     * first-join broadcast is an addition to the normal join message and is skipped for vanished
     * or jailed players.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        ensureSession(player);

        handleJoinQuitMessage(player, "join", event.getJoinMessage() != null,
                event::setJoinMessage);

        // hasPlayedBefore is false only on a player's first login. The first-join section defaults
        // to disabled, whereas the ordinary join and quit sections default to enabled.
        if (!player.hasPlayedBefore() && !isPlayerVanished(player)
                && !moderation.isJailed(player.getUniqueId())) {
            ConfigurationSection firstJoin = configManager.raw()
                    .getConfigurationSection("join-and-quit-messages.first-join");
            if (firstJoin != null && firstJoin.getBoolean("enabled", false)) {
                String template = firstJoin.getString("format",
                        "&dWelcome &f%name% &dto the server for the first time!");
                if (template != null && !template.trim().isEmpty()) {
                    String formatted = formatJoinQuitTemplate(player, template);
                    broadcastJoinQuit(player, formatted);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        handleJoinQuitMessage(player, "quit", event.getQuitMessage() != null,
                event::setQuitMessage);
    }

    /**
     * Runs at MONITOR after the other quit handlers and frees the per-player filter and history
     * state. Channel preferences are deliberately left in playerChannels.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuitCleanup(PlayerQuitEvent event) {
        filterEngine.forget(event.getPlayer().getUniqueId());
        history.forget(event.getPlayer().getUniqueId());
    }

    /**
     * explicitChannel is non-null only when a command names the channel (a shortcut alias or /g
     * with text); plain chat passes null. originalAudience is the event's recipient set, or null
     * when a command imposes no outer limit. Every rejection tells the sender why and returns
     * without delivering.
     */
    void sendChat(Player sender, String explicitChannel, String raw,
            Set<UUID> originalAudience) {
        Settings s = settings;
        if (!s.enabled || sender == null || !sender.isOnline()) return;
        if (!canSpeak(sender, s)) return;
        PlayerChannels state = ensureSession(sender);
        String body = raw == null ? "" : raw;
        // With channels disabled, plain chat is refused rather than silently rerouted if the
        // player still writes to a non-default channel or starts with '#'. Example: a player left
        // on "staff-chat" must pick global again with /g before speaking.
        if (!s.channelsEnabled && explicitChannel == null
                && (!state.write.equals(s.defaultChannel) || body.startsWith("#"))) {
            messages.send(sender, "chat.channels-disabled-select-global",
                    "{prefix} &cChannels are disabled; explicitly select global before speaking.");
            return;
        }
        // Channels disabled always means the default channel; otherwise a command's channel wins
        // over the player's saved write channel.
        String target = !s.channelsEnabled ? s.defaultChannel
                : explicitChannel == null ? state.write : explicitChannel;
        // While writing to staff chat, a leading '>' sends just this one message to the default
        // channel, so "> hello all" goes out as "hello all".
        if (s.channelsEnabled && explicitChannel == null
                && target.equals(s.staffChannel) && body.startsWith(">")) {
            target = s.defaultChannel;
            body = body.substring(1).trim();
        } else if (s.channelsEnabled && explicitChannel == null
                && body.startsWith("#")
                && !HEX_PREFIX_PATTERN.matcher(body).matches()) {
            // A leading '#' routes to staff chat unless it begins a hex colour code
            target = s.staffChannel;
            body = body.substring(1);
        }
        // Both saved ids and built-in labels resolve here. The write check is repeated on every
        // message, so a revoked permission takes effect on the next line.
        Channel channel = s.resolve(target);
        if (channel == null || !canWrite(sender, channel, s)) {
            messages.send(sender, "chat.channel-write-denied",
                    "{prefix} &cYou cannot write to that channel.");
            return;
        }

        // Questions work only from bare chat in the local channel, and only when text follows the
        // prefix. With prefix "?", "?where is spawn" moves to the default channel with body "where
        // is spawn" and the question format. A lone "?" stays local. If the sender cannot write to
        // the default channel, the message stays local and keeps its "?".
        boolean question = false;
        if (s.channelsEnabled && explicitChannel == null && channel.local()
                && s.questionEnabled && body.startsWith(s.questionPrefix)
                && body.length() > s.questionPrefix.length()) {
            if (!sender.hasPermission(PERM_QUESTION)) {
                messages.send(sender, "chat.question-denied",
                        "{prefix} &cYou don't have permission to ask global questions in chat.");
                return;
            }
            Channel global = s.resolve(s.defaultChannel);
            if (global != null && canWrite(sender, global, s)) {
                channel = global;
                body = body.substring(s.questionPrefix.length()).trim();
                question = true;
            }
        }

        // Control characters are removed before the length check, so the limit counts printable
        // characters; trimming is used only to detect a blank message, and the stored body keeps
        // its spaces.
        body = stripControlChars(body);
        if (body.trim().isEmpty() || body.length() > s.maxBody) {
            messages.send(sender, "chat.message-length-invalid",
                    "{prefix} &cInvalid chat message length.");
            return;
        }
        if (s.urlsRequirePermission && !sender.hasPermission(PERM_URL)
                && containsUrl(body)) {
            messages.send(sender, "chat.url-denied",
                    "{prefix} &cYou don't have permission to send links in chat.");
            return;
        }

        // The filter sees the final channel id after any staff or question rerouting, which
        // decides whether the staff-channel exemption applies.
        if (!checkFilter(sender, channel.id, body, s)) {
            return;
        }

        // A shout is an explicit command send to the default channel. Plain chat in the default
        // channel needs no receive permission, because receivePerm ends up null for it.
        boolean shout = !question && explicitChannel != null
                && channel.id.equals(s.defaultChannel);
        String receivePerm = question ? RECEIVE_QUESTION
                : shout ? RECEIVE_SHOUT
                : channel.local() ? RECEIVE_LOCAL
                : null;
        boolean senderIgnoreExempt = sender.hasPermission(PERM_IGNORE_EXEMPT);
        Location origin = sender.getLocation();
        // Squared distances avoid a square root: radius 100 gives 10000, so a listener 90 blocks
        // away (8100) hears the message and one 101 blocks away (10201) does not. Non-local
        // channels never use this value.
        double maxDistSq = channel.local() ? (channel.radius * channel.radius) : 0D;

        List<Player> recipients = new ArrayList<>();
        for (Player recipient : plugin.getServer().getOnlinePlayers()) {
            if (recipient == null || !recipient.isOnline()) continue;
            // The sender's own copy depends only on being able to read the channel and bypasses
            // the listening, audience, distance, receive-permission and ignore checks below.
            boolean own = recipient.getUniqueId().equals(sender.getUniqueId())
                    && canRead(sender, channel, s);
            if (!own && !isListening(recipient, channel, s)) continue;
            // Keeps exclusions made by other chat handlers: a player they removed from the event
            // is never added back.
            if (originalAudience != null
                    && !originalAudience.contains(recipient.getUniqueId())) continue;
            // Missing locations or different worlds exclude a listener from local chat, whatever
            // the distance.
            if (channel.local() && !own) {
                Location recLoc = recipient.getLocation();
                if (origin == null || origin.getWorld() == null
                        || recLoc == null || recLoc.getWorld() == null
                        || !origin.getWorld().equals(recLoc.getWorld())
                        || origin.distanceSquared(recLoc) > maxDistSq) {
                    continue;
                }
            }
            if (!own && receivePerm != null
                    && !recipient.hasPermission(receivePerm)) continue;
            // A recipient who ignores the sender is skipped unless the sender holds the
            // ignore-exempt node.
            if (!own && !senderIgnoreExempt
                    && playerInfo.isIgnoring(recipient.getUniqueId(),
                    sender.getUniqueId())) continue;
            recipients.add(recipient);
        }

        Set<Player> mentioned = new LinkedHashSet<>();
        // Mention detection considers only the recipients chosen above, so players who would not
        // receive the line cannot be pinged. mentioned is filled as a side effect.
        String formattedBody = formatBodyWithMentions(sender, body, recipients,
                mentioned, s);
        VaultDecor decor = queryVault(sender);
        String format = chooseFormat(channel, decor.group, question, s);
        String renderedLine = renderChatLine(format, sender, decor, formattedBody);
        // The rendered line and the final recipient list go to the history with a fresh id; this
        // method itself sends nothing to players.
        history.deliver(history.nextId(), sender.getUniqueId(), renderedLine,
                recipients, System.currentTimeMillis());

        // A blank sound setting turns pings off while highlighting stays; the sender never hears a
        // ping for mentioning themselves.
        if (!mentioned.isEmpty() && !s.mentionSound.trim().isEmpty()) {
            for (Player targetPlayer : mentioned) {
                if (!targetPlayer.getUniqueId().equals(sender.getUniqueId())) {
                    LegacyCompat.playSound(targetPlayer, s.mentionSound,
                            (float) s.mentionVolume, (float) s.mentionPitch,
                            pre113);
                }
            }
        }
        // The console copy shows the channel id and a colour-free body, even when players received
        // coloured text.
        String plainBody = ChatColor.stripColor(formattedBody);
        CommandSender console = plugin.getServer().getConsoleSender();
        if (console != null) {
            console.sendMessage("[" + channel.id + "] " + sender.getName() + ": "
                    + plainBody);
        }
    }

    /**
     * Always returns true, so Bukkit never prints its own usage text. Behaviour depends on which
     * alias was typed: shortcut aliases send or toggle a channel directly, while the plain
     * "channel" label runs the join, leave and list subcommands.
     */
    private boolean handleChannel(CommandSender sender, String label, String[] args) {
        Settings s = settings;
        if (!s.enabled) {
            messages.send(sender, "chat.module-disabled", "{prefix} &cChat module is disabled.");
            return true;
        }
        if (!(sender instanceof Player)) {
            messages.send(sender, "chat.channel-player-only", "{prefix} &cChannels require a player.");
            return true;
        }
        Player player = (Player) sender;
        PlayerChannels state = ensureSession(player);
        String alias = stripNamespace(label);
        Channel shortcut = s.resolve(alias);
        // With channels disabled only the global labels work. Without arguments they set the
        // default channel as the write channel; with arguments they shout once after the shout
        // permission check.
        if (!s.channelsEnabled) {
            if (GLOBAL_LABELS.contains(alias)) {
                if (args.length == 0) {
                    selectChannel(player, state, s.defaultChannel, true, s);
                } else {
                    if (checkShoutPermission(player, alias)) {
                        sendChat(player, s.defaultChannel, joinArgs(args, 0), null);
                    }
                }
                return true;
            }
            messages.send(player, "chat.channels-disabled-use-global",
                    "{prefix} &cChat channels are disabled; use /g to select global explicitly.");
            return true;
        }

        // "channel" itself is excluded so a channel named "channel" cannot take over the main
        // command. Only a default-channel shortcut needs the shout permission.
        if (!"channel".equals(alias) && shortcut != null) {
            if (args.length > 0) {
                if (!shortcut.id.equals(s.defaultChannel) || checkShoutPermission(player, alias)) {
                    sendChat(player, shortcut.id, joinArgs(args, 0), null);
                }
                return true;
            }
            // A bare shortcut toggles: /staffchat while already writing to staff switches back to
            // the default channel, and otherwise selects staff.
            String next = state.write.equals(shortcut.id) ? s.defaultChannel : shortcut.id;
            selectChannel(player, state, next, true, s);
            return true;
        }
        // A bare /channel and /channel list both show only the channels the player may read,
        // sorted.
        if (args.length == 0 || (args.length == 1 && "list".equalsIgnoreCase(args[0]))) {
            List<String> list = readableChannels(player, "");
            messages.send(player, "chat.channels-list", "{prefix} &fChannels: &d{channels}",
                    "{channels}", joinStrings(list, ", "));
            return true;
        }
        // Join and leave need a channel argument, and at most one direction word after it.
        if (args.length < 2 || args.length > 3) {
            LegacyUsageCards.invalid(player, "/channel <join|leave|list> [channel] [read|write]");
            return true;
        }
        Channel target = s.resolve(args[1]);
        if (target == null) {
            messages.send(player, "chat.channel-unknown", "{prefix} &cUnknown channel.");
            return true;
        }
        if ("join".equalsIgnoreCase(args[0])) {
            if (args.length == 3 && !"read".equalsIgnoreCase(args[2])
                    && !"write".equalsIgnoreCase(args[2])) {
                messages.send(player, "chat.channel-direction-invalid", "{prefix} &cChoose read or write.");
                return true;
            }
            // The direction defaults to write, so "/channel join trade" changes the write channel
            // while "/channel join trade read" only adds trade to the listened set.
            boolean write = args.length < 3 || !"read".equalsIgnoreCase(args[2]);
            selectChannel(player, state, target.id, write, s);
        } else if ("leave".equalsIgnoreCase(args[0])) {
            // The default channel is always put back into reads, so leaving it has no lasting
            // effect, and a player leaving their write channel falls back to default.
            state.reads.remove(target.id);
            if (state.write.equals(target.id)) state.write = s.defaultChannel;
            state.reads.add(s.defaultChannel);
            saveChannelPrefs();
            messages.send(player, "chat.channel-saved", "{prefix} &aChannel preference saved: &f{channel}&a.",
                    "{channel}", state.write);
        } else {
            messages.send(player, "chat.channel-action-invalid", "{prefix} &cChoose join or leave.");
        }
        return true;
    }

    /**
     * The permission check matches the direction. A write join also adds the channel to reads, and
     * every successful change is saved at once. The confirmation always names the current write
     * channel, even after a read-only join.
     */
    private void selectChannel(Player player, PlayerChannels state, String id,
            boolean write, Settings s) {
        Channel channel = s.channels.get(id);
        if (channel == null || !(write ? canWrite(player, channel, s) : canRead(player, channel, s))) {
            messages.send(player, "chat.channel-join-denied", "{prefix} &cYou cannot join that channel.");
            return;
        }
        state.reads.add(id);
        if (write) state.write = id;
        saveChannelPrefs();
        messages.send(player, "chat.channel-saved", "{prefix} &aChannel preference saved: &f{channel}&a.",
                "{channel}", state.write);
    }

    /**
     * Sends the denial naming the alias the player typed and returns false so the caller skips
     * sending.
     */
    private boolean checkShoutPermission(Player player, String alias) {
        if (player.hasPermission(PERM_SHOUT)) return true;
        messages.send(player, "no-permission", "{prefix} &cYou don't have permission to use &f/{cmd}&c.", "{cmd}",
                alias);
        return false;
    }

    /**
     * Either of two nodes grants the command. Players go through the same mute, link and filter
     * checks as chat, but under the channel id "action" (so the staff exemption never applies) and
     * with no mention handling. Console senders skip those checks and the history.
     */
    private boolean handleAction(CommandSender sender, String[] args) {
        Settings s = settings;
        if (!s.enabled) {
            messages.send(sender, "chat.module-disabled", "{prefix} &cChat module is disabled.");
            return true;
        }
        if (!sender.hasPermission("allium.me") && !sender.hasPermission("allium.action")) {
            messages.send(sender, "no-permission", "{prefix} &cYou don't have permission to use &f/{cmd}&c.",
                    "{cmd}", "me");
            return true;
        }
        if (args.length == 0) {
            LegacyUsageCards.invalid(sender, "/me <message>");
            return true;
        }
        // The length check runs before the sender type is known, so console actions are limited to
        // maxBody too.
        String body = stripControlChars(joinArgs(args, 0));
        if (body.trim().isEmpty() || body.length() > s.maxBody) {
            messages.send(sender, "chat.message-length-invalid", "{prefix} &cInvalid chat message length.");
            return true;
        }
        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (!canSpeak(player, s)) return true;
            if (s.urlsRequirePermission && !player.hasPermission(PERM_URL) && containsUrl(body)) {
                messages.send(player, "chat.url-denied",
                        "{prefix} &cYou don't have permission to send links in chat.");
                return true;
            }
            if (!checkFilter(player, "action", body, s)) return true;
            String formattedBody = sanitizePlayerMessage(player, body);
            VaultDecor decor = queryVault(player);
            String rendered = renderChatLine(s.actionFormat, player, decor, formattedBody);
            boolean ignoreExempt = player.hasPermission(PERM_IGNORE_EXEMPT);
            List<Player> audience = new ArrayList<>();
            // No channel, radius or receive-permission limits apply: every online player gets the
            // action unless they ignore an actor who lacks ignore-exempt, and the actor always
            // gets their own copy.
            for (Player recipient : plugin.getServer().getOnlinePlayers()) {
                if (recipient.getUniqueId().equals(player.getUniqueId())
                        || ignoreExempt
                        || !playerInfo.isIgnoring(recipient.getUniqueId(), player.getUniqueId())) {
                    audience.add(recipient);
                }
            }
            history.deliver(history.nextId(), player.getUniqueId(), rendered,
                    audience, System.currentTimeMillis());
            CommandSender console = plugin.getServer().getConsoleSender();
            if (console != null) {
                console.sendMessage("[action] * " + player.getName() + " "
                        + ChatColor.stripColor(formattedBody));
            }
            return true;
        }
        // The console's text gets full colour translation without permission checks and is sent
        // directly, not through the history.
        String rendered = renderConsoleAction(s.actionFormat, sender.getName(),
                LegacyCompat.color(body));
        for (Player recipient : plugin.getServer().getOnlinePlayers()) {
            recipient.sendMessage(rendered);
        }
        CommandSender console = plugin.getServer().getConsoleSender();
        if (console != null) {
            console.sendMessage("[action] * " + sender.getName() + " "
                    + ChatColor.stripColor(rendered));
        }
        return true;
    }

    /**
     * Exemptions are tried in order: filter disabled, staff channel when exempt, then the bypass
     * permission. Only a blocking decision returns false; an alert-only decision lets the message
     * through but is still logged and reported.
     */
    private boolean checkFilter(Player sender, String channelId, String raw, Settings s) {
        ChatFilterEngine.Config fs = s.filter;
        if (!fs.enabled()) return true;
        if (fs.exemptStaffChannel() && channelId.equals(s.staffChannel)) return true;
        if (sender.hasPermission(PERM_FILTER_BYPASS)) return true;

        ChatFilterEngine.Decision decision = filterEngine.evaluate(sender.getUniqueId(), raw, fs);
        if (!decision.alerted()) return true;

        // Blocking kinds other than the three named here block silently, with no notice to the
        // sender.
        if (decision.blocked()) {
            ChatFilterEngine.Kind kind = decision.kind();
            if (kind == ChatFilterEngine.Kind.PHRASE) {
                messages.send(sender, "chat.filter.phrase-blocked",
                        "{prefix} &cYour message was blocked by the chat filter.");
            } else if (kind == ChatFilterEngine.Kind.REPEAT) {
                messages.send(sender, "chat.filter.repeat-blocked",
                        "{prefix} &cPlease do not repeat similar messages so quickly.");
            } else if (kind == ChatFilterEngine.Kind.RATE_LIMIT) {
                messages.send(sender, "chat.filter.rate-blocked",
                        "{prefix} &cYou are sending messages too quickly. Please wait {time}s.",
                        "{time}", ChatFilterEngine.formatRetrySeconds(decision.retryAfterMillis()));
            }
        }
        notifyFilterAudit(sender, channelId, raw, decision, fs);
        return !decision.blocked();
    }

    /**
     * Writes one audit line to the plugin log and, if enabled, a staff alert to holders of the
     * alerts permission. The message text is included only as a cleaned preview.
     */
    private void notifyFilterAudit(Player sender, String channelId, String raw,
            ChatFilterEngine.Decision decision, ChatFilterEngine.Config fs) {
        String clean = ChatFilterEngine.stripFormatting(raw == null ? "" : raw);
        clean = stripControlChars(clean).trim();
        // A 200-character cleaned message becomes its first 180 characters plus "...", 183 in all.
        String preview = clean.length() > 180 ? clean.substring(0, 180) + "..." : clean;
        String action = decision.blocked() ? "BLOCK" : "ALERT_ONLY";
        // Examples: "phrase:<detail>" when blocked, or "[alert-only] repeat:<detail>" when only
        // alerting.
        String rule = (decision.blocked() ? "" : "[alert-only] ")
                + decision.kind().name().toLowerCase(Locale.ROOT)
                + ":" + decision.ruleDetail();

        plugin.getLogger().info("ChatFilter action=" + action
                + " player=" + sender.getName()
                + " (" + sender.getUniqueId() + ")"
                + " channel=" + channelId
                + " rule=" + rule
                + " message=\"" + preview + "\"");

        if (fs.notifyStaff()) {
            String template = messages.resolve("chat.filter.staff-alert",
                    "&8[ChatFilter] &c{player} &7({rule}) &8\u00bb &f{message}",
                    "{player}", sender.getName(),
                    "{rule}", rule);
            if (template == null || template.isEmpty()) return;
            // The preview is spliced in after the template's colour codes are translated, so
            // ampersands typed by the player show as plain text in the alert.
            String renderedAlert = spliceLiteralPlaceholder(template, "{message}", preview);
            for (Player observer : plugin.getServer().getOnlinePlayers()) {
                if (observer.hasPermission(PERM_FILTER_ALERTS)) {
                    observer.sendMessage(renderedAlert);
                }
            }
        }
    }

    /**
     * Acts only when a vanilla message exists, so a message another plugin already removed stays
     * removed. A vanished player's message is suppressed; a disabled section leaves the vanilla
     * text alone; an empty format suppresses it.
     */
    private void handleJoinQuitMessage(Player player, String kind,
            boolean hasVanillaMessage, Consumer<String> setter) {
        if (!hasVanillaMessage) return;
        if (isPlayerVanished(player)) {
            setter.accept(null);
            return;
        }
        ConfigurationSection section = configManager.raw()
                .getConfigurationSection("join-and-quit-messages." + kind);
        if (section == null || !section.getBoolean("enabled", true)) return;
        String fallback = "&e%name% &7has " + ("join".equals(kind) ? "joined" : "left")
                + " the server";
        String template = section.getString("format", fallback);
        if (template == null || template.trim().isEmpty()) {
            setter.accept(null);
            return;
        }
        String formatted = formatJoinQuitTemplate(player, template);
        // World scope suppresses the server-wide vanilla message and sends the text only to
        // viewers in the player's world; otherwise the formatted text replaces the vanilla
        // message.
        if (isWorldScopedJoinQuit()) {
            setter.accept(null);
            broadcastJoinQuit(player, formatted);
        } else {
            setter.accept(formatted);
        }
    }

    /**
     * %player% and {player} become the account name; the other name placeholders become the
     * display name.
     */
    private String formatJoinQuitTemplate(Player player, String template) {
        VaultDecor decor = queryVault(player);
        String display = displayNameOf(player);
        String expanded = template
                .replace("%player%", player.getName())
                .replace("{player}", player.getName())
                .replace("%name%", display)
                .replace("{displayname}", display)
                .replace("<display_name>", display)
                .replace("{display_name}", display)
                .replace("%allium_nickname%", display)
                .replace("%allium_gradientdisplayname%", display)
                .replace("%prefix%", decor.prefix)
                .replace("<prefix>", decor.prefix)
                .replace("%suffix%", decor.suffix)
                .replace("<suffix>", decor.suffix);
        // Colour translation runs after substitution, so ampersand codes inside nicknames,
        // prefixes and suffixes are translated as well.
        return LegacyCompat.color(expanded);
    }

    /**
     * Read from the live configuration on every call rather than from the snapshot. Any value
     * except "world" (case-insensitive, trimmed) means server-wide.
     */
    private boolean isWorldScopedJoinQuit() {
        String scope = configManager.raw()
                .getString("join-and-quit-messages.broadcast-scope", "server");
        return scope != null && "world".equalsIgnoreCase(scope.trim());
    }

    /**
     * Viewers who cannot see the subject are skipped in both scopes.
     */
    private void broadcastJoinQuit(Player subject, String formatted) {
        if (isWorldScopedJoinQuit()) {
            World world = subject.getWorld();
            if (world == null) return;
            for (Player viewer : world.getPlayers()) {
                if (viewer.canSee(subject)) viewer.sendMessage(formatted);
            }
        } else {
            for (Player viewer : plugin.getServer().getOnlinePlayers()) {
                if (viewer.canSee(subject)) viewer.sendMessage(formatted);
            }
        }
    }

    /**
     * Muting is checked first and vanish second; whichever applies sends its own message before
     * returning false.
     */
    private boolean canSpeak(Player player, Settings s) {
        if (moderation.isMuted(player.getUniqueId())) {
            messages.send(player, "chat.muted-or-loading",
                    "{prefix} &cYou cannot chat while muted or moderation is loading.");
            return false;
        }
        if (isPlayerVanished(player) && !s.allowVanishedPublicChat) {
            messages.send(player, "chat.vanished-public",
                    "{prefix} &cPublic chat is disabled while vanished.");
            return false;
        }
        return true;
    }

    /**
     * True when the moderation module reports the player vanished or any "vanished" metadata value
     * is true. Any exception from the metadata read counts as not vanished.
     */
    private boolean isPlayerVanished(Player player) {
        if (moderation.isVanished(player.getUniqueId())) return true;

        try {
            for (MetadataValue mv : player.getMetadata("vanished")) {
                if (mv != null && mv.asBoolean()) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Everyone may read the local channel, since distance limits it instead. Otherwise read or
     * write permission for that id is needed; for the staff channel, allium.staffchat also works
     * (&& binds tighter than ||).
     */
    private boolean canRead(Player p, Channel channel, Settings s) {
        return channel.local()
                || p.hasPermission("allium.channel.join." + channel.id + ".read")
                || p.hasPermission("allium.channel.join." + channel.id + ".write")
                || channel.id.equals(s.staffChannel)
                && p.hasPermission("allium.staffchat");
    }

    /**
     * Unlike reading, writing to the local channel needs its explicit write node; the staff
     * channel again also accepts allium.staffchat.
     */
    private boolean canWrite(Player p, Channel channel, Settings s) {
        return p.hasPermission("allium.channel.join." + channel.id + ".write")
                || channel.id.equals(s.staffChannel)
                && p.hasPermission("allium.staffchat");
    }

    /**
     * Listening needs both read permission and, for non-local channels, the id in the player's
     * reads set. Removing permission silences a channel even if it is still saved.
     */
    private boolean isListening(Player viewer, Channel channel, Settings s) {
        if (!canRead(viewer, channel, s)) return false;
        if (channel.local()) return true;
        PlayerChannels state = ensureSession(viewer);
        return state.reads.contains(channel.id);
    }

    /**
     * A new session writes to the default channel and reads it plus every channel for which the
     * player has an autojoin node. isListening calls this for each recipient, so sessions also
     * appear for players who have never spoken.
     */
    private PlayerChannels ensureSession(Player player) {
        Settings s = settings;
        UUID id = player.getUniqueId();
        PlayerChannels state = playerChannels.get(id);
        if (state == null) {
            state = new PlayerChannels(s.defaultChannel);
            state.reads.add(s.defaultChannel);
            for (Channel c : s.channels.values()) {
                if (player.hasPermission("allium.channel.autojoin." + c.id + ".read")) {
                    state.reads.add(c.id);
                }
            }
            playerChannels.put(id, state);
        } else if (state.write == null || state.write.isEmpty()) {
            state.write = s.defaultChannel;
            state.reads.add(s.defaultChannel);
        }
        return state;
    }

    /**
     * The prefix match is case-insensitive and the result is sorted alphabetically for listing and
     * completion.
     */
    private List<String> readableChannels(Player player, String prefix) {
        Settings s = settings;
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Channel c : s.channels.values()) {
            if (canRead(player, c, s) && c.id.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(c.id);
            }
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Returns the sanitized body, and highlighted mentions when any are found. Candidates are
     * recipients the sender can see who hold the mention-receive node, indexed by lower-cased
     * name. Text between mentions is sanitized piece by piece, and each mention is written with
     * the target's real name casing.
     */
    private String formatBodyWithMentions(Player sender, String raw,
            List<Player> recipients, Set<Player> mentioned, Settings s) {
        if (!s.mentionsEnabled || !sender.hasPermission(PERM_MENTION)
                || raw.indexOf('@') < 0) {
            return sanitizePlayerMessage(sender, raw);
        }
        Map<String, Player> visibleByName = new HashMap<>();
        for (Player recipient : recipients) {
            if (canSeeTarget.test(sender, recipient)
                    && recipient.hasPermission(RECEIVE_MENTION)) {
                visibleByName.put(recipient.getName().toLowerCase(Locale.ROOT), recipient);
            }
        }
        if (visibleByName.isEmpty()) return sanitizePlayerMessage(sender, raw);
        Matcher matcher = MENTION_PATTERN.matcher(raw);
        StringBuilder out = new StringBuilder(raw.length() + 16);
        int last = 0;
        boolean matchedAny = false;
        String mentionPrefix = LegacyCompat.color(s.mentionColor);
        // Example with colour permission: "&ahi @steve ok" gives "§ahi ", then the mention colour
        // and "@Steve", then reset plus "§a", then " ok"; the earlier green resumes after the
        // mention.
        while (matcher.find()) {
            Player target = visibleByName.get(matcher.group(1).toLowerCase(Locale.ROOT));
            // An unknown name does not advance last, so its "@word" stays inside the next
            // sanitized segment as plain text.
            if (target == null) continue;
            matchedAny = true;
            mentioned.add(target);
            if (matcher.start() > last) {
                out.append(sanitizePlayerMessage(sender, raw.substring(last, matcher.start())));
            }
            // Reading the last colours from the output already built lets the text after the
            // mention continue in the sender's chosen style.
            String priorColors = ChatColor.getLastColors(out.toString());
            out.append(mentionPrefix).append('@').append(target.getName());
            out.append(priorColors.isEmpty()
                    ? ChatColor.RESET.toString()
                    : ChatColor.RESET.toString() + priorColors);
            last = matcher.end();
        }
        if (!matchedAny) return sanitizePlayerMessage(sender, raw);
        if (last < raw.length()) {
            out.append(sanitizePlayerMessage(sender, raw.substring(last)));
        }
        return out.toString();
    }

    /**
     * Two stages. First, already-translated section codes the player may not use are removed. Then
     * ampersand codes are translated according to the player's colour and hex permissions. Without
     * either permission, "§cHi &ahey" becomes "Hi &ahey", with the ampersand code left as literal
     * text.
     */
    private String sanitizePlayerMessage(Player sender, String raw) {
        if (raw == null || raw.isEmpty()) return "";
        boolean allowColor = sender.hasPermission("allium.chat.color");
        boolean allowHex = sender.hasPermission("allium.chat.hex");
        String cleaned = raw;
        if (!allowHex) cleaned = RAW_HEX_PATTERN.matcher(cleaned).replaceAll("");
        if (!allowColor) cleaned = RAW_COLOR_PATTERN.matcher(cleaned).replaceAll("");
        if (allowHex && allowColor) {
            return LegacyCompat.color(cleaned);
        }
        if (allowHex) return translateHexOnly(cleaned);
        // Only the sixteen colours, the format codes and reset are turned into section codes;
        // ampersand hex forms stay literal.
        if (allowColor) return AMP_COLOR_PATTERN.matcher(cleaned).replaceAll("\u00a7$1");
        return cleaned;
    }

    /**
     * Translates each "&#rrggbb" by itself, so other ampersand codes stay literal for players who
     * have hex but not colour permission. It returns at once when no "&#" is present.
     */
    private static String translateHexOnly(String raw) {
        if (raw.indexOf("&#") < 0) return raw;
        Matcher m = AMP_HEX_PATTERN.matcher(raw);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement = LegacyCompat.color("&#" + m.group(1));
            // quoteReplacement keeps '$' or '\' in the translated text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * With formatting disabled every channel uses the fixed "{name}: {message}". Question format
     * comes next. Group formats apply only in the default channel, trying the exact Vault group
     * key and then its lower-cased form, before the channel's own format.
     */
    private String chooseFormat(Channel channel, String group, boolean question, Settings s) {
        if (!s.formatting) return "{name}: {message}";
        if (question) return s.questionFormat;
        if (channel.id.equals(s.defaultChannel)) {
            String groupFormat = s.groupFormats.get(group);
            if (groupFormat == null && group != null) {
                groupFormat = s.groupFormats.get(group.toLowerCase(Locale.ROOT));
            }
            if (groupFormat != null) return groupFormat;
        }
        return channel.format;
    }

    /**
     * Name placeholders all become the display name except <player> and {player}, which use the
     * account name.
     */
    private String renderChatLine(String format, Player sender,
            VaultDecor decor, String sanitizedBody) {
        String display = displayNameOf(sender);
        String prepared = format
                .replace("<prefix>", decor.prefix)
                .replace("{prefix}", decor.prefix)
                .replace("<suffix>", decor.suffix)
                .replace("{suffix}", decor.suffix)
                .replace("<display_name>", display)
                .replace("{display_name}", display)
                .replace("<gradient_name>", display)
                .replace("{gradient_name}", display)
                .replace("<name>", display)
                .replace("{name}", display)
                .replace("<player>", sender.getName())
                .replace("{player}", sender.getName());
        // The angle-bracket message token wins when both forms are present. The body is spliced in
        // last, so placeholder-like text typed by the player is never expanded or
        // colour-translated again.
        String token = prepared.contains("<message>") ? "<message>" : "{message}";
        return spliceLiteralPlaceholder(prepared, token, sanitizedBody);
    }

    /**
     * Prefix and suffix placeholders become empty, and every name placeholder becomes the sender's
     * name.
     */
    private static String renderConsoleAction(String format, String name, String coloredBody) {
        String prepared = format
                .replace("<prefix>", "")
                .replace("{prefix}", "")
                .replace("<suffix>", "")
                .replace("{suffix}", "")
                .replace("<display_name>", name)
                .replace("{display_name}", name)
                .replace("<gradient_name>", name)
                .replace("{gradient_name}", name)
                .replace("<name>", name)
                .replace("{name}", name)
                .replace("<player>", name)
                .replace("{player}", name);
        String token = prepared.contains("<message>") ? "<message>" : "{message}";
        return spliceLiteralPlaceholder(prepared, token, coloredBody);
    }

    /**
     * Only the first occurrence is replaced. The text before and after it is colour-translated
     * separately and the value is inserted untouched, so "&7[<message>]" with "&ahi" yields "§7[",
     * then "&ahi", then "]". Without the placeholder the value is dropped and the whole template
     * is translated.
     */
    private static String spliceLiteralPlaceholder(String template, String placeholder,
            String literalValue) {
        int idx = template.indexOf(placeholder);
        if (idx < 0) return LegacyCompat.color(template);
        String before = LegacyCompat.color(template.substring(0, idx));
        String after = LegacyCompat.color(template.substring(idx + placeholder.length()));
        return before + (literalValue == null ? "" : literalValue) + after;
    }

    /**
     * A nickname is coloured and followed by a reset so its colours do not run into the rest of
     * the line. Otherwise the server display name is used, then the account name when that is
     * empty.
     */
    private String displayNameOf(Player player) {
        String nick = playerInfo.nicknameOf(player.getUniqueId());
        if (nick != null && !nick.isEmpty()) {
            return LegacyCompat.color(nick) + ChatColor.RESET;
        }
        String display = player.getDisplayName();
        return display == null || display.isEmpty() ? player.getName() : display;
    }

    /**
     * Vault is reached through reflection, so the plugin loads without it, and the lookup repeats
     * on every call. The chat service supplies prefix, suffix and group; if the group is still
     * empty, the permission service is asked. Inner failures keep whatever was read; any outer
     * failure returns EMPTY.
     */
    private VaultDecor queryVault(Player player) {
        try {
            PluginManager pm = plugin.getServer().getPluginManager();
            if (pm == null || !pm.isPluginEnabled("Vault")) return VaultDecor.EMPTY;
            ServicesManager sm = plugin.getServer().getServicesManager();
            if (sm == null) return VaultDecor.EMPTY;
            String prefix = "";
            String suffix = "";
            String group = "";
            try {
                Class<?> chatClass = Class.forName("net.milkbowl.vault.chat.Chat");
                Object chat = sm.load(chatClass);
                if (chat != null) {
                    Method getPrefix = chatClass.getMethod("getPlayerPrefix", Player.class);
                    Method getSuffix = chatClass.getMethod("getPlayerSuffix", Player.class);
                    Method getGroup = chatClass.getMethod("getPrimaryGroup", Player.class);
                    Object p = getPrefix.invoke(chat, player);
                    Object su = getSuffix.invoke(chat, player);
                    Object g = getGroup.invoke(chat, player);
                    if (p instanceof String) prefix = (String) p;
                    if (su instanceof String) suffix = (String) su;
                    if (g instanceof String) group = (String) g;
                }
            } catch (Throwable ignored) {
            }
            if (group.isEmpty()) {
                try {
                    Class<?> permClass = Class.forName("net.milkbowl.vault.permission.Permission");
                    Object perm = sm.load(permClass);
                    if (perm != null) {
                        Method getGroup = permClass.getMethod("getPrimaryGroup", Player.class);
                        Object g = getGroup.invoke(perm, player);
                        if (g instanceof String) group = (String) g;
                    }
                } catch (Throwable ignored) {
                }
            }
            return new VaultDecor(prefix, suffix, group);
        } catch (Throwable ignored) {
            return VaultDecor.EMPTY;
        }
    }

    /**
     * Null counts as no link.
     */
    static boolean containsUrl(String text) {
        return text != null && URL_PATTERN.matcher(text).find();
    }

    /**
     * Removes characters below a space and DEL, and keeps everything else, including section signs
     * and non-ASCII text; "a\tb" becomes "ab".
     */
    private static String stripControlChars(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x20 && c != 0x7F) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * If the check itself throws, the call is treated as being on the primary thread, so onChat
     * runs sendChat inline.
     */
    private boolean isPrimaryThread() {
        try {
            return plugin.getServer().isPrimaryThread();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * The text after the last colon, lower-cased: "allium:G" gives "g", and null gives an empty
     * label.
     */
    private static String stripNamespace(String label) {
        if (label == null) return "";
        int colon = label.lastIndexOf(':');
        return (colon >= 0 ? label.substring(colon + 1) : label).toLowerCase(Locale.ROOT);
    }

    /**
     * Joins arguments from the given index with single spaces; a start past the end gives an empty
     * string.
     */
    private static String joinArgs(String[] args, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (i > from) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString();
    }

    private static String joinStrings(List<String> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * Keeps the candidates' order and matches case-insensitively; a null prefix matches
     * everything.
     */
    private static List<String> filterPrefix(List<String> candidates, String prefix) {
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String c : candidates) {
            if (c.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(c);
        }
        return out;
    }

    /**
     * Builds a full Settings from configuration, replacing missing, blank or out-of-range values
     * with built-in defaults. Channel ids are trimmed and lower-cased. Channels are inserted in a
     * fixed order: those listed in config, then the default and staff channels if missing, then
     * the local channel.
     */
    private Settings readSettings(FileConfiguration config) {
        boolean enabled = config.getBoolean("modules.chat", true);
        boolean formatting = config.getBoolean("enable-chat-formatting", true);
        boolean channelsEnabled = config.getBoolean("chat.channels.enabled", true);
        String defaultFormat = config.getString("chat-format.default",
                "<prefix><display_name>&f: <message>");
        if (defaultFormat == null || defaultFormat.isEmpty()) {
            defaultFormat = "<prefix><display_name>&f: <message>";
        }
        Map<String, String> groups = new LinkedHashMap<>();
        ConfigurationSection groupSec = config.getConfigurationSection("chat-format.groups");
        if (groupSec != null) {
            for (String key : groupSec.getKeys(false)) {
                String val = groupSec.getString(key, defaultFormat);
                if (val != null) groups.put(key, val);
            }
        }
        ConfigurationSection chanRoot = config.getConfigurationSection("chat.channels");
        String defChannel = chanRoot == null ? "default"
                : chanRoot.getString("default-write-channel", "default");
        String staffChannel = chanRoot == null ? "staff-chat"
                : chanRoot.getString("staff-channel", "staff-chat");
        // Blank default or staff ids fall back before normalizing, so both ids are always
        // non-empty and lower-case.
        if (defChannel == null || defChannel.trim().isEmpty()) defChannel = "default";
        if (staffChannel == null || staffChannel.trim().isEmpty()) staffChannel = "staff-chat";
        defChannel = defChannel.trim().toLowerCase(Locale.ROOT);
        staffChannel = staffChannel.trim().toLowerCase(Locale.ROOT);

        Map<String, Channel> channels = new LinkedHashMap<>();
        ConfigurationSection listSec = chanRoot == null ? null
                : chanRoot.getConfigurationSection("list");
        if (listSec != null) {
            for (String rawId : listSec.getKeys(false)) {
                ConfigurationSection c = listSec.getConfigurationSection(rawId);
                if (c == null) continue;
                String id = rawId.trim().toLowerCase(Locale.ROOT);
                Set<String> aliases = new LinkedHashSet<>();
                for (String alias : c.getStringList("aliases")) {
                    if (alias != null && !alias.trim().isEmpty()) {
                        aliases.add(alias.trim().toLowerCase(Locale.ROOT));
                    }
                }
                channels.put(id, new Channel(id, c.getString("display-name", id),
                        aliases, c.getString("format", defaultFormat), 0D));
            }
        }
        // The default and staff channels are synthesized only when the list does not already
        // define them, so their configured formats and aliases win.
        if (!channels.containsKey(defChannel)) {
            channels.put(defChannel, new Channel(defChannel, "Global", GLOBAL_LABELS,
                    defaultFormat, 0D));
        }
        if (!channels.containsKey(staffChannel)) {
            channels.put(staffChannel, new Channel(staffChannel, "Staff", STAFF_LABELS,
                    "&8[Staff] <display_name>&f: <message>", 0D));
        }
        ConfigurationSection localSec = chanRoot == null ? null
                : chanRoot.getConfigurationSection("local-channel");
        double radius = localSec == null ? 100D : localSec.getDouble("radius", 100D);
        // NaN, infinite, zero, negative or over-10000 radii all become 100.
        if (!Double.isFinite(radius) || radius <= 0D || radius > 10_000D) radius = 100D;
        Set<String> localAliases = new LinkedHashSet<>(LOCAL_LABELS);
        if (localSec != null) {
            for (String alias : localSec.getStringList("aliases")) {
                if (alias != null && !alias.trim().isEmpty()) {
                    localAliases.add(alias.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        String localFormat = localSec == null ? "&8[Local] <display_name>&f: <message>"
                : localSec.getString("format", "&8[Local] <display_name>&f: <message>");
        // This put replaces any list entry with the id "local", so the local channel takes its
        // aliases and format only from the local-channel section.
        channels.put("local", new Channel("local", "Local", localAliases, localFormat, radius));

        // Example: a configured 0 becomes 1 and 10000 becomes 4096.
        int maxBody = clampInt(config.getInt("chat.max-message-length", 512), 1, 4096);
        String actionFormat = config.getString("chat.action-format",
                "&5* <display_name> &5<message>");
        if (actionFormat == null || actionFormat.isEmpty()) {
            actionFormat = "&5* <display_name> &5<message>";
        }
        boolean mentionsEnabled = config.getBoolean("chat.mentions.enabled", true);
        String mentionColor = config.getString("chat.mentions.color", "&e");
        String mentionSound = config.getString("chat.mentions.sound",
                "minecraft:entity.experience_orb.pickup");
        double mentionVolume = config.getDouble("chat.mentions.volume", 0.8D);
        // Volume accepts any finite non-negative value; pitch outside 0.5 to 2.0 or non-finite
        // falls back to 1.5.
        if (!Double.isFinite(mentionVolume) || mentionVolume < 0D) mentionVolume = 0.8D;
        double mentionPitch = config.getDouble("chat.mentions.pitch", 1.5D);
        if (!Double.isFinite(mentionPitch) || mentionPitch < 0.5D || mentionPitch > 2.0D) {
            mentionPitch = 1.5D;
        }
        boolean questionEnabled = config.getBoolean("chat.question.enabled", true);
        String questionPrefix = config.getString("chat.question.prefix", "?");
        if (questionPrefix == null || questionPrefix.isEmpty()) questionPrefix = "?";
        String questionFormat = config.getString("chat.question.format",
                "&e[Question] &r<prefix><display_name>&f: <message>");
        if (questionFormat == null || questionFormat.isEmpty()) {
            questionFormat = "&e[Question] &r<prefix><display_name>&f: <message>";
        }
        // When this key is true (the default), links require PERM_URL; false lets everyone post
        // them.
        boolean urlsRequirePerm = config.getBoolean("chat.urls.enabled", true);
        boolean allowVanishedPublic = config.getBoolean(
                "moderation.vanish.allow-public-chat", false);
        ChatFilterEngine.Config filter = readFilterConfig(config);
        return new Settings(enabled, formatting, channelsEnabled, defaultFormat, groups,
                channels, defChannel, staffChannel, maxBody, actionFormat, mentionsEnabled,
                mentionColor == null ? "&e" : mentionColor,
                mentionSound == null ? "" : mentionSound, mentionVolume, mentionPitch,
                questionEnabled, questionPrefix, questionFormat,
                urlsRequirePerm, allowVanishedPublic, filter);
    }

    /**
     * A missing configuration or filter section disables the filter, and an unparseable mode is
     * logged and treated as block. Each missing sub-section takes the engine's defaults, and
     * numbers are clamped to fixed ranges.
     */
    private ChatFilterEngine.Config readFilterConfig(FileConfiguration root) {
        if (root == null) return ChatFilterEngine.Config.disabled();
        ConfigurationSection section = root.getConfigurationSection("chat.filter");
        if (section == null) return ChatFilterEngine.Config.disabled();
        boolean enabled = section.getBoolean("enabled", false);
        ChatFilterEngine.Mode mode;
        try {
            mode = ChatFilterEngine.Mode.parse(section.getString("mode", "block"));
        } catch (IllegalArgumentException invalid) {
            plugin.getLogger().warning("Invalid chat.filter.mode; defaulting to block: "
                    + invalid.getMessage());
            mode = ChatFilterEngine.Mode.BLOCK;
        }
        boolean exemptStaff = section.getBoolean("exempt-staff-channel", true);
        boolean notifyStaff = section.getBoolean("notify-staff", true);
        boolean audit = section.getBoolean("audit-to-moderation", true);

        ConfigurationSection phraseSec = section.getConfigurationSection("phrases");
        ChatFilterEngine.PhraseConfig phrases = phraseSec == null
                ? ChatFilterEngine.PhraseConfig.defaults()
                : new ChatFilterEngine.PhraseConfig(
                        phraseSec.getBoolean("enabled", true),
                        phraseSec.getBoolean("normalize-substitutions", true),
                        phraseSec.getBoolean("join-split-letters", true),
                        phraseSec.getStringList("tokens"),
                        phraseSec.getStringList("phrases"),
                        phraseSec.getStringList("substrings"),
                        phraseSec.getStringList("exceptions"));

        ConfigurationSection repeatSec = section.getConfigurationSection("repeat");
        ChatFilterEngine.RepeatConfig repeat;
        if (repeatSec == null) {
            repeat = ChatFilterEngine.RepeatConfig.defaults();
        } else {
            // A window under one second becomes 1 and one over an hour becomes 3600; max-similar
            // is kept between 0 and 50.
            int windowSeconds = clampInt(repeatSec.getInt("window-seconds", 15), 1, 3600);
            int maxSimilar = clampInt(repeatSec.getInt("max-similar", 2), 0, 50);
            double threshold = repeatSec.getDouble("similarity-threshold", 0.85D);
            if (!Double.isFinite(threshold) || threshold < 0D || threshold > 1D) {
                threshold = 0.85D;
            }
            // The built-in whitelist is used only when the key is not a list, so an explicit empty
            // list turns it off.
            List<String> whitelist = repeatSec.isList("whitelist")
                    ? repeatSec.getStringList("whitelist")
                    : ChatFilterEngine.RepeatConfig.defaultWhitelist();
            repeat = new ChatFilterEngine.RepeatConfig(
                    repeatSec.getBoolean("enabled", true),
                    windowSeconds,
                    maxSimilar,
                    threshold,
                    repeatSec.getBoolean("strip-flood-suffix", true),
                    whitelist);
        }

        ConfigurationSection rateSec = section.getConfigurationSection("rate-limit");
        ChatFilterEngine.RateLimitConfig rateLimit;
        if (rateSec == null) {
            rateLimit = ChatFilterEngine.RateLimitConfig.defaults();
        } else {
            // The minimum interval is capped at one minute, the burst size at 100 and the burst
            // window between 1 and 300 seconds.
            long minInterval = clampLong(rateSec.getLong("min-interval-millis", 1000L),
                    0L, 60_000L);
            int burstMax = clampInt(rateSec.getInt("burst-max", 5), 0, 100);
            int burstWindow = clampInt(rateSec.getInt("burst-window-seconds", 10), 1, 300);
            rateLimit = new ChatFilterEngine.RateLimitConfig(
                    rateSec.getBoolean("enabled", true),
                    minInterval,
                    burstMax,
                    burstWindow);
        }

        return new ChatFilterEngine.Config(enabled, mode, exemptStaff, notifyStaff, audit,
                phrases, repeat, rateLimit);
    }

    /**
     * Example: clampInt(0, 1, 4096) is 1 and clampInt(9000, 1, 4096) is 4096.
     */
    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private File channelPrefsFile() {
        return new File(plugin.getDataFolder(), "chat-channels-legacy.yml");
    }

    /**
     * Replaces the in-memory map. A missing file or missing "players" section leaves it empty, and
     * keys that are not UUIDs are skipped. Saved channel ids are checked against the current
     * snapshot exactly as stored, without lower-casing.
     */
    private void loadChannelPrefs() {
        playerChannels.clear();
        File file = channelPrefsFile();
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection playersSec = yaml.getConfigurationSection("players");
        if (playersSec == null) return;
        Settings s = settings;
        for (String key : playersSec.getKeys(false)) {
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            ConfigurationSection entry = playersSec.getConfigurationSection(key);
            if (entry == null) continue;
            String write = entry.getString("write", s.defaultChannel);
            // A saved write channel that no longer exists falls back to default; the default and
            // write channels are always in reads, and unknown read ids are dropped.
            if (write == null || !s.channels.containsKey(write)) write = s.defaultChannel;
            PlayerChannels state = new PlayerChannels(write);
            state.reads.add(s.defaultChannel);
            state.reads.add(write);
            for (String read : entry.getStringList("reads")) {
                if (read != null && s.channels.containsKey(read)) {
                    state.reads.add(read);
                }
            }
            playerChannels.put(id, state);
        }
    }

    /**
     * Writes the whole map, offline players included, on every change. An empty map leaves the
     * existing file untouched. Write errors are logged as warnings and never reach the caller.
     */
    private void saveChannelPrefs() {
        if (playerChannels.isEmpty()) return;
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, PlayerChannels> entry : playerChannels.entrySet()) {
            String base = "players." + entry.getKey().toString();
            yaml.set(base + ".write", entry.getValue().write);
            yaml.set(base + ".reads", new ArrayList<>(entry.getValue().reads));
        }
        try {
            LegacyCompat.saveYamlAtomically(yaml, channelPrefsFile());
        } catch (IOException error) {
            plugin.getLogger().warning("Could not save chat-channels-legacy.yml: "
                    + error.getMessage());
        }
    }
}
