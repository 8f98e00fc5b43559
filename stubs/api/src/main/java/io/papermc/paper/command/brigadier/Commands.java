// Stand-in for io.papermc.paper.command.brigadier.Commands (Paper API), written from the plug-in's calls.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Set;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** The registrar handed out by the COMMANDS lifecycle event. */
public interface Commands {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /** Registers the node under its name and the aliases; returns the labels actually registered. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);
}
