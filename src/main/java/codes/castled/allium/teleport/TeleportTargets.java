/*
 * Turns a command argument into teleport targets: plain text is matched as an online player name,
 * and text starting with "@" is parsed as a @p/@a/@r/@e/@s selector with optional bracketed
 * options. The synchronous path checks permission while parsing, takes candidates for the selector
 * kind, filters each through match, then sorts, counts and cuts them in finish. On Folia the async
 * path runs match on each candidate's owning thread through collect, then returns to the sender's
 * thread to check permission and visibility again before finish. The list-returning methods cut
 * results to DEFAULT_LIMIT, while the detailed ones return no targets but keep the count when
 * there are too many.
 */
package codes.castled.allium.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.item.spec.ItemSpecLexer;
import codes.castled.allium.naming.OnlinePlayerMatcher;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Resolves player names and vanilla-like selectors. On Folia the async
 * variants match each candidate on its owning thread and finish on the
 * sender's thread.
 */
public final class TeleportTargets {
    public record Resolution(List<Entity> targets, int matchedCount, boolean selector, boolean entitySelector) {}

    /**
     * kind is the character after "@"; args holds raw option values with one surrounding double
     * quote removed at each end; limit is null when no limit option was given.
     */
    private record Query(char kind, World world, Location origin, Map<String, String> args, String sort,
            Integer limit) {}

    /**
     * distanceSquared is measured to the query origin and is used only for sorting; vanished can
     * be true only on the async path.
     */
    private record Match(Entity entity, double distanceSquared, boolean vanished) {}

    /**
     * Only these option keys are accepted, and any other key rejects the whole selector; "gm" and
     * "gamemode" go through the same game-mode test.
     */
    private static final Set<String> OPTIONS = Set.of("type", "name", "tag", "gamemode", "gm", "distance",
            "limit", "sort", "world", "x", "y", "z", "dx", "dy", "dz");
    /**
     * Cap used by resolve and resolveAsync, and therefore also the largest limit= value those
     * calls accept.
     */
    private static final int DEFAULT_LIMIT = 128;
    private final PluginStart plugin;

    public TeleportTargets(PluginStart plugin) {
        this.plugin = plugin;
    }

    public static boolean selectors(CommandSender sender) {
        return sender.hasPermission("allium.selectors") || sender.hasPermission("allium.admin");
    }

    /**
     * Rejects malformed selector text and missing selector permissions.
     */
    public static void requirePermission(CommandSender sender, String input) {
        // Plain names and bare @s need no selector permission; "@s[...]" is not equal to "@s", so
        // it still goes through the checks below.
        if (!input.startsWith("@") || input.equalsIgnoreCase("@s")) {
            return;
        }
        if (!selectors(sender)) {
            throw new SecurityException("allium.selectors");
        }
        // The length cap is checked before the regex runs; the pattern needs one of p, a, r, e, s
        // after "@", and if anything follows it must be a bracketed body ending in "]", so "@a["
        // and "@x" are rejected.
        if (input.length() > 2048 || !input.matches("@[pares](\\[.*])?")) {
            throw new IllegalArgumentException("Invalid selector");
        }
        // @p, @r and @s need only the general selector permission, while @a and @e also need their
        // own permission or admin.
        String permission = switch (input.charAt(1)) {
            case 'a' -> "allium.command.selector.all";
            case 'e' -> "allium.command.selector.entities";
            default -> null;
        };
        if (permission != null && !sender.hasPermission(permission) && !sender.hasPermission("allium.admin")) {
            throw new SecurityException(permission);
        }
    }

    /**
     * Returns at most DEFAULT_LIMIT targets, truncating larger selections.
     */
    public List<Entity> resolve(CommandSender sender, String input) {
        // Truncating mode: a selector that matches 200 entities returns the first 128 after
        // sorting.
        return resolveLocal(sender, input, DEFAULT_LIMIT, null, true).targets();
    }

    public Resolution resolveDetailed(CommandSender sender, String input, int maxTargets, Entity self) {
        // maxTargets is raised to at least 1, so 0 or a negative value acts as 1.
        return resolveLocal(sender, input, Math.max(1, maxTargets), self, false);
    }

    public CompletableFuture<List<Entity>> resolveAsync(CommandSender sender, String input) {
        return resolveAsync(sender, input, DEFAULT_LIMIT, null, true).thenApply(Resolution::targets);
    }

