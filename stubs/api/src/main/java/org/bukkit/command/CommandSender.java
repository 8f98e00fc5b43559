// Stand-in for org.bukkit.command.CommandSender, written from the plug-in's calls.
package org.bukkit.command;

public interface CommandSender {
}
