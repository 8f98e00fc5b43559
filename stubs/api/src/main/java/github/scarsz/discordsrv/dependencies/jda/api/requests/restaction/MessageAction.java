// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

import java.util.Collection;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Role;
import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;

public interface MessageAction extends RestAction<Message> {
    MessageAction allowedMentions(Collection<Message.MentionType> allowedMentions);
    MessageAction content(String content);
    MessageAction mention(Collection<? extends Role> mentions);
}
