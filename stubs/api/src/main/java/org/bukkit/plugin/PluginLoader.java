// Stand-in for org.bukkit.plugin.PluginLoader (Bukkit API), written from the plug-in's calls.
package org.bukkit.plugin;

public interface PluginLoader {
}
