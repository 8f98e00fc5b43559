// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageDeleteEvent (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.events.message.guild;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

// A message was deleted from a guild text channel.
public class GuildMessageDeleteEvent {
    private final TextChannel channel;
    private final String messageId;

    public GuildMessageDeleteEvent(TextChannel channel, String messageId) {
        this.channel = channel;
        this.messageId = messageId;
    }

    public TextChannel getChannel() { return channel; }

    public String getMessageId() { return messageId; }
}