    public CompletableFuture<Resolution> resolveDetailedAsync(CommandSender sender, String input, int maxTargets,
            Entity self) {
        return resolveAsync(sender, input, Math.max(1, maxTargets), self, false);
    }

    /** Resolves synchronously; named and selected players must be visible to the sender. */
    private Resolution resolveLocal(CommandSender sender, String input, int limit, Entity self, boolean truncate) {
        // Name lookup leaves out the excluded entity and players the sender cannot see, and
        // reports selector=false.
        if (!input.startsWith("@")) {
            Player named = OnlinePlayerMatcher.match(plugin, plugin.getServer().getOnlinePlayers(),
                    input, player -> player != self && PlayerNameVisibility.canSee(sender, player));
            return named == null ? new Resolution(List.of(), 0, false, false)
                    : new Resolution(List.of(named), 1, false, false);
        }
        if (input.equalsIgnoreCase("@s")) {
            return self(sender, self);
        }
        Query query = parse(sender, input, limit);
        // On this path match is called with vanishable=false, so vanish is handled only by the
        // canSee filter applied before it.
        List<Match> matches = candidates(sender, query, false).stream()
                .filter(entity -> !(entity instanceof Player player) || PlayerNameVisibility.canSee(sender, player))
                .map(entity -> match(sender, query, self, entity, false))
                .filter(java.util.Objects::nonNull)
                .toList();
        return finish(query, matches, limit, truncate);
    }

    /** On Folia, matches each candidate on its owning thread; otherwise resolves synchronously. */
    private CompletableFuture<Resolution> resolveAsync(CommandSender sender, String input, int limit,
            Entity self, boolean truncate) {
        // Outside Folia the future is already complete, holding the synchronous result computed on
        // the calling thread.
        if (!BukkitServerThread.isFolia()) {
            return CompletableFuture.completedFuture(resolveLocal(sender, input, limit, self, truncate));
        }
        if (input.equalsIgnoreCase("@s")) {
            return CompletableFuture.completedFuture(self(sender, self));
        }
        if (!input.startsWith("@")) {
            // Candidates are collected without a visibility check; each player is confirmed online
            // on its own thread and tagged as vanished, and the visibility filter and first-pick
            // run afterwards on the sender's thread.
            return collect(sender, namedCandidates(input, self), entity -> {
                Player player = (Player) entity;
                return player.isOnline()
                        ? new Match(player, 0.0, hiddenFromOtherViewers(sender, player)) : null;
            }, hits -> namedResult(hits.stream().filter(match -> visible(sender, match))
                    .map(match -> (Player) match.entity()).toList(), self));
        }
        // Parsing runs on the calling thread, so syntax and permission errors are thrown directly
        // instead of through the future.
        Query query = parse(sender, input, limit);
        return collect(sender, candidates(sender, query, true),
                entity -> match(sender, query, self, entity, true),
                hits -> {
                    // Permission is checked again on the sender's thread; a SecurityException here
                    // is caught in collect and completes the result exceptionally.
                    requirePermission(sender, input);
                    return finish(query, hits.stream().filter(match -> visible(sender, match)).toList(),
                            limit, truncate);
                });
    }

    /** Exact name first, otherwise players ranked by name or nickname. */
    private List<Player> namedCandidates(String input, Entity self) {
        // An exact name wins unless it is the excluded entity; otherwise players are ranked by
        // name or nickname, still leaving out the excluded entity.
        Player exact = plugin.getServer().getPlayerExact(input);
        if (exact != null && exact != self) {
            return List.of(exact);
        }
        return OnlinePlayerMatcher.rankedMatches(plugin.getServer().getOnlinePlayers(), input,
                player -> player != self, player -> OnlinePlayerMatcher.nickname(plugin, player));
    }

    /** Returns the first remaining candidate that is not the excluded entity. */
    private static Resolution namedResult(List<Player> visible, Entity self) {
        // Ranking order is kept, so the best-ranked player that is still visible wins.
        for (Player candidate : visible) {
            if (candidate != null && candidate != self) {
                return new Resolution(List.of(candidate), 1, false, false);
            }
        }
        return new Resolution(List.of(), 0, false, false);
    }

