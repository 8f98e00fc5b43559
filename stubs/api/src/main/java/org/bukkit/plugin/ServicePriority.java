// Stand-in for org.bukkit.plugin.ServicePriority (Bukkit API), written from the plug-in's calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
