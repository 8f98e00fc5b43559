// Stand-in for org.bukkit.plugin.Plugin, written from the plug-in's calls.
package org.bukkit.plugin;

public interface Plugin {
}