    /** Resolves @s to the sender when it is a valid entity other than the excluded one. */
    private static Resolution self(CommandSender sender, Entity self) {
        // A console sender, the excluded entity or an invalid entity gives an empty selector
        // result.
        if (sender instanceof Entity entity && entity != self && entity.isValid()) {
            return new Resolution(List.of(entity), 1, true, false);
        }
        return new Resolution(List.of(), 0, true, false);
    }

    /** Parses and validates bounded Minecraft-like selector options. */
    private Query parse(CommandSender sender, String input, int limit) {
        // Permission is checked before any entity scan.
        requirePermission(sender, input);
        // The regex check in requirePermission guarantees index 1 holds one of p, a, r, e, s.
        char kind = input.charAt(1);
        Map<String, String> args = new HashMap<>();
        if (input.length() > 2) {
            // Longer input always has the form "@x[...]", so the body sits between index 3 and the
            // final "]": "@e[type=zombie]" gives "type=zombie".
            String body = input.substring(3, input.length() - 1);
            if (!body.isBlank()) {
                for (String pair : ItemSpecLexer.splitTopLevel(body, ',')) {
                    // Limit 2 lets a value contain "="; keys are matched exactly, so "type =x"
                    // fails, and a repeated key fails because put returns the earlier value.
                    String[] split = pair.split("=", 2);
                    if (split.length != 2 || !OPTIONS.contains(split[0])
                            || args.put(split[0], split[1].replaceAll("^\"|\"$", "")) != null) {
                        throw new IllegalArgumentException("Invalid selector option");
                    }
                }
            }
        }
        // World comes from the world option, otherwise the sender entity's world, otherwise the
        // first world in the server's list.
        World world = args.containsKey("world") ? plugin.getServer().getWorld(args.get("world"))
                : sender instanceof Entity e ? e.getWorld() : plugin.getServer().getWorlds().get(0);
        if (world == null) {
            throw new IllegalArgumentException("Unknown world");
        }
        // The sender's location is cloned before the x/y/z options change it; when the sender is
        // not an entity in that world, the world spawn is used.
        Location origin = sender instanceof Entity e && e.getWorld() == world
                ? e.getLocation().clone() : world.getSpawnLocation();
        if (args.containsKey("x")) {
            origin.setX(number(args.get("x")));
        }
        if (args.containsKey("y")) {
            origin.setY(number(args.get("y")));
        }
        if (args.containsKey("z")) {
            origin.setZ(number(args.get("z")));
        }
        // Deltas are only checked here for syntax; inAxis uses them during matching.
        for (String delta : List.of("dx", "dy", "dz")) {
            if (args.containsKey(delta)) {
                number(args.get(delta));
            }
        }
        // Called with 0.0 only to reject a malformed range early; the boolean result is ignored.
        if (args.containsKey("distance")) {
            checkDistance(args.get("distance"), 0.0);
        }
        // Default order: @p nearest, @r random, all others in candidate order.
        String sort = args.getOrDefault("sort", kind == 'p' ? "nearest" : kind == 'r' ? "random" : "arbitrary");
        if (!Set.of("nearest", "furthest", "random", "arbitrary").contains(sort)) {
            throw new IllegalArgumentException("Invalid sort");
        }
        // Integer.valueOf throws NumberFormatException, an IllegalArgumentException, for
        // non-integer text; the allowed range ends at the caller's limit.
        Integer requestedLimit = args.containsKey("limit") ? Integer.valueOf(args.get("limit")) : null;
        if (requestedLimit != null && (requestedLimit < 1 || requestedLimit > limit)) {
            throw new IllegalArgumentException("Selector limit must be 1.." + limit);
        }
        return new Query(kind, world, origin, Map.copyOf(args), sort, requestedLimit);
    }

    /** Chooses the candidate source for a selector kind. */
    private List<? extends Entity> candidates(CommandSender sender, Query query, boolean async) {
        // @s with options reaches this switch and checks only the sender; on the async path player
        // kinds take every online player, and match later drops those in other worlds on each
        // player's own thread.
        return switch (query.kind()) {
            case 'e' -> query.world().getEntities();
            case 's' -> sender instanceof Entity entity ? List.of(entity) : List.of();
            default -> async ? List.copyOf(plugin.getServer().getOnlinePlayers())
                    : query.world().getPlayers();
        };
    }

