// Stand-in for org.bukkit.command.BlockCommandSender (Bukkit API), written from the plug-in's calls.
package org.bukkit.command;

import org.bukkit.block.Block;

public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}
