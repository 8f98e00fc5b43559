// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.hooks.ListenerAdapter (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.hooks;

import github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageDeleteEvent;

// Routes each JDA event to its handler method; subclasses override the handlers they need.
public abstract class ListenerAdapter {
    public void onGuildMessageDelete(GuildMessageDeleteEvent event) {}

    public void onEvent(Object event) {
        if (event instanceof GuildMessageDeleteEvent delete) onGuildMessageDelete(delete);
    }
}
