// Stand-in for org.bukkit.ChatColor, written from the plug-in's calls.
package org.bukkit;

public enum ChatColor {
}
