/*
 * Registers a Brigadier "give" command with Paper through the COMMANDS lifecycle event. The node
 * checks permission, suggests items and runs the command by reading the handler from a shared
 * static reference each time it is used. Because of this, calling register again or unbind changes
 * behaviour without rebuilding the node tree. Arguments are parsed as a player selector followed
 * by a greedy item string, and failures are sent back through the handler.
 */
package codes.castled.allium.command.paper;

import codes.castled.allium.command.items.GiveCommand;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper Brigadier registration for {@code give}. The node is registered once;
 * later calls only rebind the handler it delegates to.
 */
public final class PaperBrigadierGive {
    /**
     * Set by compareAndSet, so even two racing register calls attach the lifecycle handler only
     * once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    /**
     * Null before the first register and after unbind. Every node callback checks for null and
     * then denies access, suggests nothing or returns 0.
     */
    private static final AtomicReference<GiveCommand> CURRENT = new AtomicReference<>();

    private PaperBrigadierGive() {}

    public static void register(
            JavaPlugin owner,
            GiveCommand handler,
            String commandPath,
            Consumer<Set<String>> aliasRegistrar) {
        // The handler is stored before the once-only check, so a repeat call still swaps in the
        // new handler even though it returns early.
        CURRENT.set(handler);
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        // Each time COMMANDS fires, a fresh node is built and registered under commandPath with no
        // aliases. The set of labels returned by register is passed to aliasRegistrar.
        owner.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                aliasRegistrar.accept(event.registrar().register(buildNode(), commandPath, List.of())));
    }

    static LiteralCommandNode<CommandSourceStack> buildNode() {
        return Commands.literal("give")
                .requires(source -> {
                    GiveCommand handler = CURRENT.get();
                    return handler != null && handler.canUse(source.getSender());
                })
                .then(Commands.argument("targets", ArgumentTypes.players())
                        .then(Commands.argument("item", StringArgumentType.greedyString())
                                .suggests((context, builder) -> {
                                    GiveCommand handler = CURRENT.get();
                                    if (handler != null && handler.canUse(context.getSource().getSender())) {
                                        // getRemaining is the text typed so far for the item
                                        // argument, which the handler completes against.
                                        for (String id : handler.completeItems(builder.getRemaining())) {
                                            builder.suggest(id);
                                        }
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(context -> {
                                    GiveCommand handler = CURRENT.get();
                                    // Returning 0 reports failure to Brigadier. admitExecution
                                    // receives the fixed label "give" whatever alias was typed.
                                    if (handler == null
                                            || !handler.admitExecution(context.getSource().getSender(), "give")) {
                                        return 0;
                                    }
                                    List<Player> players;
                                    try {
                                        // Selector resolution against the source can throw. Its
                                        // raw message text is forwarded to the handler instead of
                                        // being rethrown.
                                        players = context
                                                .<PlayerSelectorArgumentResolver>getArgument("targets", PlayerSelectorArgumentResolver.class)
                                                .resolve(context.getSource());
                                    } catch (CommandSyntaxException ex) {
                                        handler.reportTargetError(context.getSource().getSender(), ex.getRawMessage().getString());
                                        return 0;
                                    }
                                    // An empty match is reported as a target error rather than
                                    // calling give with no players.
                                    if (players.isEmpty()) {
                                        handler.reportTargetError(context.getSource().getSender(), "No player was found");
                                        return 0;
                                    }
                                    handler.give(
                                            context.getSource().getSender(),
                                            players,
                                            StringArgumentType.getString(context, "item"));
                                    // Returns 1 once give has been called, however many players
                                    // were matched.
                                    return 1;
                                })))
                .build();
    }

    /**
     * The registered node stays in place. Only the handler is cleared, and a later register
     * rebinds without registering again.
     */
    public static void unbind() {
        CURRENT.set(null);
    }
}
