/*
 * Turns /sell arguments into a sale scope, an optional item and a quantity, then passes them to
 * the sell service along with the lowercased command text. Only players can sell. With no
 * arguments it first tries a registered sell screen and otherwise shows usage. The first argument
 * picks bulk selling of the inventory or of blocks, the held item, or a named item, and an
 * optional second argument is a quantity parsed by SaleQuantity. complete offers the keywords the
 * player has permission for, references for priced items they carry, and sample quantities.
 */
package codes.castled.allium.command.worth;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.SettingsPresentation;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.worth.SalePlan;
import codes.castled.allium.worth.SaleQuantity;
import codes.castled.allium.worth.SellService;
import codes.castled.allium.worth.WorthService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Runs the {@code /sell} command.
 */
public final class SellCommand implements SpecCommandHandler {
    /**
     * Aliases for whole-inventory selling; "blocks" is checked on its own because it maps to a
     * different scope.
     */
    private static final Set<String> INVENTORY = Set.of("inventory", "invent", "all");

    private final PluginStart plugin;
    private final WorthService worth;
    private final SellService sell;

    public SellCommand(PluginStart plugin, WorthService worth, SellService sell) {
        this.plugin = plugin;
        this.worth = worth;
        this.sell = sell;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SELL;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (!(context.sender() instanceof Player player)) {
            plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        if (args.length == 0) {
            SettingsPresentation presentation = plugin.getServer().getServicesManager()
                    .load(SettingsPresentation.class);
            if (presentation != null && presentation.open(
                    player, SettingsPresentation.Screen.SELL)) {
                return;
            }
        }
        // Zero arguments reach this line only when no screen opened.
        if (args.length == 0 || args.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        String target = args[0].toLowerCase(Locale.ROOT);
        // Rebuilds the typed command, so label "sell" with arguments "Hand 2" becomes "sell hand
        // 2"; every sell call receives it.
        String attempt = (context.label() + " " + String.join(" ", args)).toLowerCase(Locale.ROOT);
        boolean blocks = target.equals("blocks");
        if (INVENTORY.contains(target) || blocks) {
            if (!player.hasPermission("allium.sell.bulk")) {
                plugin.getMessageManager().send(player, Messages.NO_PERMISSION);
                return;
            }
            // Bulk modes take no quantity, and the usage text echoes the lowercased mode, such as
            // "/sell all".
            if (args.length > 1) {
                context.sendInvalidArgs("/" + context.label() + " " + target);
                return;
            }
            // Bulk sales always sell everything and pass true as the last flag, while hand and
            // item sales pass false.
            sell.sell(player, blocks ? SalePlan.Scope.BLOCKS
                    : SalePlan.Scope.INVENTORY, null, SaleQuantity.ALL, attempt, true);
            return;
        }
        // The quantity is parsed before the hand permission check, so a malformed amount is
        // reported first; a missing second argument is passed to parse as null.
        SaleQuantity amount;
        try {
            amount = SaleQuantity.parse(args.length > 1 ? args[1] : null);
        } catch (IllegalArgumentException exception) {
            plugin.getMessageManager().send(player, Messages.WORTH_INVALID_AMOUNT);
            return;
        }
        if (target.equals("hand")) {
            if (!player.hasPermission("allium.sell.hand")) {
                plugin.getMessageManager().send(player, Messages.NO_PERMISSION);
                return;
            }
            var held = player.getInventory().getItemInMainHand();
            if (held == null || held.getType().isAir()) {
                plugin.getMessageManager().send(player, Messages.UTILITY_HOLD_ITEM);
                return;
            }
            // A clone is passed, so the sell service gets a copy rather than the stack object held
            // in the slot.
            sell.sell(player, SalePlan.Scope.HAND, held.clone(), amount, attempt, false);
            return;
        }
        // Any other first argument is looked up as an item name, and null means nothing matched.
        ItemStack item = worth.item(args[0]);
        if (item == null) {
            plugin.getMessageManager().send(player, Messages.WORTH_UNKNOWN_ITEM,
                    "{item}", args[0]);
            return;
        }
        sell.sell(player, SalePlan.Scope.ITEM, item, amount, attempt, false);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player) || args.length == 0 || args.length > 2) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> values = new ArrayList<>();
        if (args.length == 1) {
            if (player.hasPermission("allium.sell.hand")) {
                values.add("hand");
            }
            if (player.hasPermission("allium.sell.bulk")) {
                values.addAll(List.of("inventory", "all", "blocks"));
            }
            // The LinkedHashSet drops repeated stacks of the same item while keeping the order of
            // inventory slots.
            Set<String> items = new LinkedHashSet<>();
            for (ItemStack item : player.getInventory().getStorageContents()) {
                // Only items that have a price are suggested, under their worth reference.
                if (item != null && !item.getType().isAir() && worth.price(item).isPresent()) {
                    items.add(worth.reference(item));
                }
            }
            values.addAll(items);
        } else {
            String mode = args[0].toLowerCase(Locale.ROOT);
            if (INVENTORY.contains(mode) || mode.equals("blocks")) {
                return List.of();
            }
            // Sample quantities for the second argument; bulk modes got no suggestions above
            // because they reject a quantity.
            values.addAll(Arrays.asList("1", "16", "64", "-1", "1s"));
        }
        // Keeps values starting with the lowercased last argument, removes duplicates and returns
        // at most 64.
        return values.stream()
                .filter(value -> value.startsWith(prefix))
                .distinct()
                .limit(64)
                .toList();
    }
}
