/*
 * Sets or removes the stored worth of a material, taking the material from the held item or a name
 * and the price from the last argument. The price has commas and dollar signs stripped, is checked
 * against WorthSettings.MAX_PRICE, and is rounded half-up to two decimals, while a negative value
 * becomes null. The worth service saves the change, and a failure is logged and sent to the sender
 * with its message. On success the change is logged with the sender's name and confirmed with the
 * formatted price or a removal message. complete suggests hand, item names, the material's current
 * price and -1.
 */
package codes.castled.allium.command.worth;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.economy.Money;
import codes.castled.allium.message.Messages;
import codes.castled.allium.worth.WorthService;
import codes.castled.allium.worth.WorthSettings;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Runs the {@code /setworth} command.
 */
public final class SetWorthCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final WorthService worth;

    public SetWorthCommand(PluginStart plugin, WorthService worth) {
        this.plugin = plugin;
        this.worth = worth;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SETWORTH;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (args.length == 0 || args.length > 2) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }

        Material material;
        // A single argument is the price alone, so the held item supplies the material, and "hand"
        // as the first of two arguments does the same; the console gets console usage in both
        // cases.
        if (args.length == 1 || args[0].equalsIgnoreCase("hand")) {
            if (!(sender instanceof Player player)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            var held = player.getInventory().getItemInMainHand();
            if (held == null || held.getType().isAir()) {
                plugin.getMessageManager().send(sender, Messages.UTILITY_HOLD_ITEM);
                return;
            }
            // Only the material type is kept, so the held stack's amount and meta do not affect
            // the stored worth.
            material = held.getType();
        } else {
            material = worth.material(args[0]);
            if (material == null) {
                plugin.getMessageManager().send(sender, Messages.WORTH_UNKNOWN_ITEM,
                        "{item}", args[0]);
                return;
            }
        }

        BigDecimal parsed;
        try {
            // The last argument is always the price, so "$1,234.5" becomes 1234.5; text that still
            // is not a number is reported as an invalid price.
            parsed = new BigDecimal(args[args.length - 1].replace(",", "")
                    .replace("$", "").trim());
        } catch (NumberFormatException exception) {
            plugin.getMessageManager().send(sender, Messages.WORTH_INVALID_PRICE);
            return;
        }
        // Only an upper bound is enforced here, so negative values pass and lead to removal below.
        if (parsed.compareTo(WorthSettings.MAX_PRICE) > 0) {
            plugin.getMessageManager().send(sender, Messages.WORTH_INVALID_PRICE);
            return;
        }
        // A negative price marks the material as unsellable.
        BigDecimal price = parsed.signum() < 0 ? null
                : parsed.setScale(2, RoundingMode.HALF_UP);
        String label = WorthService.name(new ItemStack(material));
        try {
            // IllegalArgumentException is caught along with file and configuration errors, so a
            // rejected value also reaches the sender as a save failure; String.valueOf prints a
            // null message as "null".
            worth.setWorth(material, price);
        } catch (IOException | InvalidConfigurationException
                 | IllegalArgumentException exception) {
            plugin.logger().warning("Could not save worth.yml for /setworth "
                    + material + ": " + exception.getMessage());
            plugin.getMessageManager().send(sender, Messages.WORTH_SAVE_FAILED,
                    "{reason}", String.valueOf(exception.getMessage()));
            return;
        }
        // Reached only after the save succeeded, so the log records only changes that were
        // applied.
        plugin.logger().info("Worth of " + material.name().toLowerCase(Locale.ROOT)
                + " set to " + (price == null ? "unsellable" : price.toPlainString())
                + " by " + sender.getName() + ".");
        if (price == null) {
            plugin.getMessageManager().send(sender, Messages.WORTH_REMOVED, "{item}", label);
        } else {
            plugin.getMessageManager().send(sender, Messages.WORTH_SET, "{item}", label,
                    "{price}", worth.format(Money.exact(price)));
        }
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0 || args.length > 2 || !sender.hasPermission("allium.setworth")) {
            return List.of();
        }
        String partial = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> values = new ArrayList<>();
        if (args.length == 1) {
            if (sender instanceof Player && "hand".startsWith(partial)) {
                values.add("hand");
            }
            values.addAll(WorthCommand.items(plugin, partial));
        } else {
            // For "hand" from a player the held type is used even when it is air; a name lookup
            // can return null, and then only -1 is offered.
            Material material = args[0].equalsIgnoreCase("hand") && sender instanceof Player player
                    ? player.getInventory().getItemInMainHand().getType()
                    : worth.material(args[0]);
            if (material != null) {
                worth.price(material).ifPresent(price -> values.add(price.toPlainString()));
            }
            values.add("-1");
            // Only second-argument values are prefix-filtered here; the first-argument item names
            // from items() are already filtered.
            values.removeIf(value -> !value.startsWith(partial));
        }
        return values.stream().distinct().limit(64).toList();
    }
}
