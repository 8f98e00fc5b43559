// Stand-in for org.bukkit.inventory.meta.SkullMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    boolean hasOwner();
    boolean setOwner(String owner);
    PlayerProfile getOwnerProfile();
    void setOwnerProfile(PlayerProfile profile);
}
