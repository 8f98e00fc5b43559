/*
 * Resizes the stack in a player's main hand. execute works out the target player and an optional
 * amount from zero to two arguments, then passes a resize callback to UtilitySupport.onTarget
 * carrying that target and amount. resize checks the inventory guard, rejects empty hands and
 * amounts above the item's stack limit, writes the new stack back and reports the result. Without
 * an amount the stack is filled to its limit.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** {@code /more} — sets the held item to its {@code maxStackSize} or to a requested amount. */
public final class MoreCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public MoreCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MORE;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        String[] args = ctx.args();
        // Accepted forms are no arguments, one argument (an amount or a player), and two arguments
        // (an amount, then a player).
        if (args.length > 2) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }
        Player target;
        Integer requested = null;

        if (args.length == 0) {
            if (!(ctx.sender() instanceof Player p)) {
                ctx.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = p;
        } else if (args.length == 1) {
            // A numeric token is read as an amount before any name lookup, so with one argument a
            // token made only of digits is never resolved as a player.
            Integer n = tryParseInt(args[0]);
            if (n != null) {
                // Zero and negatives such as -3 are rejected here, and the raw input is echoed
                // back in the message.
                if (n < 1) {
                    UtilitySupport.send(plugin, ctx.sender(), Messages.NUMBER_INVALID, "{input}", args[0]);
                    return;
                }
                requested = n;
                if (!(ctx.sender() instanceof Player p)) {
                    ctx.sendInvalidArgs(spec().consoleUsage());
                    return;
                }
                target = p;
            } else {
                target = ctx.resolveSelfOrTarget(0);
                if (target == null) {
                    return;
                }
            }
        } else {
            Integer n = tryParseInt(args[0]);
            if (n == null || n < 1) {
                UtilitySupport.send(plugin, ctx.sender(), Messages.NUMBER_INVALID, "{input}", args[0]);
                return;
            }
            requested = n;
            target = ctx.resolveSelfOrTarget(1);
            if (target == null) {
                return;
            }
        }
        // These copies exist because requested is reassigned above, so it is not effectively final
        // and cannot be captured by the lambda directly.
        final Integer finalAmount = requested;
        final Player finalTarget = target;

        UtilitySupport.onTarget(plugin, ctx.sender(), target,
                () -> resize(ctx, finalTarget, finalAmount));
    }

    private void resize(BukkitCommandContext ctx, Player target, Integer requested) {
        if (!UtilitySupport.guardInventoryNotBusy(plugin, ctx.sender(), target)) {
            return;
        }
        ItemStack held = target.getInventory().getItemInMainHand();
        if (UtilitySupport.isAir(held)) {
            UtilitySupport.send(plugin, ctx.sender(), Messages.UTILITY_HOLD_ITEM);
            return;
        }
        // The limit is clamped to at least 1, so a non-positive reported limit can never yield an
        // amount below one.
        int max = Math.max(1, held.getMaxStackSize());
        // Filling an unstackable item is refused. An explicit amount of 1 on such an item still
        // passes the range check below and is applied.
        if (requested == null && max <= 1) {
            UtilitySupport.send(plugin, ctx.sender(), Messages.UTILITY_MORE_CANNOT_STACK,
                    "{max}", Integer.toString(max));
            return;
        }
        // Example: with no amount and a limit of 64 the result is 64. An amount of 100 with a
        // limit of 16 fails the next check and reports 16.
        int final_ = requested == null ? max : requested;
        if (final_ > max) {
            UtilitySupport.send(plugin, ctx.sender(), Messages.UTILITY_MORE_CANNOT_STACK,
                    "{max}", Integer.toString(max));
            return;
        }
        held.setAmount(final_);
        // Writing the stack back to the main hand commits the new amount to the target's
        // inventory.
        target.getInventory().setItemInMainHand(held);
        // Acting on oneself only echoes the result. Acting on another player tells both sides and
        // records an audit line, which self-use never does.
        if (target == ctx.sender()) {
            UtilitySupport.send(plugin, target, Messages.UTILITY_MORE_SELF, "{amount}", Integer.toString(final_));
        } else {
            UtilitySupport.send(plugin, ctx.sender(), Messages.UTILITY_MORE_OTHER,
                    "{player}", target.getName(), "{amount}", Integer.toString(final_));
            UtilitySupport.send(plugin, target, Messages.UTILITY_MORE_SELF, "{amount}", Integer.toString(final_));
            UtilitySupport.audit(plugin, ctx.sender(), "more",
                    "target=" + target.getName() + " amount=" + final_ + " item=" + UtilitySupport.describeItem(plugin, held));
        }
    }

    private static Integer tryParseInt(String s) {
        try {
            // Surrounding spaces are trimmed. Any unparsable or out-of-int-range text yields null
            // instead of an exception, and each caller treats null as "not a number".
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
