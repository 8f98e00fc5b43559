// Stand-in for org.bukkit.plugin.ServicePriority, written from the plug-in's calls.
package org.bukkit.plugin;

public enum ServicePriority {
}
