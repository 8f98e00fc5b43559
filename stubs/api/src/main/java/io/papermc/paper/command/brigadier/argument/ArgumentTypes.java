// Stand-in for io.papermc.paper.command.brigadier.argument.ArgumentTypes (Paper API), written from the plug-in's calls.
package io.papermc.paper.command.brigadier.argument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ArgumentTypes {
    private ArgumentTypes() {
    }

    /** One word: a player name, or the selector @a (everyone), @s (the sender) or @r (a random player). */
    public static ArgumentType<PlayerSelectorArgumentResolver> players() {
        // Paper parses the full vanilla selector syntax, with options in brackets and UUIDs; this
        // stub reads a single unquoted word and checks it only against @a, @s, @r and player
        // names.
        return reader -> {
            String token = reader.readUnquotedString();
            if (token.isEmpty()) {
                throw new CommandSyntaxException(() -> "Expected a player name or selector");
            }
            if (token.startsWith("@") && !List.of("@a", "@s", "@r").contains(token)) {
                throw new CommandSyntaxException(() -> "Unknown selector type '" + token + "'");
            }
            return source -> {
                List<Player> online = onlinePlayers();
                List<Player> result = new ArrayList<>();
                switch (token) {
                    case "@a" -> result.addAll(online);
                    case "@s" -> {
                        if (source.getSender() instanceof Player self) {
                            result.add(self);
                        }
                    }
                    case "@r" -> {
                        if (!online.isEmpty()) {
                            result.add(online.get(ThreadLocalRandom.current().nextInt(online.size())));
                        }
                    }
                    default -> {
                        for (Player player : online) {
                            if (player instanceof org.bukkit.command.CommandSender named && named.getName().equalsIgnoreCase(token)) {
                                result.add(player);
                            }
                        }
                    }
                }
                return result;
            };
        };
    }

    // The online players; empty when no server is running.
    private static List<Player> onlinePlayers() {
        return Bukkit.getServer() == null ? List.of() : new ArrayList<>(Bukkit.getOnlinePlayers());
    }
}
