/*
 * Holds the current DiscordFeeds settings and an optional DiscordSRV route, and delivers posts to
 * them. post takes one snapshot of the settings, tries the DiscordSRV channel first, then falls
 * back to an asynchronous webhook POST on a shared HttpClient that is built lazily. reload swaps
 * both volatile fields, so threads that are posting see the new values without locking. Warnings
 * from delivery, including ones raised later on HTTP or JDA callback threads, go through a
 * per-feed throttle.
 */
package codes.castled.allium.discord;

import codes.castled.allium.PluginStart;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Route selection and delivery: each feed prefers a DiscordSRV channel and
 * falls back to its webhook.
 *
 * Webhook posts retry once on Discord's 429 and then give up.
 *
 * A feed with neither a channel nor a webhook is off, and a moderation action
 * outside its list is not posted either.
 */
public final class StaffFeeds {

    /**
     * This captures the number after "retry_after" straight from the response body, without
     * parsing the JSON.
     */
    private static final Pattern RETRY_AFTER = Pattern.compile("\"retry_after\"\\s*:\\s*([0-9.]+)");
    /** At most one warning per feed per minute. */
    private static final long WARN_EVERY_MILLIS = 60_000L;

    private final PluginStart plugin;
    /**
     * This maps a feed key to the epoch milliseconds of its last warning. It is concurrent because
     * warnings arrive from asynchronous callbacks.
     */
    private final Map<String, Long> warned = new ConcurrentHashMap<>();

    private volatile DiscordFeeds settings;
    private volatile @Nullable DiscordSrvRoute discordSrv;
    /**
     * The client is guarded by the synchronized client() method rather than by volatile.
     */
    private @Nullable HttpClient http;

    public StaffFeeds(PluginStart plugin) {
        this.plugin = plugin;
        // Calling reload here makes sure settings is non-null before any post.
        reload();
    }

    /** Reparses the config and re-resolves the DiscordSRV integration. */
    public void reload() {
        settings = DiscordFeeds.read(plugin.getConfig(), plugin.logger()::warning);
        DiscordSrvRoute route = null;
        try {
            // Checked by name so DiscordSrvRoute, which links against
            // DiscordSRV, is only loaded when that plugin is enabled.
            if (plugin.getServer().getPluginManager().isPluginEnabled("DiscordSRV")) {
                route = new DiscordSrvRoute();
            }
        } catch (LinkageError error) {
            // An incompatible DiscordSRV leaves the feeds on their webhooks.
            plugin.logger().warning("DiscordSRV is installed but its API could not be loaded; staff feeds use their webhooks: " + error);
        }
        // The route is published once, at the end, so readers see either the old route or the
        // finished new one.
        discordSrv = route;
    }

    /** The current settings. */
    public DiscordFeeds settings() {
        return settings;
    }

    /** Whether the moderation feed posts this action at all. */
    public boolean posts(String action) {
        DiscordFeeds.Route route = settings.route(DiscordFeeds.Feed.MODERATION);
        // A disabled moderation feed posts nothing, whatever its action list says.
        return route.enabled() && route.posts(action);
    }

    /**
     * Posts one moderation notice: a "note" goes to the notes feed, any other
     * action to the moderation feed if that feed posts it.
     */
    public void moderation(StaffPosts.Notice notice) {
        // "note" is matched exactly and case-sensitively, unlike posts, which lowercases. Whether
        // the notes feed is on is checked in post.
        if ("note".equals(notice.action())) {
            post(DiscordFeeds.Feed.NOTES, StaffPosts.note(
                    notice.staff(),
                    notice.player(),
                    notice.reason() == null ? "" : notice.reason(),
                    Instant.now()));
        } else if (posts(notice.action())) {
            post(DiscordFeeds.Feed.MODERATION, StaffPosts.moderation(notice, Instant.now()));
        }
    }

