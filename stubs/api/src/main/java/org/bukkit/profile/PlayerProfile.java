// Stand-in for org.bukkit.profile.PlayerProfile (Bukkit API), written from the plug-in's calls.
package org.bukkit.profile;

import java.util.concurrent.CompletableFuture;

public interface PlayerProfile {
    String getName();
    PlayerTextures getTextures();
    CompletableFuture<PlayerProfile> update();
}
