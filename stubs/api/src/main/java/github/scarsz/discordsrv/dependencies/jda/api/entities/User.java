// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.entities.User (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface User {
    String getName();
    boolean isBot();
    String getEffectiveAvatarUrl();
}
