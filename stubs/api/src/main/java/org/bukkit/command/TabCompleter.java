// Stand-in for org.bukkit.command.TabCompleter, written from the plug-in's calls.
package org.bukkit.command;

public interface TabCompleter {
}
