// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.entities.Role (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface Role {
}
