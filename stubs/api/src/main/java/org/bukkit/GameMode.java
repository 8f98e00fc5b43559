// Stand-in for org.bukkit.GameMode, written from the plug-in's calls.
package org.bukkit;

public enum GameMode {
}
