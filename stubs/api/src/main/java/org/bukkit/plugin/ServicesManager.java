// Stand-in for org.bukkit.plugin.ServicesManager, written from the plug-in's calls.
package org.bukkit.plugin;

public interface ServicesManager {
}
