/*
 * Handles /feed by setting the target's food level and saturation to 20. When a paid command
 * service is supplied, a player feeding themselves runs through it; other cases run applyFeed
 * through UtilitySupport.onTarget. The sender gets the "other" outcome when feeding someone else,
 * and the fed player always gets "self".
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.economy.PaidCommandService;

import java.util.function.Supplier;

import org.bukkit.entity.Player;

/** /feed [player] — fills food and saturation. */
public final class FeedCommand implements SpecCommandHandler {

  private final PluginStart plugin;
  private final Supplier<PaidCommandService> paidCommands;

  public FeedCommand(PluginStart plugin) {
    this(plugin, () -> null);
  }

  public FeedCommand(PluginStart plugin, Supplier<PaidCommandService> paidCommands) {
    this.plugin = plugin;
    // A null supplier becomes one returning null, which execute reads as no paid service.
    this.paidCommands = paidCommands == null ? () -> null : paidCommands;
  }

  @Override public CommandSpec spec() { return CoreCommandSpecs.FEED; }

  @Override
  public void execute(BukkitCommandContext context) {
    Player target = context.resolveSelfOrTarget(0);
    if (target == null) return;
    var paidService = paidCommands.get();
    if (paidService != null && target == context.sender() && context.sender() instanceof Player player) {
      // The check passed to the paid service always returns true, and the action reports success
      // after feeding.
      paidService.execute(player, "feed", () -> true, () -> { applyFeed(context, player); return true; });
      return;
    }
    UtilitySupport.onTarget(plugin, context.sender(), target, () -> applyFeed(context, target));
  }

  private void applyFeed(BukkitCommandContext context, Player target) {
    target.setFoodLevel(20);
    target.setSaturation(20f);
    if (target != context.sender()) {
      context.sendOutcome(context.sender(), "other", "{player}", target.getName());
    }
    context.sendOutcome(target, "self");
  }
}