    /** Applies the selector filters to one candidate; null when it does not match. */
    private static Match match(CommandSender sender, Query query, Entity self, Entity entity, boolean vanishable) {
        // @p and @r never return the sender itself; && binds tighter than ||, so the sender test
        // applies only to those two kinds.
        if (entity == self || (query.kind() == 'p' || query.kind() == 'r') && entity == sender
                || !entity.isValid() || entity.getWorld() != query.world()) {
            return null;
        }
        Map<String, String> args = query.args();
        // A "!" prefix negates the test, and matched == negated rejects: type=!zombie on a zombie
        // gives true == true, so it is dropped; non-players fail the game-mode test, so
        // gamemode=!creative keeps them.
        for (String key : List.of("type", "name", "tag", "gamemode", "gm")) {
            String raw = args.get(key);
            if (raw == null) {
                continue;
            }
            boolean negated = raw.startsWith("!");
            String value = negated ? raw.substring(1) : raw;
            boolean matched = switch (key) {
                case "type" -> entity.getType().name()
                        .equalsIgnoreCase(value.replace("minecraft:", ""));
                case "name" -> entity.getName().equals(value);
                case "tag" -> entity.getScoreboardTags().contains(value);
                default -> entity instanceof Player player && player.getGameMode().name().equalsIgnoreCase(value);
            };
            if (matched == negated) {
                return null;
            }
        }
        Location location = entity.getLocation();
        Location origin = query.origin();
        // The distance option is compared against the real distance: an entity offset by 3 and 4
        // has distanceSquared 25, distance 5, and passes distance=..5.
        double distanceSquared = location.distanceSquared(origin);
        if (args.containsKey("distance") && !checkDistance(args.get("distance"), Math.sqrt(distanceSquared))) {
            return null;
        }
        if (!inAxis(args.get("dx"), origin.getX(), location.getX())
                || !inAxis(args.get("dy"), origin.getY(), location.getY())
                || !inAxis(args.get("dz"), origin.getZ(), location.getZ())) {
            return null;
        }
        // vanished is set only on the async path, for a vanished player looked up by another
        // player.
        return new Match(entity, distanceSquared, vanishable
                && entity instanceof Player player && hiddenFromOtherViewers(sender, player));
    }

    /** True when a vanished player is looked up by another player. */
    private static boolean hiddenFromOtherViewers(CommandSender sender, Player player) {
        // Always false for console senders and for a player looking up themselves.
        return sender instanceof Player && sender != player
                && PlayerNameVisibility.isVanished(player);
    }

    /** Whether the sender may see the matched player, respecting vanish. */
    private static boolean visible(CommandSender sender, Match match) {
        // Non-player senders and non-player targets always pass, and so do players looking at
        // themselves; otherwise a vanished match also needs allium.vanish.see, and Bukkit's canSee
        // must allow it.
        return !(sender instanceof Player viewer) || !(match.entity() instanceof Player target)
                || viewer == target
                || ((!match.vanished() || viewer.hasPermission("allium.vanish.see"))
                        && viewer.canSee(target));
    }

    /** Sorts by carried distances, then fixes matched count before truncation. */
    private static Resolution finish(Query query, List<Match> matches, int limit, boolean truncate) {
        // Copied because the incoming list may be unmodifiable, and both sort and shuffle change
        // the list in place.
        List<Match> sorted = new ArrayList<>(matches);
        switch (query.sort()) {
            case "nearest" -> sorted.sort(Comparator.comparingDouble(Match::distanceSquared));
            case "furthest" -> sorted.sort(Comparator.comparingDouble(Match::distanceSquared).reversed());
            case "random" -> java.util.Collections.shuffle(sorted);
            default -> {
            }
        }
        boolean entities = query.kind() == 'e';
        // An explicit limit caps the count, @p and @r default to 1, and other kinds count every
        // match; for example @a with 200 matches, no limit, and a non-truncating limit of 50
        // returns no targets with a count of 200.
        int matched = query.limit() != null ? Math.min(query.limit(), sorted.size())
                : query.kind() == 'p' || query.kind() == 'r' ? Math.min(1, sorted.size()) : sorted.size();
        // Without truncation, more matches than allowed yield no targets but keep the count.
        if (!truncate && matched > limit) {
            return new Resolution(List.of(), matched, true, entities);
        }
        // Takes the first min(limit, matched) entries, so @p returns only the front entry after
        // sorting.
        return new Resolution(sorted.subList(0, Math.min(limit, matched)).stream()
                .map(Match::entity).toList(), matched, true, entities);
    }

