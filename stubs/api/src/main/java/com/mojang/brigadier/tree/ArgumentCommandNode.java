// Stand-in for com.mojang.brigadier.tree.ArgumentCommandNode (Brigadier): a named, typed argument node.
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
                               SuggestionProvider<S> customSuggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    @Override
    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    /**
     * Null when the builder got no suggests(); this stub has no fallback to the argument type's
     * own suggestions, which Brigadier uses in that case.
     */
    public SuggestionProvider<S> getCustomSuggestions() {
        return customSuggestions;
    }
}
