/*
 * Posts a restart notice to DiscordSRV's main text channel, and does nothing when DiscordSRV, its
 * JDA connection or the channel is missing. Mentions are disabled and the message is queued, with
 * a failed send reported through warn. Runtime and linkage errors from DiscordSRV are caught and
 * reported as a single warning.
 */
package codes.castled.allium.restart;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.List;
import java.util.function.Consumer;

final class RestartDiscord {

    private RestartDiscord() {
    }

    static void send(String message, Consumer<String> warn) {
        try {
            DiscordSRV discord = DiscordSRV.getPlugin();
            if (discord == null || discord.getJda() == null) return;
            TextChannel channel = discord.getMainTextChannel();
            if (channel == null) return;
            channel.sendMessage(message).allowedMentions(List.of()).queue(
                    ignored -> {},
                    failure -> warn.accept("Could not relay restart notice through DiscordSRV."));
        } catch (RuntimeException | LinkageError error) {
            warn.accept("DiscordSRV restart notices are unavailable.");
        }
    }

}
