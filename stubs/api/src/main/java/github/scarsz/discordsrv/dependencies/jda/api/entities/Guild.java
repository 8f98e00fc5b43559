// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.entities.Guild (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.util.List;

public interface Guild {
    Member getMemberById(String userId);
    List<Emote> getEmotes();
}