    /** Runs the matcher on each candidate's owning thread and completes on the sender's thread. */
    private CompletableFuture<Resolution> collect(CommandSender sender, List<? extends Entity> candidates,
            Function<Entity, Match> matcher, Function<List<Match>, Resolution> completion) {
        // With no candidates, completion runs at once on the calling thread instead of on the
        // sender's thread.
        if (candidates.isEmpty()) {
            return CompletableFuture.completedFuture(completion.apply(List.of()));
        }
        TaskScheduler scheduler = plugin.getScheduler();
        List<CompletableFuture<Match>> futures = new ArrayList<>(candidates.size());
        for (Entity entity : candidates) {
            CompletableFuture<Match> future = new CompletableFuture<>();
            futures.add(future);
            // Matcher exceptions are stored in that candidate's future, so they fail the combined
            // result instead of being lost on another thread.
            Runnable task = () -> {
                try {
                    future.complete(matcher.apply(entity));
                } catch (RuntimeException error) {
                    future.completeExceptionally(error);
                }
            };
            try {
                ServerThread entityThread = BukkitServerThread.entity(plugin, entity);
                // When the caller already owns the entity's thread, the matcher runs inline with
                // no scheduling.
                if (entityThread.isServerThread()) {
                    task.run();
                } else {
                    // A candidate whose task is retired or not scheduled contributes no match.
                    if (scheduler.runOn(entityThread, task, () -> future.complete(null), 0L) == TaskHandle.NONE) {
                        future.complete(null);
                    }
                }
            } catch (RuntimeException error) {
                // If looking up or scheduling the thread fails, only this future fails, but that
                // still fails the whole allOf below.
                future.completeExceptionally(error);
            }
        }
        CompletableFuture<Resolution> result = new CompletableFuture<>();
        // Runs once every per-candidate future is done; any failure goes to the result, otherwise
        // getNow reads finished values and nulls are dropped as non-matches.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).whenComplete((ignored, error) -> {
            Runnable task = () -> {
                try {
                    if (error != null) {
                        result.completeExceptionally(error);
                    } else {
                        result.complete(completion.apply(futures.stream()
                                .map(future -> future.getNow(null)).filter(java.util.Objects::nonNull)
                                .toList()));
                    }
                } catch (RuntimeException failure) {
                    result.completeExceptionally(failure);
                }
            };
            try {
                // Completion is sent to the sender's thread; if it is not scheduled or is retired,
                // the result is cancelled, so callers see a CancellationException.
                if (BukkitServerThread.runFor(plugin, scheduler, sender, task,
                        () -> result.cancel(false), 0L) == TaskHandle.NONE) {
                    result.cancel(false);
                }
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    /** Supports exact and Minecraft-style min..max distance predicates. */
    private static boolean checkDistance(String range, double distance) {
        // A limit of -1 keeps empty parts: "5.." gives ["5", ""], "..10" gives ["", "10"], a
        // single "5" means exact equality, and "1..2..3" gives three parts and is rejected.
        String[] split = range.split("\\.\\.", -1);
        if (split.length == 1) {
            return distance == number(split[0]);
        }
        if (split.length != 2) {
            throw new IllegalArgumentException("Invalid distance range");
        }
        // An empty side has no bound, so ".." accepts any distance.
        double low = split[0].isEmpty() ? Double.NEGATIVE_INFINITY : number(split[0]);
        double high = split[1].isEmpty() ? Double.POSITIVE_INFINITY : number(split[1]);
        return distance >= low && distance <= high;
    }

    /**
     * Minecraft-style deltas select the span between the origin and
     * origin+delta, extended by one block at the upper end.
     */
    private static boolean inAxis(String delta, double origin, double value) {
        if (delta == null) {
            return true;
        }
        // The span runs from the smaller end to the larger end plus one: origin x 10 with dx=-3
        // accepts 7..11, and dx=3 accepts 10..14.
        double other = origin + number(delta);
        return value >= Math.min(origin, other) && value <= Math.max(origin, other) + 1.0;
    }

    /** Parses a double and rejects non-finite values. */
    private static double number(String raw) {
        // Bad text throws NumberFormatException; "NaN" and "Infinity" parse but are rejected here.
        double value = Double.parseDouble(raw);
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Nonfinite coordinate");
        }
        return value;
    }
}
