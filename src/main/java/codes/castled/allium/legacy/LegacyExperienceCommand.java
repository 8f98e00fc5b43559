/*
 * Runs the xp command, which shows or changes players' experience by name or by target selector
 * and reports the result to both sender and target. execute maps the first argument to an action,
 * checks the base permission and then the action's own permission, and parses the amount through
 * Experience. It then resolves the targets, and for each one reads its state, computes the new
 * state, writes it back, sends messages and logs the change. targets looks up names directly and
 * hands selectors to the server's selectEntities when that method exists at runtime, otherwise to
 * a small built-in resolver. Visibility is decided throughout by the injected canSee predicate.
 */
package codes.castled.allium.legacy;

import codes.castled.allium.xp.Experience;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Experience-points command: show, give, take, set and reset for player names or selectors.
 * Amounts may be given in points or in levels.
 */
final class LegacyExperienceCommand {
    /**
     * Base permission; each changing action appends its own name, for example allium.xp.give.
     */
    private static final String BASE = "allium.xp";
    /**
     * Required before any @ argument is resolved or suggested.
     */
    private static final String SELECTOR = "minecraft.command.selector";
    /**
     * Looked up once at class load; it is null when Server has no selectEntities, which switches
     * select to the built-in resolver.
     */
    private static final Method NATIVE_SELECT = selectionMethod();
    private static final List<String> SIMPLE_SELECTORS = Arrays.asList("@s", "@a", "@p", "@r");

    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;
    /**
     * Decides whether a sender may see a player; it is applied to name lookups, selector results
     * and suggestions alike.
     */
    private final BiPredicate<CommandSender, Player> canSee;

    LegacyExperienceCommand(JavaPlugin plugin, LegacyMessageManager messages,
                            BiPredicate<CommandSender, Player> canSee) {
        this.plugin = plugin;
        this.messages = messages;
        this.canSee = canSee;
    }

    boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission(BASE)) return refuse(sender);
        // With no arguments a player sees their own state, while a non-player gets false.
        if (args.length == 0) return showSelf(sender);
        String action = action(args[0]);
        // An unrecognised first word with nothing after it is treated as a target, so "xp Steve"
        // shows Steve.
        if (action == null) {
            if (args.length != 1) return false;
            return show(sender, args[0]);
        }
        if ("show".equals(action)) {
            // Only the literal "show" with no target shows the sender's own state. After a target,
            // one further argument is accepted but never read.
            if (args.length == 1 && "show".equalsIgnoreCase(args[0])) return showSelf(sender);
            if (args.length >= 2 && args.length <= 3) return show(sender, args[1]);
            return false;
        }
        // Reset is checked against allium.xp.set through permission().
        if (!sender.hasPermission(permission(action))) return refuse(sender);

        Experience.Amount amount;
        if ("reset".equals(action)) {
            if (args.length != 2) return false;
            // Reset is a set to zero points.
            amount = new Experience.Amount(0L, false);
        } else {
            if (args.length < 3 || args.length > 4) return false;
            // The optional fourth argument goes to Experience.parse along with the amount. An
            // empty result sends a hint with the raw input and the value 21863 filled into {max}.
            Optional<Experience.Amount> parsed = Experience.parse(args[2], args.length == 4 ? args[3] : null);
            if (!parsed.isPresent()) {
                messages.send(sender, "utility.xp-invalid",
                        "{prefix} &f{input} &cis not an amount: use points like &f100 &cor levels like &f5L &c(up to level &f{max}&c).",
                        "{input}", args[2], "{max}", Integer.toString(Experience.MAX_LEVEL));
                return true;
            }
            amount = parsed.get();
            // Take becomes an add of the negated value that keeps the points-or-levels flag, so
            // taking 100 points adds -100 points.
            if ("take".equals(action)) amount = new Experience.Amount(-amount.value(), amount.levels());
        }

        // An unresolved target has already been reported by targets; the loop then runs zero times
        // and the method still returns true.
        for (Player player : targets(sender, args[1])) {
            Experience.State before = state(player);
            // Set and reset replace the state, while give and take add to it.
            Experience.State after = "set".equals(action) || "reset".equals(action)
                    ? Experience.set(before, amount) : Experience.add(before, amount);
            apply(player, after);
            String[] values = values(player, after);
            messages.send(sender, "utility.xp-changed",
                    "{prefix} &f{player} &anow has &f{points} &aexperience points (level &f{level}&a).", values);
            // The target is told separately unless they issued the command themselves.
            if (player != sender) {
                messages.send(player, "utility.xp-notify",
                        "{prefix} &7Your experience was changed: &f{points} &7points (level &f{level}&7).", values);
            }
            // Every change is logged with the target's UUID and the totals before and after.
            plugin.getLogger().info("Experience " + action + " by " + sender.getName()
                    + " for " + player.getUniqueId()
                    + " before=" + before.total() + " after=" + after.total());
        }
        return true;
    }

    List<String> complete(CommandSender sender, String[] args, String prefix) {
        if (!sender.hasPermission(BASE) || args.length == 0) return Collections.emptyList();
        Set<String> suggestions = new LinkedHashSet<>();
        if (args.length == 1) {
            suggestions.add("show");
            if (sender.hasPermission("allium.xp.give")) suggestions.add("give");
            if (sender.hasPermission("allium.xp.take")) suggestions.add("take");
            if (sender.hasPermission("allium.xp.set")) suggestions.addAll(Arrays.asList("set", "reset"));
            // Names and selectors are offered in the first position because a bare target means
            // show.
            suggestions.addAll(targetSuggestions(sender, false));
        } else {
            String action = action(args[0]);
            if (action == null) return Collections.emptyList();
            boolean query = "show".equals(action);
            if (!query && !sender.hasPermission(permission(action))) return Collections.emptyList();
            if (args.length == 2) suggestions.addAll(targetSuggestions(sender, !query));
            // Unit words follow the target only when the sender typed the alias query, and follow
            // the amount for give, take and set.
            if (args.length == 3 && "query".equalsIgnoreCase(args[0])) suggestions.addAll(Arrays.asList("levels", "points"));
            if (args.length == 4 && !query && !"reset".equals(action)) suggestions.addAll(Arrays.asList("levels", "points"));
        }
        // Each suggestion is lowercased before the prefix test, so a prefix containing capitals
        // never matches.
        return suggestions.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .collect(Collectors.toList());
    }

    private List<String> targetSuggestions(CommandSender sender, boolean changing) {
        // others is forced on for changing actions, whose own permission the caller has already
        // checked; for show it needs allium.xp.others.
        boolean others = changing || sender.hasPermission(BASE + ".others");
        List<String> suggestions = plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> (others || player == sender) && canSee.test(sender, player))
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
        // Selectors are appended after the sorted names: @s only for player senders, and the rest
        // only when others is on.
        if (sender.hasPermission(SELECTOR)) {
            if (sender instanceof Player) suggestions.add("@s");
            if (others) suggestions.addAll(Arrays.asList("@a", "@p", "@r"));
        }
        return suggestions;
    }

    private boolean showSelf(CommandSender sender) {
        if (!(sender instanceof Player)) return false;
        sendState(sender, (Player) sender);
        return true;
    }

    private boolean show(CommandSender sender, String raw) {
        // A player naming themselves or using @s needs no .others permission; a non-player sender
        // always needs it.
        boolean own = sender instanceof Player && (raw.equalsIgnoreCase(sender.getName()) || "@s".equals(raw));
        if (!own && !sender.hasPermission(BASE + ".others")) return refuse(sender);
        for (Player target : targets(sender, raw)) sendState(sender, target);
        return true;
    }

    private void sendState(CommandSender sender, Player player) {
        if (sender == player) messages.send(sender, "utility.xp-self",
                "{prefix} &7You have &f{points} &7experience points: level &f{level}&7, &f{next} &7more for the next level.",
                values(player, state(player)));
        else messages.send(sender, "utility.xp-other",
                "{prefix} &f{player} &7has &f{points} &7experience points: level &f{level}&7, &f{next} &7more for the next level.",
                values(player, state(player)));
    }

    /**
     * Resolves to a list that is empty on failure, and in that case sends a not-found message
     * naming the raw argument.
     */
    private List<Player> targets(CommandSender sender, String raw) {
        List<Player> result;
        if (raw.startsWith("@")) {
            // Without the selector permission, any @ argument resolves to nobody.
            result = sender.hasPermission(SELECTOR) ? select(sender, raw) : Collections.<Player>emptyList();
        } else {
            Player player = plugin.getServer().getPlayerExact(raw);
            // When no exact match is online, falls back to getPlayer, which in Bukkit also accepts
            // a partial name.
            if (player == null) player = plugin.getServer().getPlayer(raw);
            // A player the sender cannot see is treated as not found.
            result = player != null && canSee.test(sender, player)
                    ? Collections.singletonList(player) : Collections.<Player>emptyList();
        }
        if (result.isEmpty()) messages.send(sender, "error.player-not-found",
                "{prefix} &cPlayer &f{player} &cwas not found.", "{player}", raw);
        return result;
    }

    private List<Player> select(CommandSender sender, String raw) {
        Server server = plugin.getServer();
        if (NATIVE_SELECT != null) {
            try {
                // The server's own selector parser handles the full syntax, including bracketed
                // arguments. Non-player entities and players the sender cannot see are filtered
                // out, and any reflection or parse error yields nobody.
                Collection<?> selected = (Collection<?>) NATIVE_SELECT.invoke(server, sender, raw);
                return selected.stream().filter(Player.class::isInstance).map(Player.class::cast)
                        .filter(player -> canSee.test(sender, player)).collect(Collectors.toList());
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                return Collections.emptyList();
            }
        }
        // Without native support only the four bare selectors work; anything with arguments
        // resolves to nobody.
        if (!SIMPLE_SELECTORS.contains(raw)) return Collections.emptyList();
        if ("@s".equals(raw)) return sender instanceof Player
                ? Collections.singletonList((Player) sender) : Collections.<Player>emptyList();
        List<Player> visible = server.getOnlinePlayers().stream().filter(player -> canSee.test(sender, player))
                .collect(Collectors.toList());
        // Returning early on an empty list also keeps nextInt from receiving zero for @r.
        if ("@a".equals(raw) || visible.isEmpty()) return visible;
        if ("@r".equals(raw)) return Collections.singletonList(
                visible.get(ThreadLocalRandom.current().nextInt(visible.size())));

        // @p picks the visible player nearest the origin by squared distance, counting only
        // players in the origin's world.
        Location origin = origin(sender, server);
        if (origin == null || origin.getWorld() == null) return Collections.emptyList();
        return visible.stream().filter(player -> origin.getWorld().equals(player.getWorld()))
                .min(Comparator.comparingDouble(player -> origin.distanceSquared(player.getLocation())))
                .map(Collections::singletonList).orElseGet(Collections::emptyList);
    }

    /**
     * Players and command blocks use their own position. Other senders, such as the console, use
     * the first world's spawn, or null when no world is loaded.
     */
    private static Location origin(CommandSender sender, Server server) {
        if (sender instanceof Player) return ((Player) sender).getLocation();
        if (sender instanceof BlockCommandSender) return ((BlockCommandSender) sender).getBlock().getLocation();
        List<World> worlds = server.getWorlds();
        return worlds.isEmpty() ? null : worlds.get(0).getSpawnLocation();
    }

    private static Method selectionMethod() {
        try {
            return Server.class.getMethod("selectEntities", CommandSender.class, String.class);
        } catch (NoSuchMethodException unavailable) {
            return null;
        }
    }

    private static String permission(String action) {
        // Reset shares the set permission; every other action uses its own name.
        return BASE + "." + ("reset".equals(action) ? "set" : action);
    }

    /**
     * Maps aliases to canonical actions (query to show, add to give, remove to take) and returns
     * null for anything else.
     */
    private static String action(String raw) {
        switch (raw.toLowerCase(Locale.ROOT)) {
            case "show": case "query": return "show";
            case "give": case "add": return "give";
            case "take": case "remove": return "take";
            case "set": return "set";
            case "reset": return "reset";
            default: return null;
        }
    }

    private boolean refuse(CommandSender sender) {
        messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
        return true;
    }

    /**
     * Alternating placeholder and value pairs for the message templates.
     */
    private static String[] values(Player player, Experience.State state) {
        return new String[] {
                "{player}", player.getName(), "{points}", Long.toString(state.total()),
                "{level}", Integer.toString(state.level()), "{next}", Integer.toString(state.toNextLevel())
        };
    }

    static Experience.State state(Player player) {
        // Derived from the level and bar fraction the player currently shows, not from
        // getTotalExperience.
        return Experience.fromBar(player.getLevel(), player.getExp());
    }

    /** Writes the level, bar progress and total experience to the player. */
    static void apply(Player player, Experience.State state) {
        player.setLevel(state.level());
        player.setExp(state.progress());
        // Capped at Integer.MAX_VALUE because setTotalExperience takes an int while the state
        // total is a long.
        player.setTotalExperience((int) Math.min(Integer.MAX_VALUE, state.total()));
    }
}
