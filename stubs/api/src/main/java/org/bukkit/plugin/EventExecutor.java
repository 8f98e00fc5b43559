// Stand-in for org.bukkit.plugin.EventExecutor, written from the plug-in's calls.
package org.bukkit.plugin;

public interface EventExecutor {
}
