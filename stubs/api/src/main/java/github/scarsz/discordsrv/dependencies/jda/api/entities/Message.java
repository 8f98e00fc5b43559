// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.entities.Message (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;

public interface Message {
    enum MentionType { USER, ROLE, EVERYONE, HERE }

    String getId();
    String getContentDisplay();
    boolean isWebhookMessage();
    RestAction<Void> delete();
}
