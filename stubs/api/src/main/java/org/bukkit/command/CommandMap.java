// Stand-in for org.bukkit.command.CommandMap (Bukkit API), written from the plug-in's calls.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    Command getCommand(String name);
}
