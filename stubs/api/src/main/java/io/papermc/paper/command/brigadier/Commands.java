// Stand-in for io.papermc.paper.command.brigadier.Commands, written from the plug-in's calls.
package io.papermc.paper.command.brigadier;

public interface Commands {
}
