// Stand-in for io.papermc.paper.command.brigadier.CommandSourceStack (Paper API), written from the plug-in's calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
