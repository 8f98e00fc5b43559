// Stand-in for org.bukkit.OfflinePlayer, written from the plug-in's calls.
package org.bukkit;

public interface OfflinePlayer {
}
