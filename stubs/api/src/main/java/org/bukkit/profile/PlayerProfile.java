// Stand-in for org.bukkit.profile.PlayerProfile, written from the plug-in's calls.
package org.bukkit.profile;

public interface PlayerProfile {
}
