/*
 * Fully restores a player's health and clears harmful states, for the sender or a named player.
 * execute charges through the PaidCommandService only when a player heals themselves; other cases
 * run unpaid through UtilitySupport.onTarget. executeWithResult always skips payment.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.compat.EntityCompatProvider;
import codes.castled.allium.compat.HealthCompatProvider;
import codes.castled.allium.economy.PaidCommandService;

import java.util.function.Supplier;

import org.bukkit.entity.Player;

public final class HealCommand implements SpecCommandHandler.Immediate 
{

    private final PluginStart plugin;
    private final Supplier<PaidCommandService> paidCommands;

    public HealCommand(PluginStart plugin) 
    {
        this(plugin, () -> null);
    }

    public HealCommand(PluginStart plugin, Supplier<PaidCommandService> paidCommands) 
    {
        this.plugin = plugin;
        // A null supplier becomes one that yields null, which means no charging.
        this.paidCommands = paidCommands == null ? () -> null : paidCommands;
    }

    @Override
    public CommandSpec spec() 
    {
        return CoreCommandSpecs.HEAL;
    }

    @Override
    public void execute(BukkitCommandContext context) 
    {
        PaidCommandService paid = paidCommands.get();
        Player target = context.resolveSelfOrTarget(0);
        if (target == null) return;
        // Payment applies only to a player healing themselves. Healing another player or healing
        // from console is never charged, and the paid path calls applyHeal directly instead of
        // going through onTarget.
        if (paid != null && target == context.sender() && context.sender() instanceof Player player) 
        {
            paid.execute(player, "heal", () -> true, () -> 
            {
                applyHeal(context, player);
                return true;
            });
        } else 
        {
            UtilitySupport.onTarget(plugin, context.sender(), target, () -> applyHeal(context, target));
        }
    }

    @Override
    public boolean executeWithResult(BukkitCommandContext context) 
    {
        // This path bypasses the paid service and reports success once a target resolves,
        // regardless of what onTarget does next.
        Player target = context.resolveSelfOrTarget(0);
        if (target == null) return false;
        UtilitySupport.onTarget(plugin, context.sender(), target, () -> applyHeal(context, target));
        return true;
    }

    private void applyHeal(BukkitCommandContext context, Player target) 
    {
        // Health goes to the maximum reported by the compat provider, food and saturation to 20,
        // and fire ticks to zero. Potion effects, stuck arrows and freezing are cleared through
        // the entity compat provider.
        target.setHealth(HealthCompatProvider.current().getMaxHealth(target));
        target.setFoodLevel(20);
        target.setSaturation(20F);
        target.setFireTicks(0);
        EntityCompatProvider.current().clearPotionEffects(target);
        EntityCompatProvider.current().clearArrows(target);
        EntityCompatProvider.current().clearFreeze(target);
        // The sender gets the "other" outcome only when healing someone else, while the target
        // always gets "self".
        if (target != context.sender())
            context.sendOutcome(context.sender(), "other", "{player}", target.getName());
        context.sendOutcome(target, "self");
    }
}
