// Stand-in for org.bukkit.BanList, written from the plug-in's calls.
package org.bukkit;

public interface BanList {
}
