// Stand-in for org.bukkit.plugin.PluginLoader, written from the plug-in's calls.
package org.bukkit.plugin;

public interface PluginLoader {
}
