// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.JDA (JDA bundled in DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Role;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.okhttp3.OkHttpClient;

public interface JDA {
    TextChannel getTextChannelById(String id);
    Role getRoleById(String id);
    void addEventListener(Object... listeners);
    void removeEventListener(Object... listeners);
    OkHttpClient getHttpClient();
}
