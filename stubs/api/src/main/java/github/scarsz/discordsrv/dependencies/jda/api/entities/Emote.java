// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.entities.Emote (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface Emote {
    String getName();
    // The mention form, such as <:name:id>.
    String getAsMention();
}
