// Stand-in for org.bukkit.BanEntry (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public interface BanEntry {
    String getTarget();
}
