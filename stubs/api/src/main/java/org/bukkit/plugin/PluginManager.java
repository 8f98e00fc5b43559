// Stand-in for org.bukkit.plugin.PluginManager, written from the plug-in's calls.
package org.bukkit.plugin;

public interface PluginManager {
}
