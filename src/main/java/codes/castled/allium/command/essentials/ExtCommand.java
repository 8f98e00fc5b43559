/*
 * Handles /ext by setting a player's fire ticks to zero, with at most one argument naming the
 * target. When a paid command service is supplied, a player extinguishing themselves goes through
 * it. Every other case runs applyExt through UtilitySupport.onTarget, which sends the messages
 * and, for another target, writes an audit entry.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.economy.PaidCommandService;
import codes.castled.allium.message.Messages;

import java.util.function.Supplier;

import org.bukkit.entity.Player;

/** /ext [player] — puts out fire on a player. */
public final class ExtCommand implements SpecCommandHandler {

  private final PluginStart plugin;
  private final Supplier<PaidCommandService> paidCommands;

  public ExtCommand(PluginStart plugin) {
    this(plugin, () -> null);
  }

  public ExtCommand(PluginStart plugin, Supplier<PaidCommandService> paidCommands) {
    this.plugin = plugin;
    // A null supplier is replaced by one returning null, so execute can always call get() and
    // treat null as no paid service.
    this.paidCommands = paidCommands == null ? () -> null : paidCommands;
  }

  @Override
  public CommandSpec spec() {
    return CoreCommandSpecs.EXT;
  }

  @Override
  public void execute(BukkitCommandContext context) {
    if (context.args().length > 1) {
      context.sendInvalidArgs(spec().selfUsage());
      return;
    }
    Player target = context.resolveSelfOrTarget(0);
    if (target == null) return;
    var paidService = paidCommands.get();
    if (paidService != null && target == context.sender() && context.sender() instanceof Player player) {
      // The check passed to the paid service always returns true, and the action reports success
      // after putting the fire out.
      paidService.execute(player, "ext", () -> true, () -> { applyExt(context, player); return true; });
      return;
    }
    UtilitySupport.onTarget(plugin, context.sender(), target, () -> applyExt(context, target));
  }

  private void applyExt(BukkitCommandContext context, Player target) {
    target.setFireTicks(0);
    if (target == context.sender()) {
      UtilitySupport.send(plugin, target, Messages.UTILITY_EXT_SELF);
    } else {
      UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_EXT_OTHER,
          "{player}", target.getName());
      // The target is told as well, with the same message a self use sends.
      UtilitySupport.send(plugin, target, Messages.UTILITY_EXT_SELF);
      UtilitySupport.audit(plugin, context.sender(), "ext",
          "target=" + target.getName());
    }
  }
}
