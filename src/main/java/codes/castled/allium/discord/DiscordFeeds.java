/*
 * Parses the config's discord section into an immutable table that maps each feed to a route: a
 * DiscordSRV channel, a webhook URL, role IDs to mention, and an action filter that only the
 * moderation feed uses. read visits every Feed value, fills blanks from legacy keys, and checks
 * webhook URLs, mention role IDs and action names. Each rejected value is reported through the
 * warn callback and dropped; nothing is thrown. route then answers lookups and treats an absent
 * feed as off.
 */
package codes.castled.allium.discord;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * The staff feeds' configuration: where each feed's embeds go.
 *
 * A feed routes to a DiscordSRV channel, a webhook URL, or both; with neither
 * it is off.
 */
public record DiscordFeeds(
        String serverName,
        String webhookName,
        String webhookAvatar,
        Map<Feed, Route> routes) {

    /**
     * Each key is both the subsection name under discord.channels and the feed name used in
     * warning text.
     */
    public enum Feed {
        MODERATION("moderation"),
        NOTES("notes"),
        REPORTS("reports"),
        ESCALATIONS("escalations"),
        XRAY("xray");

        private final String key;

        Feed(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /** Where one feed's embeds go; either side may be empty. */
    public record Route(String channel, String webhook, List<String> mentions, Set<String> actions) {
        /**
         * Both collections are copied into immutable ones, so callers cannot change a route after
         * it is built. A null list, set or element throws NullPointerException here.
         */
        public Route {
            mentions = List.copyOf(mentions);
            actions = Set.copyOf(actions);
        }

        /** Some route carries this feed — everything else in it is a filter. */
        public boolean enabled() {
            return !channel.isEmpty() || !webhook.isEmpty();
        }

        /** The moderation feed's action filter. */
        public boolean posts(String action) {
            // read stores actions lowercased, so "BAN" matches "ban". Feeds other than moderation
            // hold an empty set, so this is always false for them.
            return actions.contains(action.toLowerCase(Locale.ROOT));
        }

        /**
         * The off route is returned for any feed the map lacks.
         */
        static final Route OFF = new Route("", "", List.of(), Set.of());
    }

    /** Every action the plugin itself can log. */
    public static final List<String> MODERATION_ACTIONS = List.of(
            "ban", "tempban", "ipban", "unban", "mute", "unmute", "kick",
            "warn", "jail", "unjail", "freeze", "unfreeze");

    /**
     * The EnumMap copy keeps routes in declaration order. An empty map that is not an EnumMap
     * cannot be copied this way, and read always passes an EnumMap.
     */
    public DiscordFeeds {
        routes = Collections.unmodifiableMap(new EnumMap<>(routes));
    }

    /** The route for one feed; a missing one routes nowhere. */
    public Route route(Feed feed) {
        return routes.getOrDefault(feed, Route.OFF);
    }

    /**
     * Reads {@code discord:} off the config. Invalid webhook URLs, role IDs and
     * actions are reported through {@code warn} and left out.
     */
    public static DiscordFeeds read(ConfigurationSection config, Consumer<String> warn) {
        // This section may be null, and every lookup below guards against that.
        ConfigurationSection discord = config.getConfigurationSection("discord");
        // The older keys (root server-name, bot_name, bot_avatar) fill in when the new ones are blank.
        String serverName = string(discord, "server-name", config.getString("server-name", ""));
        String webhookName = string(discord, "webhook-name",
                discord == null ? "Allium" : discord.getString("bot_name", "Allium"));
        String webhookAvatar = string(discord, "webhook-avatar",
                discord == null ? "" : discord.getString("bot_avatar", ""));

        Map<Feed, Route> routes = new EnumMap<>(Feed.class);
        ConfigurationSection channels = discord == null ? null : discord.getConfigurationSection("channels");
        // Every feed gets an entry, even one with no section, so maps built here never reach
        // route's default.
        for (Feed feed : Feed.values()) {
            ConfigurationSection section = channels == null ? null : channels.getConfigurationSection(feed.key());
            String channel = section == null ? "" : section.getString("channel", "").trim();
            String webhook = section == null ? "" : section.getString("webhook", "").trim();
            List<String> mentions = section == null ? List.of() : section.getStringList("mentions");
            // The escalate_* keys under discord fill in whatever the
            // escalations section left blank.
            if (feed == Feed.ESCALATIONS && discord != null) {
                if (webhook.isEmpty()) {
                    webhook = discord.getString("escalate_webhook", "").trim();
                }
                if (mentions.isEmpty()) {
                    mentions = discord.getStringList("escalate_mentions");
                }
            }
            // Validation runs after the legacy fallback, so a bad escalate_webhook is reported and
            // dropped too.
            webhook = webhook(feed, webhook, warn);
            List<String> roles = new ArrayList<>();
            for (String mention : mentions) {
                // This strips a mention's wrapping: "<@&123456789012345678>" becomes
                // "123456789012345678", and a bare ID passes through unchanged.
                String role = mention == null ? "" : mention.trim().replaceAll("^<@&|>$", "");
                if (StaffPost.isRoleId(role)) {
                    roles.add(role);
                } else {
                    warn.accept("discord.channels." + feed.key() + ".mentions: '" + mention
                            + "' is not a role ID; it is left out.");
                }
            }
            // Absent `actions` means the whole set; present, it is the whole
            // story, so the list may legitimately be empty.
            Set<String> actions = new LinkedHashSet<>();
            if (feed == Feed.MODERATION) {
                // isList separates an absent key from an empty list. "actions: []" leaves the set
                // empty, so the feed stays enabled but posts no action.
                List<String> listed = section != null && section.isList("actions")
                        ? section.getStringList("actions")
                        : MODERATION_ACTIONS;
                for (String action : listed) {
                    // The LinkedHashSet drops duplicates after normalizing, so "Ban" and "ban"
                    // count once.
                    String normalized = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
                    if (MODERATION_ACTIONS.contains(normalized)) {
                        actions.add(normalized);
                    } else {
                        warn.accept("discord.channels.moderation.actions: '" + action
                                + "' is not one of " + String.join(", ", MODERATION_ACTIONS) + ".");
                    }
                }
            }
            routes.put(feed, new Route(channel, webhook, roles, actions));
        }
        // string returns "" when both the key and the fallback are blank, so the default name is
        // applied here.
        return new DiscordFeeds(serverName,
                webhookName.isBlank() ? "Allium" : webhookName, webhookAvatar, routes);
    }

    /** The URL if it is https, or http to this machine; otherwise a warning and an empty string. */
    private static String webhook(Feed feed, String url, Consumer<String> warn) {
        if (url.isEmpty()) {
            return "";
        }
        try {
            // URI.create throws IllegalArgumentException on malformed syntax. That lands in the
            // same warning as a wrong scheme.
            URI uri = URI.create(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // getHost returns IPv6 literals in brackets, so both forms of loopback are checked.
            boolean local = host.equals("localhost") || host.equals("127.0.0.1")
                    || host.equals("::1") || host.equals("[::1]");
            if ("https".equalsIgnoreCase(uri.getScheme())
                    || ("http".equalsIgnoreCase(uri.getScheme()) && local)) {
                return url;
            }
        } catch (IllegalArgumentException ignored) {
            // Fall through to the warning below.
        }
        warn.accept("discord.channels." + feed.key() + ".webhook is not an https URL; the feed's webhook is off.");
        return "";
    }

    /**
     * The result is trimmed and never null: a missing or blank key gives the trimmed fallback, or
     * "" when there is none.
     */
    private static String string(@Nullable ConfigurationSection section, String key, @Nullable String fallback) {
        String value = section == null ? null : section.getString(key);
        return value == null || value.isBlank() ? (fallback == null ? "" : fallback.trim()) : value.trim();
    }
}
