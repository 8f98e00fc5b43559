// Stand-in for github.scarsz.discordsrv.objects.managers.AccountLinkManager (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.objects.managers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Links between Minecraft accounts and Discord user ids.
public class AccountLinkManager {
    private final Map<UUID, String> discordIds = new ConcurrentHashMap<>();

    public void link(String discordId, UUID uuid) { discordIds.put(uuid, discordId); }

    public String getDiscordId(UUID uuid) { return discordIds.get(uuid); }
}
