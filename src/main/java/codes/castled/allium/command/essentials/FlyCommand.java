/*
 * Handles the /fly command: it toggles a player's flight and manages a timed-flight allowance
 * through a supplied TimedFlight. With zero or one argument, it either flips allowFlight on the
 * resolved player or, for a self-toggle by a player without allium.fly, toggles timed flight
 * instead. With two or more arguments, change edits a named player's stored timed-flight seconds.
 * It resolves the name to an online or offline UUID, then reports the asynchronous result. onOwner
 * routes each callback to the thread that owns the player or sender on Folia, and runs it inline
 * elsewhere.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.DurationParser;
import codes.castled.allium.module.EssentialsModule;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.placeholder.PlaceholderFormats;
import codes.castled.allium.player.TimedFlight;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** Allium {@code /fly}: flight toggle plus timed flight management. */
public final class FlyCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    /**
     * Called on every use rather than once, and may return null. Callers then treat timed flight
     * as unavailable.
     */
    private final Supplier<TimedFlight> timed;

    public FlyCommand(PluginStart plugin) {
        // With no TimedFlight supplier, timed toggles report no permission and timed changes
        // report a storage problem.
        this(plugin, () -> null);
    }

    public FlyCommand(PluginStart plugin, Supplier<TimedFlight> timed) {
        this.plugin = plugin;
        this.timed = timed;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.FLY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        var sender = context.sender();
        var args = context.args();
        // Any two-or-more-argument form is treated as timed-flight management and never toggles
        // flight directly.
        if (args.length >= 2) {
            change(context);
            return;
        }

        // Naming yourself, compared without regard to case, counts the same as giving no argument.
        boolean selfToggle = args.length == 0
                || (sender instanceof Player playerSender && args[0].equalsIgnoreCase(playerSender.getName()));
        // Players without allium.fly who target themselves fall back to timed flight instead of
        // being refused. Targeting others always goes through resolveSelfOrTarget.
        if (selfToggle && sender instanceof Player player && !player.hasPermission("allium.fly")) {
            timedToggle(player);
            return;
        }

        var target = context.resolveSelfOrTarget(0);
        // A null target ends the command here without any further message from this method.
        if (target == null) {
            return;
        }
        // The toggle runs on the target's owning thread because it changes the target's flight
        // state.
        onOwner(target, () -> {
            boolean enabled = !target.getAllowFlight();
            target.setAllowFlight(enabled);
            // Flying is set to the same value as allowFlight, so enabling puts the player in the
            // air straight away and disabling makes them fall.
            target.setFlying(enabled);
            // The essentials module's flights tracker is told about the change only when the
            // module manager, the module and its tracker are all present.
            if (plugin.getModuleManager() != null
                    && plugin.getModuleManager().getModule("essentials") instanceof EssentialsModule module
                    && module.flights() != null) {
                module.flights().changed(target);
            }
            String state = enabled ? "&aenabled" : "&cdisabled";
            String targetName = target.getName();
            // The sender's message hops to the sender's own thread. The target's message below is
            // sent directly, because this code already runs on the target's thread.
            onOwner(sender, () -> context.sendOutcome(sender, "toggle", "{state}", state, "{player}", targetName));
            if (target != sender) {
                context.sendOutcome(target, "toggle", "{state}", state, "{player}", targetName);
            }
        });
    }

    /** Runs the callback inline off Folia, or on the owner of {@code sender} on Folia while it is still online. */
    private void onOwner(CommandSender sender, Runnable callback) {
        if (!BukkitServerThread.isFolia()) {
            callback.run();
            return;
        }
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender, () -> {
            // On Folia the task may run after the player has logged out, so offline players are
            // skipped. Senders that are not players always run.
            if (!(sender instanceof Player player) || player.isOnline()) {
                callback.run();
            }
        });
    }

    private void timedToggle(Player player) {
        TimedFlight flight = timed.get();
        if (flight == null) {
            UtilitySupport.send(plugin, player, Messages.NO_PERMISSION, "{cmd}", "fly");
            return;
        }
        // All four toggle outcomes send a message. ON picks a different message when the allowance
        // only counts down while the player is flying.
        switch (flight.toggle(player)) {
            case ON -> UtilitySupport.send(plugin, player,
                    flight.countsOnlyWhileFlying() ? Messages.TFLY_ON_FLYING : Messages.TFLY_ON,
                    "{time}", time(flight.seconds(player.getUniqueId())));
            case OFF -> UtilitySupport.send(plugin, player, Messages.TFLY_OFF,
                    "{time}", time(flight.seconds(player.getUniqueId())));
            case NONE -> UtilitySupport.send(plugin, player, Messages.TFLY_NONE);
            case LOADING -> UtilitySupport.send(plugin, player, Messages.TFLY_LOADING);
        }
    }

    private void change(BukkitCommandContext context) {
        var sender = context.sender();
        var args = context.args();
        // "give" and "remove" are aliases, so the permission checked below follows the mode rather
        // than the typed word. For example, "give" needs allium.tfly.add, although the message
        // shows "fly give".
        TimedFlight.Change mode = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "set" -> TimedFlight.Change.SET;
            case "add", "give" -> TimedFlight.Change.ADD;
            case "take", "remove" -> TimedFlight.Change.TAKE;
            case "reset" -> TimedFlight.Change.RESET;
            default -> null;
        };
        // reset takes exactly two arguments and the other modes take exactly three. An unknown
        // mode is null, so it gets the set/add/take usage.
        if (mode == null
                || (mode == TimedFlight.Change.RESET && args.length != 2)
                || (mode != TimedFlight.Change.RESET && args.length != 3)) {
            context.sendInvalidArgs(mode == TimedFlight.Change.RESET
                    ? "/fly <player> reset" : "/fly <player> <set|add|take> <time>");
            return;
        }
        if (!sender.hasPermission("allium.tfly." + mode.name().toLowerCase(Locale.ROOT))) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}",
                    "fly " + args[1].toLowerCase(Locale.ROOT));
            return;
        }
        long requested = 0L;
        if (mode != TimedFlight.Change.RESET) {
            // The time is parsed before the storage lookup, so bad input is reported even when
            // timed flight is unavailable.
            OptionalLong parsed = parseSeconds(args[2]);
            if (parsed.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.TFLY_INVALID_TIME, "{input}", args[2]);
                return;
            }
            requested = parsed.getAsLong();
        }
        TimedFlight flight = timed.get();
        if (flight == null) {
            UtilitySupport.send(plugin, sender, Messages.TFLY_STORAGE);
            return;
        }
        // requested is reassigned above, so it is copied into a variable that never changes before
        // the lambda captures it.
        long seconds = requested;
        resolve(sender, args[0], (uuid, name) -> flight.change(uuid, mode, seconds, result -> onOwner(sender, () -> {
            // An empty result from TimedFlight.change is reported as a storage failure; otherwise
            // it holds the player's new total in seconds.
            if (result.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.TFLY_STORAGE);
                return;
            }
            String duration = time(result.getAsLong());
            UtilitySupport.send(plugin, sender, Messages.TFLY_CHANGED,
                    "{player}", name, "{time}", duration);
            Player target = plugin.getServer().getPlayer(uuid);
            // The target is notified on its own thread only if it is online and is not the sender.
            if (target != null && target != sender) {
                onOwner(target, () -> UtilitySupport.send(plugin, target, Messages.TFLY_NOTIFY, "{time}", duration));
            }
            UtilitySupport.audit(plugin, sender, "tfly_" + mode.name().toLowerCase(Locale.ROOT),
                    "target=" + uuid + " amount=" + seconds + " total=" + result.getAsLong());
        })));
    }

    private void resolve(CommandSender sender, String name, BiConsumer<UUID, String> callback) {
        Player online = plugin.getServer().getPlayerExact(name);
        // An online exact-name match counts only if the sender can see that player. Otherwise the
        // name goes on to the name-service lookup, so hidden players are not exposed through this
        // path.
        if (online != null && PlayerNameVisibility.canSeeTarget(sender, online)) {
            callback.accept(online.getUniqueId(), online.getName());
            return;
        }
        PlayerNameService names = plugin.getPlayerNames();
        // Only names of 1 to 16 letters, digits or underscores are looked up, which avoids
        // asynchronous lookups for names that cannot match.
        if (names == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            UtilitySupport.send(plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", name);
            return;
        }
        // The lookup completes asynchronously, so the outcome is handed back through runFor before
        // sending messages or calling back. A lookup error and an empty result both report player
        // not found.
        names.resolve(name).whenComplete((resolved, error) ->
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, () -> {
                    if (error != null || resolved == null || resolved.isEmpty()) {
                        UtilitySupport.send(plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", name);
                    } else {
                        callback.accept(resolved.get().uuid(), resolved.get().name());
                    }
                }, () -> {}, 0L));
    }

    /** Accepts raw seconds or a {@link DurationParser} duration of at least one second. */
    static OptionalLong parseSeconds(@Nullable String input) {
        if (input == null) return OptionalLong.empty();
        String value = input.trim();
        // One to nine digits are raw seconds, so "90" gives 90 and "0" gives 0. The cap keeps
        // plain numbers below one billion.
        if (value.matches("[0-9]{1,9}")) {
            return OptionalLong.of(Long.parseLong(value));
        }
        OptionalLong millis = DurationParser.parseMillis(value);
        // Durations shorter than one second are rejected, and longer ones are truncated to whole
        // seconds. For example, 90,500 ms becomes 90.
        return millis.isPresent() && millis.getAsLong() >= 1_000L
                ? OptionalLong.of(millis.getAsLong() / 1_000L) : OptionalLong.empty();
    }

    private static String time(long seconds) {
        return PlaceholderFormats.duration(seconds);
    }
}
