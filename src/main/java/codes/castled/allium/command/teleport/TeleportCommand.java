/*
 * Routes every command in the teleport family, picked by spec.canonicalName(), to a handler that
 * checks argument counts, permissions and sender type before calling TeleportService. Coordinate
 * forms go to position or positionForTarget, and selector or companion forms go to extended.
 * Everything else is handled inline in execute. Selector work is asynchronous. TeleportTargets
 * futures are chained through dispatch, which on Folia moves the follow-up onto the sender's
 * scheduler and turns any thrown SecurityException or IllegalArgumentException into a chat message
 * through reportError. The handler keeps no state between calls apart from the three injected
 * references.
 */
package codes.castled.allium.command.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.core.ModuleManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.teleport.CompanionTeleports;
import codes.castled.allium.teleport.CoordinateArgs;
import codes.castled.allium.teleport.DestinationSafety;
import codes.castled.allium.teleport.RequestTracker;
import codes.castled.allium.teleport.TeleportService;
import codes.castled.allium.teleport.TeleportSettings;
import codes.castled.allium.teleport.TeleportSight;
import codes.castled.allium.teleport.TeleportTargets;
import codes.castled.allium.teleport.VerticalTeleports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Data-driven executor for the teleport command family.
 */
public final class TeleportCommand implements SpecCommandHandler {
    /**
     * Injected collaborators: plugin supplies messages, config, scheduler, module manager and
     * server, while the service does the actual moves and bookkeeping.
     */
    private final PluginStart plugin;
    private final TeleportService service;
    /**
     * Supplies the canonical name that every branch keys on, the usage text for invalid arguments,
     * and the base permission checked on Folia.
     */
    private final CommandSpec spec;

    public TeleportCommand(PluginStart plugin, TeleportService service, CommandSpec spec) {
        this.plugin = plugin;
        this.service = service;
        this.spec = spec;
    }

    @Override
    public CommandSpec spec() { return spec; }

