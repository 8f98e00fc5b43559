// Stand-in for org.bukkit.block.Skull (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.profile.PlayerProfile;

public interface Skull extends TileState {
    PlayerProfile getOwnerProfile();
    void setOwnerProfile(PlayerProfile profile);
}
