// Stand-in for org.bukkit.command.CommandMap, written from the plug-in's calls.
package org.bukkit.command;

public interface CommandMap {
}