    @Override
    public void execute(BukkitCommandContext context) {
        // The branch order below matters. Coordinate forms are tested first, then
        // target-plus-coordinates, then selector forms, so a plain two-name /tp only reaches the
        // simple player branch after the others have declined it.
        String[] args = context.args();
        // Dispatch uses the canonical name, not the label that was typed. The label is only echoed
        // back in the selector confirmation message.
        String command = spec.canonicalName();
        CommandSender sender = context.sender();
        // For example, "/tp 10 64 -5" goes to position when CoordinateArgs.startsWithPosition
        // accepts the whole list, while tppos always goes there whatever its arguments.
        if (command.equals("tppos")
                || ((command.equals("tp") || command.equals("tpo"))
                && CoordinateArgs.startsWithPosition(Arrays.asList(args)))) {
            position(context);
            return;
        }
        // "/tp Steve 10 64 -5" has four arguments and the list after the first argument passes
        // startsWithPosition, so it becomes a per-target position teleport.
        if ((command.equals("tp") || command.equals("tpo")) && args.length >= 4
                && CoordinateArgs.startsWithPosition(Arrays.asList(args).subList(1, args.length))) {
            positionForTarget(context);
            return;
        }
        // tphere, there, tppet and tpent always go to extended. Plain tp goes there only when some
        // argument starts with "@", so "/tp Alex Steve" falls through to the simple branch further
        // down.
        if (Set.of("tp", "tphere", "there", "tppet", "tpent").contains(command)
                && (!command.equals("tp") || Arrays.stream(args).anyMatch(argument -> argument.startsWith("@")))) {
            extended(context);
            return;
        }
        if (command.equals("tptoggle") || command.equals("tpauto")) {
            // Accepts zero arguments, or a first argument of on or off with an optional player;
            // for example "/tpauto on Steve" is valid, while "/tpauto maybe" gets the usage text.
            if (args.length > 2 || (args.length > 0 && !args[0].equalsIgnoreCase("on")
                    && !args[0].equalsIgnoreCase("off"))) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            // With two arguments the named player is toggled; otherwise the sender is, if it is a
            // player.
            Player target = args.length == 2 ? target(sender, args[1])
                    : sender instanceof Player player ? player : null;
            // A null target from a failed name lookup has already been reported by target, so
            // usage is only sent when there was no name, for example the console running
            // "/tptoggle on".
            if (target == null) {
                if (args.length < 2)
                    context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            // null means no explicit on or off was given, and it is passed to the service
            // unchanged.
            Boolean value = args.length == 0 ? null : args[0].equalsIgnoreCase("on");
            if (command.equals("tpauto"))
                service.toggleAuto(sender, target, value);
            else
                service.toggle(sender, target, value);
            return;
        }
        if (command.equals("tpall") || command.equals("tpaall")) {
            // The no-argument form makes the sender the target, so the console must name someone;
            // this guard is what makes the cast on the next statement hold.
            if (args.length > 1 || (args.length == 0 && !(sender instanceof Player))) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            Player target = args.length == 0 ? (Player) sender : target(sender, args[0]);
            if (target != null) {
                if (command.equals("tpaall"))
                    service.requestAll(sender, target);
                else
                    service.forceAll(sender, target);
            }
            return;
        }
        if (command.equals("world")) {
            if (args.length == 0) {
                service.listWorlds(sender);
                return;
            }
            // A single world argument moves the sender, so the console needs the two-argument
            // form.
            if (args.length > 2 || (args.length == 1 && !(sender instanceof Player))) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            // Moving another player into a world needs allium.world.others; the one-argument form
            // does not check it here.
            if (args.length == 2 && !sender.hasPermission("allium.world.others")) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
                return;
            }
            World world = service.resolveWorld(args[0]);
            if (world == null) {
                plugin.getMessageManager().send(sender, Messages.WORLD_NOT_FOUND, "{world}", args[0]);
                return;
            }
            Player target = args.length == 1 ? (Player) sender : target(sender, args[1]);
            if (target != null)
                service.world(sender, target, world);
            return;
        }
        if (command.equals("tp") || command.equals("tpo")) {
            // One argument moves the sender to the named player; two arguments move the first name
            // to the second. The console must use two.
            if (args.length < 1 || args.length > 2 || (!(sender instanceof Player) && args.length != 2)) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            Player mover = args.length == 1 ? (Player) sender : target(sender, args[0]);
            Player destination = target(sender, args[args.length - 1]);
            if (mover != null && destination != null) {
                // allium.tp.others is only demanded for tp and not tpo. The check compares
                // references, so it passes when the mover is the sender object itself.
                if (command.equals("tp") && mover != sender && !sender.hasPermission("allium.tp.others")) {
                    plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
                    return;
                }
                service.force(sender, mover, destination, command);
            }
            return;
        }
        // Every case in the switch below acts on the sender, so from here on a player sender is
        // required.
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
            return;
        }
        switch (command) {
            case "spawn" -> {
                if (args.length != 0) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                service.spawn(player);
            }
            case "setspawn" -> {
                if (args.length > 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                if (args.length == 0)
                    service.setSpawn(player);
                else
                    service.setSpawn(player, args[0]);
            }
            case "back" -> {
                if (args.length != 0) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                service.back(player);
            }
            case "jump" -> {
                if (args.length != 0) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                service.jump(player);
            }
            case "top", "bottom" -> {
                if (args.length != 0) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                // VerticalTeleports returns an empty Optional when no location is found, and a
                // command-specific message is sent instead of teleporting.
                Optional<Location> result = command.equals("top") ? VerticalTeleports.top(player)
                        : VerticalTeleports.bottom(player);
                if (result.isEmpty()) {
                    plugin.getMessageManager().send(player,
                            command.equals("top") ? Messages.TELEPORT_TOP_NONE : Messages.TELEPORT_BOTTOM_NONE);
                    return;
                }
                service.teleport(player, result.get(), command);
            }
            case "tpa", "tphere", "tpahere", "tpohere" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                Player other = target(sender, args[0]);
                if (other == null)
                    return;
                // tphere and tpohere pull the other player to the sender at once; tpa and tpahere
                // instead open a request, TO_TARGET for tpa and HERE for tpahere.
                if (command.equals("tphere") || command.equals("tpohere"))
                    service.force(sender, other, player, command);
                else
                    service.request(player, other, command.equals("tpa")
                            ? RequestTracker.Kind.TO_TARGET : RequestTracker.Kind.HERE);
            }
            case "tpoffline" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                service.offline(player, args[0]);
            }
            case "tpaccept", "tpdeny" -> {
                if (args.length > 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                // With no argument a null source is passed to accept or deny. A name that does not
                // resolve stops here, after target has sent its not-found message.
                Player source = args.length == 0 ? null : target(sender, args[0]);
                if (args.length > 0 && source == null)
                    return;
                if (command.equals("tpaccept"))
                    service.accept(player, source);
                else
                    service.deny(player, source);
            }
            case "tpacancel" -> {
                if (args.length > 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                // Same pattern as accept and deny: a null target is handed to cancel when no name
                // is given.
                Player target = args.length == 0 ? null : target(sender, args[0]);
                if (args.length > 0 && target == null)
                    return;
                service.cancel(player, target);
            }
            default -> {
                // The default branch rejects arguments with the usage text; a canonical name with
                // no case and no arguments raises IllegalStateException carrying that name.
                if (args.length != 0) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                throw new IllegalStateException(command);
            }
        }
    }

