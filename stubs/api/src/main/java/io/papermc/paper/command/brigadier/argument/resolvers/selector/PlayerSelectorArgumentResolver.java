// Stand-in for io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver, written from the plug-in's calls.
package io.papermc.paper.command.brigadier.argument.resolvers.selector;

public interface PlayerSelectorArgumentResolver {
}
