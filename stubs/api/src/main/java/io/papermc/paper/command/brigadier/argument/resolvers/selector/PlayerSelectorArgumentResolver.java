// Stand-in for io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver (Paper API), written from the plug-in's calls.
package io.papermc.paper.command.brigadier.argument.resolvers.selector;

import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import org.bukkit.entity.Player;

public interface PlayerSelectorArgumentResolver {
    List<Player> resolve(CommandSourceStack source) throws CommandSyntaxException;
}
