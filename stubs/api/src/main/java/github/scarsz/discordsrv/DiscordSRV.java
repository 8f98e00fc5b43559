// Stand-in for github.scarsz.discordsrv.DiscordSRV (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import github.scarsz.configuralize.DynamicConfig;
import github.scarsz.discordsrv.api.ApiManager;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Guild;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import org.bukkit.entity.Player;

public class DiscordSRV {
    public static final ApiManager api = new ApiManager();
    private static final String DEFAULT_AVATAR_URL = "https://crafatar.com/avatars/{uuid-nodashes}.png?size={size}&overlay";
    private static volatile DiscordSRV plugin;

    private final DynamicConfig config = new DynamicConfig();
    // Game channel name to Discord channel id, in configuration order.
    private final Map<String, String> channels = new LinkedHashMap<>();
    private final Map<Pattern, String> gameRegexes = new LinkedHashMap<>();
    private final AccountLinkManager accountLinkManager = new AccountLinkManager();
    private volatile JDA jda;

    public static DiscordSRV getPlugin() { return plugin; }

    // Installed by the stand-in DiscordSRV plug-in when it enables; null when it disables.
    public static void setPlugin(DiscordSRV instance) { plugin = instance; }

    public static DynamicConfig config() { return getPlugin().config; }

    public JDA getJda() { return jda; }

    public void setJda(JDA jda) { this.jda = jda; }

    public Map<String, String> getChannels() { return channels; }

    public Map<Pattern, String> getGameRegexes() { return gameRegexes; }

    public AccountLinkManager getAccountLinkManager() { return accountLinkManager; }

    // The Discord channel linked to a game channel name, compared without case.
    public TextChannel getDestinationTextChannelForGameChannelName(String gameChannelName) {
        JDA current = jda;
        if (current == null || gameChannelName == null) return null;
        for (Map.Entry<String, String> entry : channels.entrySet())
            if (entry.getKey().equalsIgnoreCase(gameChannelName)) return current.getTextChannelById(entry.getValue());
        return null;
    }

    // The channel of the "global" game channel, else of the first configured one.
    public TextChannel getMainTextChannel() {
        if (channels.isEmpty()) return null;
        return getDestinationTextChannelForGameChannelName(
                channels.containsKey("global") ? "global" : channels.keySet().iterator().next());
    }

    /**
     * With no main channel this gives null, whereas DiscordSRV falls back to the first guild the
     * bot is in.
     */
    public Guild getMainGuild() {
        TextChannel main = getMainTextChannel();
        return main == null ? null : main.getGuild();
    }

    public static String getAvatarUrl(String username, UUID uuid) {
        DiscordSRV current = plugin;
        String template = current == null ? null : current.config.getString("AvatarUrl");
        if (template == null || template.isBlank()) template = DEFAULT_AVATAR_URL;
        return template.replace("{username}", username)
                .replace("{uuid-nodashes}", uuid.toString().replace("-", ""))
                .replace("{uuid}", uuid.toString())
                .replace("{size}", "128");
    }

    public static String getAvatarUrl(Player player) {
        return getAvatarUrl(player.getName(), player.getUniqueId());
    }
}
