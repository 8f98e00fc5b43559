// Stand-in for org.bukkit.WeatherType (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public enum WeatherType { DOWNFALL, CLEAR }
