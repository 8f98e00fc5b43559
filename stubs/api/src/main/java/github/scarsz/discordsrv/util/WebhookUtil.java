// Stand-in for github.scarsz.discordsrv.util.WebhookUtil (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

public final class WebhookUtil {
    // Channel id to the URL of the webhook DiscordSRV posts through in that channel.
    private static final Map<String, String> WEBHOOKS = new ConcurrentHashMap<>();

    private WebhookUtil() {}

    public static void setWebhookUrl(TextChannel channel, String url) {
        if (url == null) WEBHOOKS.remove(channel.getId());
        else WEBHOOKS.put(channel.getId(), url);
    }

    // The channel's webhook URL, or null when it has none.
    public static String getWebhookUrlToUseForChannel(TextChannel channel) {
        return channel == null ? null : WEBHOOKS.get(channel.getId());
    }
}
