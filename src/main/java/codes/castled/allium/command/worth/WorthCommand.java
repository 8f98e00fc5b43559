/*
 * Reports what an item, the held stack, the whole inventory or its blocks would sell for, without
 * selling anything. Bulk targets ask the sell service for a plan and show its total and
 * description. Single items are priced here as the base price times the player's multiplier,
 * rounded to two decimals, then multiplied by a count. Console senders can only name items, and
 * their multiplier is one. The static items helper provides item-name completions from the items
 * module and is shared with SetWorthCommand.
 */
package codes.castled.allium.command.worth;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.economy.Money;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.worth.SalePlan;
import codes.castled.allium.worth.SaleQuantity;
import codes.castled.allium.worth.SellService;
import codes.castled.allium.worth.WorthService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Reads worth values or sell totals.
 */
public final class WorthCommand implements SpecCommandHandler {
    private static final Set<String> INVENTORY = Set.of("inventory", "invent", "all");

    private final PluginStart plugin;
    private final WorthService worth;
    private final SellService sell;

    public WorthCommand(PluginStart plugin, WorthService worth, SellService sell) {
        this.plugin = plugin;
        this.worth = worth;
        this.sell = sell;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.WORTH;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (args.length > 2) {
            context.sendInvalidArgs(sender instanceof Player
                    ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        // With no argument the held item is priced.
        String target = (args.length == 0 ? "hand" : args[0]).toLowerCase(Locale.ROOT);
        boolean addressesInventory = target.equals("hand") || target.equals("blocks")
                || INVENTORY.contains(target);
        if (addressesInventory && !(sender instanceof Player)) {
            context.sendInvalidArgs(spec().consoleUsage());
            return;
        }
        if (target.equals("blocks") || INVENTORY.contains(target)) {
            Player player = (Player) sender;
            SalePlan plan = sell.plan(player, target.equals("blocks")
                    ? SalePlan.Scope.BLOCKS : SalePlan.Scope.INVENTORY, null, SaleQuantity.ALL);
            // Only a non-null plan is reported; a null plan ends the command without a message
            // from this method.
            if (plan != null) {
                plugin.getMessageManager().send(player, target.equals("blocks")
                        ? Messages.WORTH_BLOCKS : Messages.WORTH_INVENTORY,
                        "{total}", worth.format(plan.total()), "{items}", SellService.describe(plan));
            }
            return;
        }

        SaleQuantity amount;
        try {
            amount = SaleQuantity.parse(args.length > 1 ? args[1] : null);
        } catch (IllegalArgumentException exception) {
            plugin.getMessageManager().send(sender, Messages.WORTH_INVALID_AMOUNT);
            return;
        }
        ItemStack item;
        // The number of items priced: the held stack's size for hand or 1 for a named item, unless
        // a quantity overrides it below.
        int count;
        if (target.equals("hand")) {
            ItemStack held = ((Player) sender).getInventory().getItemInMainHand();
            if (held == null || held.getType().isAir()) {
                plugin.getMessageManager().send(sender, Messages.UTILITY_HOLD_ITEM);
                return;
            }
            item = held.clone();
            count = held.getAmount();
            // Only the held item is checked for a refusal, and named items skip this check.
            SalePlan.Refusal refusal = worth.refusal(item);
            if (refusal != null) {
                sell.sendRefusal((Player) sender, item, refusal);
                return;
            }
        } else {
            item = worth.item(args[0]);
            if (item == null) {
                plugin.getMessageManager().send(sender, Messages.WORTH_UNKNOWN_ITEM,
                        "{item}", args[0]);
                return;
            }
            count = 1;
        }
        // A positive count replaces the default, and stack quantities are scaled by the item's max
        // stack size, so 2 stacks of an item that stacks to 64 gives 128.
        if (amount.count() > 0) {
            count = amount.stacks() ? amount.count() * item.getMaxStackSize() : amount.count();
        }
        String itemName = WorthService.name(item);
        BigDecimal base = worth.price(item).orElse(null);
        if (base == null) {
            plugin.getMessageManager().send(sender, Messages.WORTH_NOT_SELLABLE,
                    "{item}", itemName);
            return;
        }
        // Console senders use a multiplier of one; for a player, a base of 0.125 with multiplier
        // 1.5 gives 0.1875, which rounds to 0.19.
        BigDecimal adjusted = base.multiply(sender instanceof Player player
                ? worth.multiplier(player) : BigDecimal.ONE)
                .setScale(2, RoundingMode.HALF_UP);
        Money each = Money.exact(adjusted);
        // A value that rounds below one minor unit, such as 0.004 becoming 0.00, is reported as
        // worthless instead of a zero total.
        if (each.minor() < 1L) {
            plugin.getMessageManager().send(sender, Messages.WORTH_WORTHLESS, "{item}", itemName);
            return;
        }
        // A count of 1 shows only the unit price, without a total.
        if (count == 1) {
            plugin.getMessageManager().send(sender, Messages.WORTH_EACH,
                    "{item}", itemName, "{each}", worth.format(each));
            return;
        }
        Money total;
        try {
            // multiplyExact throws when the long product overflows; that and any rejection by the
            // Money constructor are reported as an invalid amount.
            total = new Money(Math.multiplyExact(each.minor(), (long) count));
        } catch (ArithmeticException | IllegalArgumentException exception) {
            plugin.getMessageManager().send(sender, Messages.WORTH_INVALID_AMOUNT);
            return;
        }
        plugin.getMessageManager().send(sender, Messages.WORTH_AMOUNT,
                "{amount}", Integer.toString(count), "{item}", itemName,
                "{total}", worth.format(total), "{each}", worth.format(each));
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0 || args.length > 2) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            String target = args[0].toLowerCase(Locale.ROOT);
            if (INVENTORY.contains(target) || target.equals("blocks")) {
                return List.of();
            }
            return List.of("1", "16", "64", "1s").stream()
                    .filter(value -> value.startsWith(prefix))
                    .toList();
        }
        List<String> values = new ArrayList<>();
        if (sender instanceof Player) {
            values.addAll(List.of("hand", "inventory", "blocks"));
        }
        // Only the keywords are prefix-filtered here, because items() already filters item names
        // by the same prefix.
        values.removeIf(value -> !value.startsWith(prefix));
        values.addAll(items(plugin, prefix));
        return values.stream().distinct().limit(64).toList();
    }

    public static List<String> items(PluginStart plugin, String prefix) {
        // An empty prefix returns no names, as does a missing or disabled items module, so
        // completions are offered only after the first typed character.
        if (prefix.isEmpty() || !(plugin.getModuleManager().getModule("items")
                instanceof ItemsModule items) || !items.isEnabled()) {
            return List.of();
        }
        // Completions containing ";" or "," are dropped.
        return items.complete(prefix).stream()
                .filter(name -> !name.contains(";") && !name.contains(","))
                .toList();
    }
}
