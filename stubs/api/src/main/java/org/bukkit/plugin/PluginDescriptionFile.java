// Stand-in for org.bukkit.plugin.PluginDescriptionFile, written from the plug-in's calls.
package org.bukkit.plugin;

public class PluginDescriptionFile {
}
