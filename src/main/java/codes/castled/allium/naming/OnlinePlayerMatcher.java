/*
 * Resolves typed player names to online players and produces tab-completion names. match tries the
 * server's exact-name lookup first and otherwise takes the top result of rankedMatches.
 * rankedMatches hands the ranking to PlayerNameSearch using each player's UUID, account name and a
 * nickname stripped to plain text. Nicknames come from the chat module's placeholder when that
 * module is enabled, and otherwise from the display name. Every path filters candidates through a
 * visibility predicate.
 */
package codes.castled.allium.naming;

import codes.castled.allium.PluginStart;
import codes.castled.allium.module.ChatModule;
import codes.castled.allium.portable.PlayerNameSearch;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.text.TextFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class OnlinePlayerMatcher {
    private OnlinePlayerMatcher() {
    }

    /** Exact account name first, otherwise the best ranked match. */
    @Nullable
    public static Player match(@Nullable PluginStart plugin,
                               @Nullable Collection<? extends Player> online,
                               @Nullable String input,
                               Predicate<Player> visible) {
        // Null or blank input returns null before any lookup. Otherwise surrounding spaces are
        // trimmed, so " Steve " is looked up as "Steve".
        if (input == null || input.isBlank()) {
            return null;
        }
        String query = input.trim();
        if (plugin != null && plugin.getServer() != null) {
            Player exact = plugin.getServer().getPlayerExact(query);
            // An exact hit that fails the visibility predicate is not returned. The search falls
            // through to ranking, which applies the same predicate.
            if (exact != null && visible.test(exact)) {
                return exact;
            }
        }
        List<Player> matches = rankedMatches(online, query, visible, player -> nickname(plugin, player));
        return matches.isEmpty() ? null : matches.get(0);
    }

    /** Returns every eligible match, ranked by account name and stripped nickname. */
    public static List<Player> rankedMatches(@Nullable Collection<? extends Player> collection,
                                             @Nullable String input,
                                             Predicate<Player> visible,
                                             Function<Player, String> nicknameFor) {
        // A null nickname function gives every player an empty nickname string, since safeStripped
        // turns null into "".
        return PlayerNameSearch.rankedMatches(collection, input, visible,
                OfflinePlayer::getUniqueId, Player::getName,
                player -> safeStripped(nicknameFor == null ? null : nicknameFor.apply(player)));
    }

    /** Names of visible online players; ranked by the token, or sorted when it is blank. */
    public static List<String> tabComplete(PluginStart plugin, CommandSender viewer, String token) {
        if (plugin == null || plugin.getServer() == null
                || plugin.getServer().getOnlinePlayers() == null) {
            return List.of();
        }
        // With no token, all visible online players are listed in case-insensitive alphabetical
        // order. With a token, the ranking order is kept, and players with a null or empty account
        // name are skipped.
        if (token == null || token.isBlank()) {
            List<String> names = new ArrayList<>();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player != null && PlayerNameVisibility.canSee(viewer, player)
                        && player.getName() != null) {
                    names.add(player.getName());
                }
            }
            names.sort(String.CASE_INSENSITIVE_ORDER);
            return List.copyOf(names);
        }
        List<String> names = new ArrayList<>();
        for (Player player : rankedMatches(plugin.getServer().getOnlinePlayers(), token,
                candidate -> PlayerNameVisibility.canSee(viewer, candidate),
                candidate -> nickname(plugin, candidate))) {
            if (player.getName() != null && !player.getName().isEmpty()) {
                names.add(player.getName());
            }
        }
        return List.copyOf(names);
    }

    public static String nickname(@Nullable PluginStart plugin, Player player) {
        if (player == null) {
            return "";
        }
        // The chat module's rendered placeholder takes precedence when it is non-empty, so a
        // nickname set there is matched even when the display name differs.
        if (plugin != null && plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("chat") instanceof ChatModule chatModule
                && chatModule.isEnabled() && chatModule.chat() != null) {
            String rich = chatModule.chat().placeholder(player, false);
            if (rich != null && !rich.isEmpty()) {
                return safeStripped(rich);
            }
        }
        // The display name is not read on Folia.
        if (BukkitServerThread.isFolia()) {
            return "";
        }
        String display = player.getDisplayName();
        return display == null || display.isEmpty() ? "" : safeStripped(display);
    }

    public static int damerauLevenshtein(String a, String b) {
        return PlayerNameSearch.damerauLevenshtein(a, b);
    }

    private static String safeStripped(@Nullable String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        try {
            // Formatting is parsed and flattened to plain text. If parsing throws a
            // RuntimeException, the raw text is trimmed and used instead, so a malformed format
            // string still yields a searchable name.
            String plain = TextFormatter.parse(text).toPlainText();
            return plain == null ? "" : plain.trim();
        } catch (RuntimeException ignored) {
            return text.trim();
        }
    }
}
