// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

public interface TextChannel {
    String getId();
    Guild getGuild();
    MessageAction sendMessage(CharSequence text);
    MessageAction sendMessageEmbeds(MessageEmbed embed, MessageEmbed... other);
}