    private void extended(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String command = spec.canonicalName();
        String[] args = context.args();
        // A fresh resolver is made for each invocation and shared by the nested callbacks below.
        TeleportTargets resolver = new TeleportTargets(plugin);
        // This catch only sees exceptions thrown synchronously while building the chains. Failures
        // inside callbacks are reported by dispatch.
        try {
            ModuleManager modules = plugin.getModuleManager();
            // companions is null when there is no module manager or the "teleport" module is not a
            // TeleportModule. pet and entity toggles then answer MODULE_DISABLED.
            CompanionTeleports companions = modules != null
                    && modules.getModule("teleport") instanceof TeleportModule module ? module.companions() : null;
            if (command.equals("tppet") || command.equals("tpent")) {
                if (args.length > 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                if (companions == null) {
                    plugin.getMessageManager().send(sender, Messages.MODULE_DISABLED);
                    return;
                }
                // The owner is the sender when no name is given. A null owner from a console
                // sender ends with PLAYER_ONLY; an unknown name was already reported by target.
                Player owner = args.length == 0 ? (sender instanceof Player player ? player : null)
                        : target(sender, args[0]);
                if (owner != null)
                    companions.toggle(sender, owner, command.equals("tppet"));
                else if (args.length == 0)
                    plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
                return;
            }

            if (command.equals("tp")) {
                if (args.length < 1 || args.length > 2
                        || (args.length == 1 && !(sender instanceof Player))) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                // The destination, always the last argument, is resolved first and must be exactly
                // one player. With two arguments the movers are resolved only afterwards, in a
                // nested dispatch; for example "/tp @a Steve" resolves Steve and then @a.
                dispatch(sender, resolver.resolveAsync(sender, args[args.length - 1]), destinations -> {
                    if (destinations.size() != 1 || !(destinations.get(0) instanceof Player destination)) {
                        throw new IllegalArgumentException(
                                "The destination must resolve to one visible player.");
                    }
                    if (args.length == 1)
                        teleportPlayersTo(sender, args, List.of((Player) sender), destination);
                    else
                        dispatch(sender, resolver.resolveAsync(sender, args[0]),
                                movers -> teleportPlayersTo(sender, args, movers, destination));
                });
                return;
            }

            if (!(sender instanceof Player player)) {
                plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
                return;
            }

            // there aims at the block in the player's sight, and that future can complete with
            // null. The other commands use the sender's current location, already completed.
            CompletableFuture<Location> destinationSource = command.equals("there")
                    ? TeleportSight.destination(plugin, player)
                    : CompletableFuture.completedFuture(player.getLocation());
            dispatch(sender, destinationSource, destination -> {
                if (destination == null)
                    throw new IllegalArgumentException("No block in sight.");
                if (args.length == 0) {
                    // With no arguments the sender moves. Companion movement is tried first, and
                    // forceLocation is used when there are no companions or move returns false.
                    if (companions == null || !companions.move(player, destination))
                        service.forceLocation(sender, player, destination, command);
                    return;
                }
                // Falls back to reading the plugin config when the service holds no settings.
                TeleportSettings settings = service.settings() != null ? service.settings()
                        : TeleportSettings.read(plugin.getConfig());
                int limit = settings.tphereMaxEntities();
                // Each argument is resolved with the same limit. teleportSelection then merges the
                // results and enforces the limit.
                dispatch(sender, collectSelections(resolver, player, args, limit),
                        selections -> teleportSelection(context, player, destination, settings, selections));
            });
        } catch (SecurityException | IllegalArgumentException exception) {
            reportError(sender, exception);
        }
    }

    /**
     * Moves each resolved player to one destination player. The permission checks run inside the
     * callback, so they reflect the sender at completion time; the exceptions it throws reach
     * reportError through dispatch.
     */
    private void teleportPlayersTo(
            CommandSender sender, String[] args, List<Entity> selected, Player destination) {
        requireSelectionPermission(sender, args);
        // A /tp source selector may only match players; a single non-player entity rejects the
        // whole selection.
        if (selected.stream().anyMatch(entity -> !(entity instanceof Player))) {
            throw new IllegalArgumentException("/tp source selector must resolve to players.");
        }
        if (selected.stream().anyMatch(entity -> entity != sender)
                && !sender.hasPermission("allium.tp.others")) {
            throw new SecurityException("allium.tp.others");
        }
        for (Entity source : selected) {
            service.force(sender, (Player) source, destination, "tp");
        }
    }

    /**
     * Resolves the arguments strictly one after another by chaining thenCompose. Every stage
     * appends to the same list, and only one stage touches it at a time.
     */
    private CompletableFuture<List<TeleportTargets.Resolution>> collectSelections(
            TeleportTargets resolver, Player sender, String[] arguments, int limit) {
        CompletableFuture<List<TeleportTargets.Resolution>> collected = CompletableFuture
                .completedFuture(new ArrayList<>());
        for (String argument : arguments) {
            collected = collected.thenCompose(selections -> {
                // Once the latest resolution matched more than the limit, later arguments are
                // skipped and the list passes through unchanged. teleportSelection then finds that
                // entry and reports the limit.
                if (!selections.isEmpty()
                        && selections.get(selections.size() - 1).matchedCount() > limit) {
                    return CompletableFuture.completedFuture(selections);
                }
                return resolver.resolveDetailedAsync(
                        sender, argument, limit, sender).thenApply(selection -> {
                            selections.add(selection);
                            return selections;
                        });
            });
        }
        return collected;
    }

    /**
     * Merges the resolutions, enforces the entity limit, checks permissions and the selector
     * confirmation, then moves players and other entities. The destination player is both the one
     * being teleported to and the one receiving every message.
     */
    private void teleportSelection(
            BukkitCommandContext context, Player destinationPlayer, Location destination,
            TeleportSettings settings, List<TeleportTargets.Resolution> selections) {
        String[] arguments = context.args();
        String command = spec.canonicalName();
        int limit = settings.tphereMaxEntities();
        // Keyed by UUID in insertion order, so an entity named by two arguments is counted and
        // moved once, in the order first seen.
        LinkedHashMap<UUID, Entity> entities = new LinkedHashMap<>();
        boolean criteriaSelected = false;
        for (TeleportTargets.Resolution selection : selections) {
            // A single resolution over the limit aborts the whole command before anything moves.
            if (selection.matchedCount() > limit) {
                sendLimit(destinationPlayer, selection.matchedCount(), limit);
                return;
            }
            // Confirmation is needed when any argument was an entity selector, or a selector
            // matched something that is not a player.
            criteriaSelected |= selection.entitySelector();
            for (Entity entity : selection.targets()) {
                // The destination player is never added to the set of entities it pulls to itself.
                if (entity != destinationPlayer) {
                    entities.put(entity.getUniqueId(), entity);
                    criteriaSelected |= selection.selector() && !(entity instanceof Player);
                }
            }
        }
        // The merged total is checked as well. Two arguments matching 30 entities each, with a
        // limit of 50, pass the per-selection check but fail here with 60.
        if (entities.size() > limit) {
            sendLimit(destinationPlayer, entities.size(), limit);
            return;
        }
        requireSelectionPermission(destinationPlayer, arguments);
        if (entities.isEmpty())
            throw new IllegalArgumentException("No visible targets found.");
        // Only applies when a positive confirmation window is configured. The key is the whole
        // argument string lowercased, so "@E" and "@e" count as the same selection.
        if (criteriaSelected && settings.selectorConfirmMillis() > 0L) {
            String selector = String.join(" ", arguments).toLowerCase(Locale.ROOT);
            if (!service.consumeSelectorConfirmation(destinationPlayer.getUniqueId(), command, selector)) {
                int count = entities.size();
                // Rounds milliseconds up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2,
                // and 1 ms gives 1.
                long seconds = Math.max(1L,
                        (settings.selectorConfirmMillis() + 999L) / 1000L);
                plugin.getMessageManager().send(destinationPlayer, Messages.TELEPORT_SELECTOR_CONFIRM,
                        "{count}", Integer.toString(count), "{label}", count == 1 ? "entity" : "entities",
                        "{command}", "/" + context.label() + " " + String.join(" ", arguments),
                        "{seconds}", Long.toString(seconds));
                // When consumeSelectorConfirmation returns false, the player only gets the prompt
                // and nothing is moved.
                return;
            }
        }
        // On Folia, players are moved one by one, while non-player entities go to the service in
        // one batch. The batch callback re-runs the permission check before it proceeds.
        if (BukkitServerThread.isFolia()) {
            java.util.List<Entity> nonPlayers = new java.util.ArrayList<>();
            for (Entity entity : entities.values()) {
                if (entity instanceof Player mover)
                    movePlayer(destinationPlayer, mover, command, destination);
                else
                    nonPlayers.add(entity);
            }
            if (!nonPlayers.isEmpty()) {
                dispatch(destinationPlayer, service.moveSelectedEntities(
                        destinationPlayer, nonPlayers, destination, settings,
                        () -> {
                            requireSelectionPermission(destinationPlayer, arguments);
                            return true;
                        }), moved -> {
                            // An empty count from the service is reported as no safe destination.
                            // Otherwise the number moved is announced.
                            if (moved.isEmpty())
                                throw new IllegalArgumentException("No safe destination.");
                            reportMoved(destinationPlayer, moved.getAsInt());
                        });
            }
            return;
        }
        // Without Folia, the safe destination is computed lazily, once, and only if some
        // non-player has to move. Players always use the raw destination through movePlayer.
        Location safeDestination = null;
        int moved = 0;
        for (Entity entity : entities.values()) {
            if (entity instanceof Player mover) {
                movePlayer(destinationPlayer, mover, command, destination);
                continue;
            }
            if (safeDestination == null) {
                safeDestination = new DestinationSafety().resolve(destination, settings)
                        .orElseThrow(() -> new IllegalArgumentException("No safe destination."));
            }
            // Only teleports that return true are counted, so the report covers non-player
            // entities actually moved.
            if (entity.teleport(safeDestination))
                moved++;
        }
        reportMoved(destinationPlayer, moved);
    }

    /**
     * tphere sends the mover to the sender player itself; every other command sends it to the
     * given location.
     */
    private void movePlayer(Player sender, Player mover, String command, Location destination) {
        if (command.equals("tphere"))
            service.force(sender, mover, sender, command);
        else
            service.forceLocation(sender, mover, destination, command);
    }

    /**
     * Throws SecurityException when the check fails, which reportError turns into NO_PERMISSION.
     * On Folia the spec's base permission is also re-checked, and every argument is then passed to
     * TeleportTargets.requirePermission.
     */
    private void requireSelectionPermission(CommandSender sender, String[] arguments) {
        if (BukkitServerThread.isFolia() && spec.basePermission() != null
                && !sender.hasPermission(spec.basePermission())) {
            throw new SecurityException(spec.basePermission());
        }
        for (String argument : arguments) {
            TeleportTargets.requirePermission(sender, argument);
        }
    }

    private void sendLimit(Player destination, int matched, int limit) {
        plugin.getMessageManager().send(destination, Messages.TELEPORT_ENTITY_LIMIT_EXCEEDED,
                "{count}", Integer.toString(matched), "{limit}", Integer.toString(limit));
    }

    /**
     * Nothing is sent when no entity was moved.
     */
    private void reportMoved(Player sender, int moved) {
        if (moved > 0) {
            plugin.getMessageManager().send(sender, Messages.TELEPORT_ENTITIES_MOVED,
                    "{count}", Integer.toString(moved), "{label}", moved == 1 ? "entity" : "entities");
        }
    }

    /**
     * Runs the action once the future completes. Cancellation is ignored silently, a failure goes
     * to reportError, and a RuntimeException thrown by the action is reported in the same way.
     */
    private <T> void dispatch(
            CommandSender sender, CompletableFuture<T> source, java.util.function.Consumer<T> action) {
        source.whenComplete((value, error) -> {
            if (error instanceof java.util.concurrent.CancellationException)
                return;
            // On Folia this runs on the sender's scheduler with no delay and a no-op retired
            // callback. It is skipped if the player has gone offline meanwhile.
            Runnable completion = () -> {
                if (BukkitServerThread.isFolia() && sender instanceof Player sourcePlayer
                        && !sourcePlayer.isOnline())
                    return;
                if (error != null) {
                    reportError(sender, error);
                    return;
                }
                try {
                    action.accept(value);
                } catch (RuntimeException exception) {
                    reportError(sender, exception);
                }
            };
            if (BukkitServerThread.isFolia()) {
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, completion,
                        () -> { }, 0L);
            } else {
                // Without Folia, the completion runs on whichever thread completed the future, or
                // at once when it was already complete.
                completion.run();
            }
        });
    }

