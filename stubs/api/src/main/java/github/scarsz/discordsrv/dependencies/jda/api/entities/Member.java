// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.entities.Member (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface Member {
    // The guild nickname, or the account name without one.
    String getEffectiveName();
    User getUser();
}
