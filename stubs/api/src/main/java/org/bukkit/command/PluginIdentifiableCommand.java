// Stand-in for org.bukkit.command.PluginIdentifiableCommand, written from the plug-in's calls.
package org.bukkit.command;

public interface PluginIdentifiableCommand {
}
