// Stand-in for org.bukkit.event.EventPriority (Bukkit API), written from the plug-in's calls.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
