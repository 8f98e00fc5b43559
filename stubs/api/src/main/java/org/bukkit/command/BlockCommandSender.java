// Stand-in for org.bukkit.command.BlockCommandSender, written from the plug-in's calls.
package org.bukkit.command;

public interface BlockCommandSender {
}
