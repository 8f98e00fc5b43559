// Stand-in for org.bukkit.command.CommandExecutor, written from the plug-in's calls.
package org.bukkit.command;

public interface CommandExecutor {
}
