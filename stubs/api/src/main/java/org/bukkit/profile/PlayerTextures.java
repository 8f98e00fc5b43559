// Stand-in for org.bukkit.profile.PlayerTextures (Bukkit API), written from the plug-in's calls.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();
}
