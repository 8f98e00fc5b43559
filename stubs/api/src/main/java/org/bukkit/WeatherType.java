// Stand-in for org.bukkit.WeatherType, written from the plug-in's calls.
package org.bukkit;

public enum WeatherType {
}
