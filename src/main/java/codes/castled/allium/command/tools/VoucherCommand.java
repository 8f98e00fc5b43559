/*
 * Handles /voucher give, list and reload, plus the /vouchers alias that always lists. Vouchers are
 * power-tool registry entries with the allium:powertool behavior and a voucher_ id prefix.
 * vouchers() collects them, list and tab completion show each id without the prefix, and resolve
 * maps a typed argument back to a full id. Give finds a visible online player, builds the item
 * through PowerToolBehavior and hands delivery to UtilitySupport.onTarget. The behavior and tools
 * module are read through suppliers on each call, and a null behavior makes execute report the
 * module as disabled.
 */
package codes.castled.allium.command.tools;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.importer.VoucherImport;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.powertool.PowerToolBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Voucher command. Vouchers are power tools whose registry id starts with {@code voucher_};
 * the id minus that prefix is what is used to hand one out.
 */
public final class VoucherCommand implements SpecCommandHandler {

    /**
     * Required for give, and also used by tab completion to decide whether to offer give and list.
     */
    public static final String PERM_GIVE = "allium.voucher.give";
    /**
     * Checked before a reload runs and before reload is suggested in completion.
     */
    public static final String PERM_RELOAD = "allium.voucher.reload";

    private final PluginStart plugin;
    /**
     * Read on every use rather than cached; a null result is treated as the power-tool module
     * being unavailable.
     */
    private final Supplier<PowerToolBehavior> powerTools;
    private final Supplier<ToolsModule> tools;

    public VoucherCommand(final PluginStart plugin, final Supplier<PowerToolBehavior> powerTools,
                          final Supplier<ToolsModule> tools) {
        this.plugin = plugin;
        this.powerTools = powerTools;
        this.tools = tools;
    }

    /** {@inheritDoc} */
    @Override public CommandSpec spec() { return CoreCommandSpecs.VOUCHER; }

    /**
     * Resolves a voucher argument to a tool registry id, trying a {@code voucher_<id>} id first,
     * then {@link VoucherImport#toolName}.
     *
     * @param raw       the command argument
     * @param isPresent whether a candidate names a real tool id
     * @return the resolved id, or null if neither form names a tool
     */
    @Nullable
    static String resolve(final String raw, final Predicate<String> isPresent) {
        // The argument is trimmed and lower-cased first, so " Voucher_Gold" becomes "voucher_gold"
        // and is returned if the predicate accepts it. Input without the prefix never passes this
        // branch.
        final String clean = raw.trim().toLowerCase(Locale.ROOT);
        if (clean.startsWith("voucher_") && isPresent.test(clean)) {
            return clean;
        }
        // The fallback receives the untrimmed raw argument, and its result is returned only when
        // it also passes isPresent; otherwise the result is null.
        final String imported = VoucherImport.toolName(raw);
        return imported != null && isPresent.test(imported) ? imported : null;
    }