    /** Posts one embed to a feed, through DiscordSRV when it can and the webhook otherwise. */
    public void post(DiscordFeeds.Feed feed, StaffPost post) {
        // The one snapshot keeps a concurrent reload from mixing the old route with new names.
        DiscordFeeds cfg = settings;
        DiscordFeeds.Route route = cfg.route(feed);
        if (!route.enabled()) {
            return; // An off feed does nothing.
        }
        String footer = cfg.serverName().isEmpty() ? null : cfg.serverName();

        DiscordSrvRoute srv = discordSrv;
        // The DiscordSRV attempt is made only when a channel is set and the route exists. If send
        // returns false, control falls through to the webhook.
        if (!route.channel().isEmpty() && srv != null
                && srv.send(route.channel(), post, footer, route.mentions(), reason -> warn(feed,
                "DiscordSRV could not post it: " + reason))) {
            return;
        }
        if (!route.webhook().isEmpty()) {
            // The first attempt may retry once after a 429.
            send(feed, route.webhook(), post.webhookPayload(cfg.webhookName(), cfg.webhookAvatar(), footer, route.mentions()), true);
        } else {
            warn(feed, srv == null
                    ? "DiscordSRV is not running and the feed has no webhook"
                    : "DiscordSRV is not connected or has no channel '" + route.channel()
                    + "', and the feed has no webhook");
        }
    }

    private void send(DiscordFeeds.Feed feed, String url, String payload, boolean canRetry) {
        HttpRequest request;
        try {
            // A URI that newBuilder or URI.create rejects is reported here rather than thrown.
            request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Allium (Minecraft server plugin)")
                    .POST(HttpRequest.BodyPublishers.ofString(payload))
                    .build();
        } catch (IllegalArgumentException e) {
            warn(feed, "its webhook URL is invalid");
            return;
        }
        // The completion runs on the HttpClient's threads, not the caller's, so the caller never
        // waits on the network.
        client().sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            if (error != null) {
                warn(feed, "the webhook could not be reached: " + error.getMessage());
                return;
            }
            int status = response.statusCode();
            // The retry passes canRetry false, so a second 429 falls into the non-2xx warning
            // below.
            if (status == 429 && canRetry) {
                long waitMillis = retryAfter(response.body());
                plugin.getScheduler().runAsyncLater(() -> send(feed, url, payload, false), waitMillis);
            } else if (status < 200 || status >= 300) {
                warn(feed, "the webhook answered HTTP " + status);
            }
        });
    }

    /**
     * The client is created on the first webhook send and reused for every later one.
     */
    private synchronized HttpClient client() {
        if (http == null) {
            http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NEVER) // Redirects are not followed.
                    .build();
        }
        return http;
    }

    /** Milliseconds to wait from Discord's retry_after, clamped to 1–10 seconds; 2 seconds when missing or unreadable. */
    static long retryAfter(@Nullable String body) {
        if (body != null) {
            Matcher matcher = RETRY_AFTER.matcher(body);
            if (matcher.find()) {
                try {
                    double seconds = Double.parseDouble(matcher.group(1));
                    // For example, a retry_after of 0.25 gives 250, which is raised to 1000; 3.5
                    // gives 3500; 60 is capped at 10000.
                    return Math.max(1_000L, Math.min(10_000L, (long) (seconds * 1000.0)));
                } catch (NumberFormatException ignored) {
                    // Fall through to the default below.
                }
            }
        }
        // The fallback covers a missing body, an absent field, and a match such as "1.2.3" that
        // Double.parseDouble rejects.
        return 2_000L;
    }

    private void warn(DiscordFeeds.Feed feed, String reason) {
        long now = System.currentTimeMillis();
        Long last = warned.get(feed.key());
        // Any warning within 60 seconds of the last one for the same feed is dropped, including
        // one with a different reason.
        if (last != null && now - last < WARN_EVERY_MILLIS) {
            return;
        }
        warned.put(feed.key(), now);
        plugin.logger().warning("Discord " + feed.key() + " feed: a post was dropped because " + reason + ".");
    }
}
