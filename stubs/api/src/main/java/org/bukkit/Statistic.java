// Stand-in for org.bukkit.Statistic (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE, TIME_SINCE_REST }
