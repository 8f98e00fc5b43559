// Stand-in for org.bukkit.command.PluginIdentifiableCommand (Bukkit API), written from the plug-in's calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
