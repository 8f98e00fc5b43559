// Stand-in for org.bukkit.command.PluginCommand, written from the plug-in's calls.
package org.bukkit.command;

public class PluginCommand {
}
