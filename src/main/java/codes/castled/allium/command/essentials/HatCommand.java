/*
 * Swaps the item in a player's main hand with their helmet, optionally charged through a
 * PaidCommandService. execute accepts only players with no arguments, then either hands the check
 * and delivery callbacks to the paid service or delivers directly.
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class HatCommand implements SpecCommandHandler 
{

    private final PluginStart plugin;
    private final Supplier<PaidCommandService> paidCommands;

    public HatCommand(PluginStart plugin) 
    {
        this(plugin, () -> null);
    }

    public HatCommand(PluginStart plugin, Supplier<PaidCommandService> paidCommands) 
    {
        this.plugin = plugin;
        // A null supplier is replaced by one that yields null, so execute only has to test the
        // supplied service.
        this.paidCommands = paidCommands == null ? () -> null : paidCommands;
    }

    @Override
    public CommandSpec spec() 
    {
        return CoreCommandSpecs.HAT;
    }

    @Override
    public void execute(BukkitCommandContext context) 
    {
        if (context.sender() instanceof Player player) 
        {
            if (context.args().length != 0) 
            {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            PaidCommandService paid = paidCommands.get();
            if (paid != null) 
            {
                paid.execute(player, "hat", () -> canHat(player), () -> deliverHat(player));
            } else 
            {
                deliverHat(player);
            }
        } else UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
    }

    private boolean canHat(Player player) 
    {
        // Refuses while the player's inventory is busy, then requires a non-air item in the main
        // hand.
        if (!UtilitySupport.guardInventoryNotBusy(plugin, player, player)) return false;
        if (UtilitySupport.isAir(player.getInventory().getItemInMainHand())) 
        {
            UtilitySupport.send(plugin, player, Messages.UTILITY_HOLD_ITEM);
            return false;
        }
        return true;
    }

    private boolean deliverHat(Player player) 
    {
        // The check runs again at delivery, so neither the paid path nor the direct path swaps a
        // busy inventory or an empty hand.
        if (!canHat(player)) return false;
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        ItemStack helmet = inventory.getHelmet();
        // Both items are cloned before either slot is written, so each slot gets its own copy; an
        // air helmet becomes null, which leaves the hand empty.
        ItemStack handMove = hand.clone();
        ItemStack helmetMove = UtilitySupport.isAir(helmet) ? null : helmet.clone();
        inventory.setHelmet(handMove);
        inventory.setItemInMainHand(helmetMove);
        UtilitySupport.send(plugin, player, Messages.UTILITY_HAT_EQUIPPED,
                "{item}", UtilitySupport.itemName(handMove));
        return true;
    }
}