    /**
     * Unwraps nested CompletionException layers so the real cause decides the message. An
     * IllegalArgumentException's own text is shown to the sender; any other type is logged and
     * replaced by a generic message.
     */
    private void reportError(CommandSender sender, Throwable error) {
        Throwable cause = error;
        while (cause instanceof java.util.concurrent.CompletionException && cause.getCause() != null)
            cause = cause.getCause();
        if (cause instanceof java.util.concurrent.CancellationException)
            return;
        if (cause instanceof SecurityException) {
            plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
        } else if (cause instanceof IllegalArgumentException) {
            plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION,
                    "{message}", cause.getMessage());
        } else {
            plugin.logger().warning("Teleport selector failed: " + cause);
            plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION,
                    "{message}", "Could not resolve the teleport.");
        }
    }

    /**
     * Teleports the sender to explicit coordinates: x y z, then optional yaw, pitch and world,
     * giving 3 to 6 arguments.
     */
    private void position(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String command = spec.canonicalName();
        String[] args = context.args();
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
            return;
        }
        // Only tp needs allium.tp.position; tppos and tpo skip this check.
        if (command.equals("tp") && !sender.hasPermission("allium.tp.position")) {
            plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
            return;
        }
        if (args.length < 3 || args.length > 6) {
            context.sendInvalidArgs(command.equals("tp") || command.equals("tpo")
                    ? "/" + command + " <x> <y> <z> [yaw] [pitch] [world]" : spec.selfUsage());
            return;
        }
        Location current = player.getLocation();
        CoordinateArgs.Position position;
        try {
            // The player's current coordinates and rotation are handed to parse as reference
            // values, and its message is shown as is when parsing fails.
            position = CoordinateArgs.parse(Arrays.asList(args), current.getX(), current.getY(),
                    current.getZ(), current.getYaw(), current.getPitch());
        } catch (IllegalArgumentException exception) {
            plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION,
                    "{message}", exception.getMessage());
            return;
        }
        // With no world argument the player's current world is used.
        World world = position.world().isPresent()
                ? plugin.getServer().getWorld(position.world().get()) : current.getWorld();
        if (world == null) {
            plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION,
                    "{message}", "No world is named "
                            + MessagingService.safeName(position.world().get()) + ".");
            return;
        }
        service.forceLocation(sender, player, new Location(world, position.x(), position.y(),
                position.z(), position.yaw(), position.pitch()), command);
    }

    private void positionForTarget(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String command = spec.canonicalName();
        String[] args = context.args();
        if (args.length < 4 || args.length > 7) {
            context.sendInvalidArgs("/" + command + " <target> <x> <y> <z> [yaw] [pitch] [world]");
            return;
        }
        if (command.equals("tp") && !sender.hasPermission("allium.tp.position")) {
            plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
            return;
        }
        // @s is handled without resolution and requires a player sender.
        if (args[0].equalsIgnoreCase("@s")) {
            if (!(sender instanceof Player player)) {
                plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
                return;
            }
            positionForMovers(sender, command, args, List.of(player));
        } else if (args[0].startsWith("@")) {
            try {
                dispatch(sender, new TeleportTargets(plugin).resolveAsync(sender, args[0]), targets -> {
                    // Permissions are checked again when the selector completes, before any mover
                    // is accepted.
                    requireSelectionPermission(sender, new String[] { args[0] });
                    if (command.equals("tp") && !sender.hasPermission("allium.tp.position"))
                        throw new SecurityException("allium.tp.position");
                    // The list that reaches positionForMovers is never empty, which its use of the
                    // first mover relies on.
                    if (targets.isEmpty())
                        throw new IllegalArgumentException("No visible targets found.");
                    if (targets.stream().anyMatch(entity -> !(entity instanceof Player)))
                        throw new IllegalArgumentException("/tp source selector must resolve to players.");
                    positionForMovers(sender, command, args, targets.stream()
                            .map(org.bukkit.entity.Player.class::cast).toList());
                });
            } catch (SecurityException | IllegalArgumentException exception) {
                reportError(sender, exception);
            }
        } else {
            Player mover = target(sender, args[0]);
            if (mover != null)
                positionForMovers(sender, command, args, List.of(mover));
        }
    }

    /**
     * Chooses the location that coordinates are parsed against: the sender if it is a player,
     * otherwise the first mover. Every caller passes a non-empty list.
     */
    private void positionForMovers(
            CommandSender sender, String command, String[] args, List<Player> movers) {
        if (command.equals("tp") && movers.stream().anyMatch(mover -> mover != sender)
                && !sender.hasPermission("allium.tp.others")) {
            plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player reference = sender instanceof Player player ? player : movers.get(0);
        // On Folia, a console sender reads the reference player's location on that player's owner
        // thread, then hops back to the sender's thread to parse and teleport. Nothing happens if
        // the reference player went offline.
        if (BukkitServerThread.isFolia() && sender != reference) {
            BukkitServerThread.onOwner(plugin, plugin.getScheduler(), reference, () -> {
                if (!reference.isOnline())
                    return;
                Location current = reference.getLocation();
                BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender,
                        () -> positionForTargets(sender, command, args, movers, current));
            });
        } else {
            positionForTargets(sender, command, args, movers, reference.getLocation());
        }
    }

    /**
     * The first argument is the target, so only the rest is parsed. Every mover gets the same
     * destination.
     */
    private void positionForTargets(CommandSender sender, String command, String[] args,
            List<Player> movers, Location current) {
        CoordinateArgs.Position position;
        try {
            position = CoordinateArgs.parse(Arrays.asList(args).subList(1, args.length),
                    current.getX(), current.getY(), current.getZ(), current.getYaw(),
                    current.getPitch());
        } catch (IllegalArgumentException exception) {
            plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION,
                    "{message}", exception.getMessage());
            return;
        }
        World world = position.world().isPresent()
                ? plugin.getServer().getWorld(position.world().get()) : current.getWorld();
        if (world == null) {
            plugin.getMessageManager().send(sender, Messages.TELEPORT_SELECTION,
                    "{message}", "No world is named "
                            + MessagingService.safeName(position.world().get()) + ".");
            return;
        }
        Location destination = new Location(world, position.x(), position.y(), position.z(),
                position.yaw(), position.pitch());
        for (Player mover : movers) {
            service.forceLocation(sender, mover, destination, command);
        }
    }

    /**
     * Returns null after sending PLAYER_NOT_FOUND when the service finds no one. Callers therefore
     * just return on null without sending another message.
     */
    private Player target(CommandSender sender, String name) {
        Player player = service.find(sender, name);
        if (player == null)
            plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND,
                    "{player}", MessagingService.safeName(name));
        return player;
    }
}
