// Stand-in for io.papermc.paper.command.brigadier.CommandSourceStack, written from the plug-in's calls.
package io.papermc.paper.command.brigadier;

public interface CommandSourceStack {
}
