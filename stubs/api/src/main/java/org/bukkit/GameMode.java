// Stand-in for org.bukkit.GameMode (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
