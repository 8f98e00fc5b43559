// Stand-in for org.bukkit.BanEntry, written from the plug-in's calls.
package org.bukkit;

public interface BanEntry {
}
