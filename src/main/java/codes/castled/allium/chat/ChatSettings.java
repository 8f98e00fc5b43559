/*
 * Builds an immutable chat configuration from a Bukkit configuration section and resolves typed
 * channel labels to channels at runtime. read() parses the configured channel list, adds the
 * default, staff and local channels, checks aliases and Discord destinations across all channels,
 * then reads formats, mention, question and limit settings. Any invalid value makes read() throw
 * IllegalArgumentException instead of returning partial settings. The returned record holds
 * unmodifiable maps, and resolve() only reads them.
 */
package codes.castled.allium.chat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public record ChatSettings(boolean enabled, boolean formatting, boolean channelsEnabled, String format,
                           Map<String, String> groups, Map<String, Channel> channels, String defaultChannel, String staffChannel,
                           int clearEntries, int packetBudget, int maxBody, int nicknameLength, boolean animate, int updatesPerTick,
                           boolean mentionsEnabled, String mentionColor, String mentionSound, double mentionVolume,
                           double mentionPitch, boolean questionEnabled, String questionPrefix, String questionFormat,
                           boolean urlsRequirePermission, ChatFilterSettings filter) {
    /**
     * Convenience constructor for callers without filter settings; it delegates with
     * ChatFilterSettings.disabled() as the filter.
     */
    public ChatSettings(boolean enabled, boolean formatting, boolean channelsEnabled, String format, Map<String, String> groups, Map<String, Channel> channels, String defaultChannel, String staffChannel, int clearEntries, int packetBudget, int maxBody, int nicknameLength, boolean animate, int updatesPerTick, boolean mentionsEnabled, String mentionColor, String mentionSound, double mentionVolume, double mentionPitch, boolean questionEnabled, String questionPrefix, String questionFormat, boolean urlsRequirePermission) { this(enabled, formatting, channelsEnabled, format, groups, channels, defaultChannel, staffChannel, clearEntries, packetBudget, maxBody, nicknameLength, animate, updatesPerTick, mentionsEnabled, mentionColor, mentionSound, mentionVolume, mentionPitch, questionEnabled, questionPrefix, questionFormat, urlsRequirePermission, ChatFilterSettings.disabled()); }
    /**
     * Reserved labels that resolve() always maps to the default channel, whatever aliases that
     * channel was configured with.
     */
    public static final Set<String> GLOBAL_LABELS = Set.of("g", "global", "shout");
    public static final Set<String> STAFF_LABELS = Set.of("a", "ac", "amsg", "staffchat");

    /**
     * Steps run in a fixed order: special channel ids are checked first, then configured channels
     * are parsed, then built-ins are added, then cross-channel uniqueness is checked over the
     * complete map. Moving the uniqueness loop earlier would miss clashes with the built-in and
     * local channels.
     */
    public static ChatSettings read(ConfigurationSection configuration) {
        Map<String, Channel> parsedChannels = new LinkedHashMap<>();
        ConfigurationSection channels = configuration.getConfigurationSection("chat.channels");
        String defaultChannel = channels == null ? "default" : channels.getString("default-write-channel", "default");
        String staffChannel = channels == null ? "staff-chat" : channels.getString("staff-channel", "staff-chat");
        // Each id and alias passes through ChatRepository.channel; for aliases its return value,
        // not the raw string, is what gets stored.
        ChatRepository.channel(defaultChannel);
        ChatRepository.channel(staffChannel);
        // The literal "local" is reserved because the local channel is always inserted under that
        // key later.
        if (defaultChannel.equals(staffChannel) || defaultChannel.equals("local") || staffChannel.equals("local"))
            throw new IllegalArgumentException("default, staff and local channels must be distinct");
        String defaultFormat = configuration.getString("chat-format.default", "<prefix><display_name>&f: <message>");
        ConfigurationSection list = channels == null ? null : channels.getConfigurationSection("list");
        if (list != null) for (String id : list.getKeys(false)) {
            ChatRepository.channel(id);
            ConfigurationSection section = list.getConfigurationSection(id);
            if (section == null) throw new IllegalArgumentException("channel must be a section");
            Set<String> aliases = new LinkedHashSet<>();
            for (String alias : section.getStringList("aliases")) aliases.add(ChatRepository.channel(alias));
            // Configured channels use the nine-argument Channel constructor with radius 0, so they
            // are never local and excludeFromDiscord comes out false.
            parsedChannels.put(id, new Channel(id, section.getString("display-name", id),
                    Set.copyOf(aliases), section.getString("format", defaultFormat), 0, section.getString("discord-channel-id", ""),
                    section.getString("discord-in-format", "&8[Discord] &f{discord_username}: {message}"),
                    section.getString("discord-out-format", "{player}: {message}"), section.getBoolean("webhook-delivery", false)));
        }
        // putIfAbsent lets an entry under the same id in the list section override these built-in
        // defaults; only a missing entry gets the "Global" or "Staff" fallback.
        parsedChannels.putIfAbsent(defaultChannel, new Channel(defaultChannel, "Global",
                Set.of("g", "global", "shout"), defaultFormat, 0, "", "{discord_username}: {message}", "{player}: {message}", false));
        parsedChannels.putIfAbsent(staffChannel, new Channel(staffChannel, "Staff",
                Set.of("a", "ac", "amsg", "staffchat"), "&8[Staff] <display_name>&f: <message>", 0, "", "{discord_username}: {message}", "{player}: {message}", false));
        ConfigurationSection local = channels == null ? null : channels.getConfigurationSection("local-channel");
        double radius = local == null ? 100 : local.getDouble("radius", 100);
        // The radius must lie in (0, 10000], so NaN, 0 or 20000 are rejected. It must stay above
        // zero because Channel.local() is defined as radius > 0.
        if (!Double.isFinite(radius) || radius <= 0 || radius > 10000) throw new IllegalArgumentException("invalid local radius");
        Set<String> localAliases = new LinkedHashSet<>(Set.of("l", "local"));
        if (local != null) for (String alias : local.getStringList("aliases")) localAliases.add(ChatRepository.channel(alias));
        // Without a local-channel section the local channel is excluded from Discord; with one,
        // the key defaults to true.
        boolean excludeFromDiscord = local == null || local.getBoolean("exclude-from-discord", true);
        String localDiscordId = local == null ? "" : local.getString("discord-channel-id", "");
        String localDiscordIn = local == null ? "" : local.getString("discord-in-format", "");
        String localDiscordOut = local == null ? "{player}: {message}" : local.getString("discord-out-format", "{player}: {message}");
        boolean localWebhook = local != null && local.getBoolean("webhook-delivery", false);
        // put rather than putIfAbsent, so this always replaces any "local" entry from the
        // configured list.
        parsedChannels.put("local", new Channel("local", "Local", Set.copyOf(localAliases),
                local == null ? "&8[Local] <display_name>&f: <message>" : local.getString("format", "&8[Local] <display_name>&f: <message>"), radius,
                localDiscordId, localDiscordIn, localDiscordOut, localWebhook, excludeFromDiscord));
        // The limit counts every channel, built-ins and local included, so at most 61 channels can
        // come from the list.
        if (parsedChannels.size() > 64) throw new IllegalArgumentException("too many channels");
        // aliasOwners maps each id or alias to its first owning channel, and destinations collects
        // the Discord ids seen so far.
        Map<String, String> aliasOwners = new HashMap<>(); Set<String> destinations = new HashSet<>();
        for (Channel channel : parsedChannels.values()) {
            // The id is merged with the aliases so that one channel's alias cannot equal another's
            // id. A channel repeating its own id as an alias is allowed, because previous then
            // equals its own id.
            for (String alias : union(channel.aliases(), channel.id())) {
                String previous = aliasOwners.putIfAbsent(alias, channel.id());
                if (previous != null && !previous.equals(channel.id())) throw new IllegalArgumentException("ambiguous channel alias: " + alias);
            }
            // An empty Discord id means no destination. A non-empty one must be 5 to 24 digits and
            // unused by any other channel; a second "123456" fails when add returns false.
            if (!channel.discordId().isEmpty() && (!channel.discordId().matches("[0-9]{5,24}") || !destinations.add(channel.discordId())))
                throw new IllegalArgumentException("invalid/duplicate Discord destination");
        }
        Map<String, String> groups = new LinkedHashMap<>();
        ConfigurationSection groupSection = configuration.getConfigurationSection("chat-format.groups");
        // A group whose value is missing falls back to the default format.
        if (groupSection != null) for (String group : groupSection.getKeys(false)) groups.put(group, groupSection.getString(group, defaultFormat));
        int clear = ChatClear.entries(configuration.getInt("chat.deletion_resend.clear_lines", 500));
        boolean mentions = configuration.getBoolean("chat.mentions.enabled", true);
        String mentionColor = configuration.getString("chat.mentions.color", "&e");
        String mentionSound = configuration.getString("chat.mentions.sound", "minecraft:entity.experience_orb.pickup");
        double mentionVolume = configuration.getDouble("chat.mentions.volume", 0.8), mentionPitch = configuration.getDouble("chat.mentions.pitch", 1.5);
        boolean question = configuration.getBoolean("chat.question.enabled", true);
        String questionPrefix = configuration.getString("chat.question.prefix", "?");
        // An empty or missing prefix falls back to "?", so question detection always has a
        // non-empty prefix.
        if (questionPrefix == null || questionPrefix.isEmpty()) questionPrefix = "?";
        String questionFormat = configuration.getString("chat.question.format", "&e[Question] &r<prefix><display_name>&f: <message>");
        boolean urlPermission = configuration.getBoolean("chat.urls.enabled", true);
        ChatFilterSettings filter = ChatFilterSettings.read(configuration);
        // Map.copyOf drops the insertion order kept by the LinkedHashMaps, so no caller can rely
        // on channel or group order.
        return new ChatSettings(configuration.getBoolean("modules.chat", true),
                configuration.getBoolean("enable-chat-formatting", true),
                configuration.getBoolean("chat.channels.enabled", true),
                defaultFormat, Map.copyOf(groups), Map.copyOf(parsedChannels), defaultChannel, staffChannel, clear,
                bounded(configuration, "chat.replay-packets-per-tick", 64, 1, 256), bounded(configuration, "chat.max-message-length", 512, 1, 4096),
                bounded(configuration, "nickname.max-length", 32, 1, 64), configuration.getBoolean("nickname.animate-tab", false),
                bounded(configuration, "nickname.updates-per-tick", 16, 1, 64),
                mentions, mentionColor == null ? "&e" : mentionColor, mentionSound == null ? "" : mentionSound, Double.isFinite(mentionVolume) && mentionVolume >= 0 ? mentionVolume : 0.8, Double.isFinite(mentionPitch) && mentionPitch >= .5 && mentionPitch <= 2 ? mentionPitch : 1.5,
                question, questionPrefix, questionFormat == null ? "&e[Question] &r<prefix><display_name>&f: <message>" : questionFormat, urlPermission, filter);
    }

    private static Set<String> union(Set<String> aliases, String id) { Set<String> result = new HashSet<>(aliases); result.add(id); return result; }

    /**
     * Unlike the mention values, out-of-range limits are rejected, not clamped. For example,
     * chat.max-message-length set to 5000 throws "invalid chat.max-message-length".
     */
    private static int bounded(ConfigurationSection configuration, String key, int fallback, int lowest, int highest) {
        int value = configuration.getInt(key, fallback);
        if (value < lowest || value > highest) throw new IllegalArgumentException("invalid " + key);
        return value;
    }

    /**
     * Input is lowercased, and the reserved global, staff and local labels are checked before any
     * configured alias. The search over channels.values() has no defined order, but the alias
     * check in read() leaves at most one owner per label, so findFirst gives a definite answer.
     * Returns null when nothing matches.
     */
    public Channel resolve(String input) {
        String label = input.toLowerCase(Locale.ROOT);
        if (GLOBAL_LABELS.contains(label)) return channels.get(defaultChannel);
        if (STAFF_LABELS.contains(label)) return channels.get(staffChannel);
        if (Set.of("l", "local").contains(label)) return channels.get("local");
        return channels.values().stream()
                .filter(channel -> channel.id().equals(label) || channel.aliases().contains(label)).findFirst().orElse(null);
    }

    /**
     * A channel counts as local when its radius is positive, and excludeFromDiscord controls
     * whether it is left out of Discord delivery.
     */
    public record Channel(String id, String display, Set<String> aliases, String format, double radius,
                          String discordId, String discordIn, String discordOut, boolean webhook, boolean excludeFromDiscord) {
        public Channel(String id, String display, Set<String> aliases, String format, double radius,
                       String discordId, String discordIn, String discordOut, boolean webhook) {
            // The excludeFromDiscord flag is derived from the radius, so only a positive-radius
            // channel built this way is excluded from Discord.
            this(id, display, aliases, format, radius, discordId, discordIn, discordOut, webhook, radius > 0);
        }
        public boolean local() { return radius > 0; }
    }
}
