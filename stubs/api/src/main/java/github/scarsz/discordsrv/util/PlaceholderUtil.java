// Stand-in for github.scarsz.discordsrv.util.PlaceholderUtil (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.util;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public final class PlaceholderUtil {
    private PlaceholderUtil() {}

    // Expands PlaceholderAPI placeholders for the player in text bound for Discord.
    public static String replacePlaceholdersToDiscord(String input, OfflinePlayer player) {
        return input == null ? null : PlaceholderAPI.setPlaceholders(player, input);
    }
}