    /** {@inheritDoc} */
    @Override
    public void execute(final BukkitCommandContext context) {
        final CommandSender sender = context.sender();
        final String[] args = context.args();
        final PowerToolBehavior behavior = powerTools.get();
        if (behavior == null) {
            send(sender, Messages.MODULE_DISABLED);
            return;
        }

        // `/vouchers` runs this executor too; hand that alias to list.
        final String sub = listAlias(context.label()) ? "list"
                : args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "give" -> give(context, behavior, args);
            case "list" -> list(sender, behavior);
            case "reload" -> {
                if (!sender.hasPermission(PERM_RELOAD)) {
                    send(sender, Messages.NO_PERMISSION);
                    return;
                }
                // A missing tools module skips the reload but still reports a count.
                final ToolsModule toolsModule = tools.get();
                if (toolsModule != null) {
                    toolsModule.reloadPowerTools();
                }
                // The behavior is fetched again instead of reusing the earlier one, so the count
                // comes from whatever the supplier returns after reloading; a null behavior counts
                // as 0.
                final PowerToolBehavior reloaded = powerTools.get();
                send(sender, Messages.VOUCHER_RELOADED,
                        "{count}", Integer.toString(reloaded == null ? 0 : vouchers(reloaded).size()));
            }
            default -> context.sendInvalidArgs(spec().selfUsage());
        }
    }

    private void give(final BukkitCommandContext context, final PowerToolBehavior behavior, final String[] args) {
        final CommandSender sender = context.sender();
        if (!sender.hasPermission(PERM_GIVE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // args[0] is give, so valid forms are give, player, voucher and an optional amount, which
        // is 3 or 4 entries.
        if (args.length < 3 || args.length > 4) {
            context.sendInvalidArgs("/voucher give <player> <voucher> [amount]");
            return;
        }
        // An exact name match is tried first, then the server's looser getPlayer lookup.
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            target = plugin.getServer().getPlayer(args[1]);
        }
        // Players the sender cannot see get the same not-found reply as absent ones.
        if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", args[1]);
            return;
        }

        final String toolId = resolve(args[2], id -> behavior.registryTool(id).isPresent());
        if (toolId == null) {
            send(sender, Messages.VOUCHER_NOT_FOUND, "{voucher}", args[2]);
            return;
        }

        int amount = 1;
        if (args.length == 4) {
            try {
                amount = Integer.parseInt(args[3]);
            } catch (final NumberFormatException ignored) {
                // An unparsable amount becomes -1 so the range check below rejects it with the
                // same message. For example, "abc" and "65" both fail while "64" passes.
                amount = -1;
            }
            if (amount < 1 || amount > 64) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE,
                        "{reason}", "amount must be between 1 and 64");
                return;
            }
        }

        // An empty item result is reported as voucher not found, even though the id resolved.
        final ItemStack stack = behavior.createToolItem(toolId, amount).itemStack().orElse(null);
        if (stack == null) {
            send(sender, Messages.VOUCHER_NOT_FOUND, "{voucher}", args[2]);
            return;
        }
        // The amount is applied to the stack again after creation, so the delivered count is
        // exactly amount whatever createToolItem produced.
        stack.setAmount(amount);

        // These are effectively final copies, captured by the delivery lambda below.
        final Player player = target;
        final int finalAmount = amount;
        final String displayName = display(behavior, toolId);
        UtilitySupport.onTarget(plugin, sender, player, () -> {
            // addItem returns the stacks that did not fit, and each is dropped at the player's
            // location so a full inventory loses nothing.
            player.getInventory().addItem(stack).values()
                    .forEach(overflow -> player.getWorld().dropItemNaturally(player.getLocation(), overflow));
            // When senders give to themselves, they get only the received message.
            if (sender != player) {
                UtilitySupport.send(plugin, sender, Messages.VOUCHER_GIVEN,
                        "{amount}", Integer.toString(finalAmount),
                        "{voucher}", displayName,
                        "{player}", player.getName());
            }
            UtilitySupport.send(plugin, player, Messages.VOUCHER_RECEIVED,
                    "{amount}", Integer.toString(finalAmount),
                    "{voucher}", displayName);
            plugin.logger().info("[Vouchers] " + sender.getName() + " gave "
                    + finalAmount + "x " + toolId + " to " + player.getName() + ".");
        });
    }

    private void list(final CommandSender sender, final PowerToolBehavior behavior) {
        final List<ToolDefinition> vouchers = vouchers(behavior);
        if (vouchers.isEmpty()) {
            send(sender, Messages.VOUCHER_LIST_EMPTY);
            return;
        }
        send(sender, Messages.VOUCHER_LIST_HEADER, "{count}", Integer.toString(vouchers.size()));
        for (final ToolDefinition voucher : vouchers) {
            // The shown id drops the voucher_ prefix, so voucher_gold appears as gold.
            send(sender, Messages.VOUCHER_LIST_ENTRY,
                    "{voucher}", voucher.localId().substring("voucher_".length()),
                    "{name}", display(behavior, voucher.localId()));
        }
    }

    /** Power-tool definitions with a non-empty {@code voucher_} id, sorted by id. */
    private static List<ToolDefinition> vouchers(final PowerToolBehavior behavior) {
        final List<ToolDefinition> vouchers = new ArrayList<>();
        for (final ToolDefinition definition : behavior.registryTools()) {
            // The length check drops a bare voucher_ id, which would otherwise appear as an empty
            // name.
            if ("allium:powertool".equals(definition.behavior())
                    && definition.localId().startsWith("voucher_")
                    && definition.localId().length() > "voucher_".length()) {
                vouchers.add(definition);
            }
        }
        // Sorting uses String.compareTo, so the order is case-sensitive and identical for list and
        // completion.
        vouchers.sort((left, right) -> left.localId().compareTo(right.localId()));
        return vouchers;
    }

    /** A voucher's configured display name, falling back to its registry id. */
    private static String display(final PowerToolBehavior behavior, final String toolId) {
        // The item's name wins when both the item and its name are set. Otherwise the definition
        // name is used, and an id missing from the registry is shown as itself.
        return behavior.registryTool(toolId)
                .map(definition -> definition.item() != null && definition.item().name() != null
                        ? definition.item().name() : definition.name())
                .orElse(toolId);
    }

    /** True when the label is the /vouchers list alias rather than /voucher. */
    static boolean listAlias(final String label) {
        if (label == null) {
            return false;
        }
        // Everything up to the first colon is dropped so namespaced labels match, e.g.
        // allium:vouchers becomes vouchers. With no colon, indexOf gives -1, so the whole label is
        // compared.
        return label.substring(label.indexOf(':') + 1).equalsIgnoreCase("vouchers");
    }

    /**
     * Suggestions depend on argument position and are filtered by a case-insensitive prefix of the
     * last typed argument. The /vouchers alias takes no arguments, so it gets none.
     */
    public List<String> complete(final CommandSender sender, final String label, final String[] args) {
        if (args.length == 0 || listAlias(label)) {
            return List.of();
        }
        final String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        final List<String> options = new ArrayList<>();
        if (args.length == 1) {
            // list is offered only to holders of the give permission, although execute checks no
            // permission for list.
            if (sender.hasPermission(PERM_GIVE)) {
                options.addAll(List.of("give", "list"));
            }
            if (sender.hasPermission(PERM_RELOAD)) {
                options.add("reload");
            }
        } else if (args[0].equalsIgnoreCase("give") && sender.hasPermission(PERM_GIVE)) {
            if (args.length == 2) {
                for (final Player player : plugin.getServer().getOnlinePlayers()) {
                    if (PlayerNameVisibility.canSeeTarget(sender, player)) {
                        options.add(player.getName());
                    }
                }
            } else if (args.length == 3) {
                final PowerToolBehavior behavior = powerTools.get();
                if (behavior != null) {
                    vouchers(behavior).forEach(voucher ->
                            options.add(voucher.localId().substring("voucher_".length())));
                }
            } else if (args.length == 4) {
                // These are fixed suggestions inside the 1 to 64 range that give enforces.
                options.addAll(List.of("1", "5", "16", "64"));
            }
        }
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(prefix));
        return options;
    }

    /**
     * Callers pass placeholder and value pairs such as "{count}" and a number, forwarded unchanged
     * to the message manager.
     */
    private void send(final CommandSender sender, final Messages message, final String... namesAndValues) {
        plugin.getMessageManager().send(sender, message, namesAndValues);
    }
}
