// Stand-in for org.bukkit.command.CommandSender (Bukkit API), written from the plug-in's calls.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);
    String getName();
}
