// Stand-in for github.scarsz.discordsrv.util.DiscordUtil (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Emote;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Guild;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;

public final class DiscordUtil {
    private DiscordUtil() {}

    // Turns :name: into the mention form of the guild's emote of that name.
    public static String translateEmotes(String message, Guild guild) {
        for (Emote emote : guild.getEmotes()) message = message.replace(":" + emote.getName() + ":", emote.getAsMention());
        return message;
    }

    // The member of DiscordSRV's main guild with that user id, or null.
    public static Member getMemberById(String userId) {
        DiscordSRV plugin = DiscordSRV.getPlugin();
        Guild guild = plugin == null ? null : plugin.getMainGuild();
        return guild == null ? null : guild.getMemberById(userId);
    }
}
