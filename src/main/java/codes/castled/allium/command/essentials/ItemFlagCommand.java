/*
 * Lets a player edit the item in their main hand in two modes: tooltip flags (hide, show, list),
 * and attribute modifiers (add, remove, list), which need a separate permission. execute checks
 * the sender, the permission and the inventory state, reads the item meta, and hands it to flags
 * or attributes. Those helpers change the meta and return whether it changed, and only a changed
 * meta is written back to the stack and the hand. Both helpers report bad input by throwing
 * IllegalArgumentException, and execute shows its message to the player. customCompletions offers
 * the same words for each argument position.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Edits tooltip flags and custom attribute modifiers on the held item. */
public final class ItemFlagCommand implements SpecCommandHandler {
    /**
     * Permission node required for attribute mode, in both execution and completion.
     */
    private static final String ATTRIBUTES = "allium.itemflag.attribute";
    /**
     * Appended to the fallback error when no attribute subcommand matches.
     */
    private static final String ATTRIBUTE_USAGE =
            "/itemflag attribute add <attribute> <amount> [operation] [slot] or remove <attribute|slot|all>";
    private final PluginStart plugin;

    public ItemFlagCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.ITEMFLAG;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        String[] args = context.args();
        if (args.length == 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Either spelling selects attribute mode; any other first word goes to flags.
        boolean attribute = lower(args[0]).equals("attribute") || lower(args[0]).equals("attributes");
        if (attribute && !player.hasPermission(ATTRIBUTES)) {
            UtilitySupport.send(plugin, player, Messages.NO_PERMISSION);
            return;
        }
        // This guard runs before the item is read or changed, so if it fails nothing is touched.
        if (!UtilitySupport.guardInventoryNotBusy(plugin, player, player)) {
            return;
        }
        // Invalid input below is reported to the player through IllegalArgumentException messages.
        ItemStack stack = player.getInventory().getItemInMainHand();
        // Air is treated like a null meta and gets the same hold-an-item message.
        ItemMeta meta = UtilitySupport.isAir(stack) ? null : stack.getItemMeta();
        if (meta == null) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_HOLD_ITEM);
            return;
        }
        try {
            boolean changed = attribute ? attributes(player, meta, args) : flags(player, meta, args);
            // List actions return false, so they never rewrite the item. The stack goes back into
            // the hand only if setItemMeta accepted the meta.
            if (changed && stack.setItemMeta(meta)) {
                player.getInventory().setItemInMainHand(stack);
            }
        } catch (IllegalArgumentException exception) {
            // NumberFormatException from parseDouble, and valueOf failures for operations or
            // slots, are also IllegalArgumentExceptions, so their messages reach the player here
            // too.
            player.sendMessage("§c" + exception.getMessage());
        }
    }

    private static boolean flags(Player player, ItemMeta meta, String[] args) {
        String action = lower(args[0]);
        if (action.equals("list") && args.length == 1) {
            List<String> flags = meta.getItemFlags().stream().map(ItemFlagCommand::flagName).sorted().toList();
            player.sendMessage("§7Hidden item flags: " + (flags.isEmpty() ? "none" : String.join(", ", flags)));
            return false;
        }
        // Accepted forms are hide with a flag and an optional state, or show with exactly a flag;
        // show takes no state.
        if (args.length < 2 || args.length > 3 || (!action.equals("hide") && !action.equals("show"))
                || (action.equals("show") && args.length != 2)) {
            throw new IllegalArgumentException("Use /itemflag hide <flag|all> [on|off], show <flag|all>, or list.");
        }
        String name = lower(args[1]);
        ItemFlag[] values = name.equals("all") ? ItemFlag.values() : new ItemFlag[] {findFlag(name)};
        // Without an explicit state, hide toggles a single flag and always hides everything for
        // all; show always removes. Example: hide enchants on an item without that flag adds it,
        // and running it again removes it.
        boolean hide = action.equals("hide") && (args.length == 3 ? state(args[2]) : name.equals("all") || !meta.hasItemFlag(values[0]));
        if (hide) {
            meta.addItemFlags(values);
        } else {
            meta.removeItemFlags(values);
        }
        // The echoed name is the lowercased argument as typed, for example enchantments rather
        // than enchants.
        player.sendMessage("§aTooltip " + name + (hide ? " hidden." : " shown."));
        return true;
    }

    private static ItemFlag findFlag(String name) {
        // Matches the short name from flagName, the full lowercased enum name, or enchantments as
        // an alias for enchants. The first match in enum order wins.
        return Arrays.stream(ItemFlag.values())
                .filter(flag -> flagName(flag).equals(name) || lower(flag.name()).equals(name)
                        || name.equals("enchantments") && flagName(flag).equals("enchants"))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown item flag. Use tab completion."));
    }

    private static boolean state(String raw) {
        // Only these six words are accepted, in any letter case.
        return switch (lower(raw)) {
            case "on", "true", "yes" -> true;
            case "off", "false", "no" -> false;
            default -> throw new IllegalArgumentException("Expected on or off.");
        };
    }

    private static boolean attributes(Player player, ItemMeta meta, String[] args) {
        // Prints one line per modifier: the attribute key, the amount, the lowercased operation
        // and, when set, the slot. Nothing is changed.
        if (args.length == 2 && lower(args[1]).equals("list")) {
            Multimap<Attribute, AttributeModifier> modifiers = meta.getAttributeModifiers();
            if (modifiers == null || modifiers.isEmpty()) {
                player.sendMessage("§7No custom attribute modifiers.");
            } else {
                modifiers.forEach((attribute, modifier) -> player.sendMessage("§7" + attribute.getKey() + " "
                        + modifier.getAmount() + " " + lower(modifier.getOperation().name())
                        + (modifier.getSlot() == null ? "" : " " + lower(modifier.getSlot().name()))));
            }
            return false;
        }
        // Add takes an attribute and an amount, then an optional operation (default ADD_NUMBER)
        // and an optional slot. A slot of any, or no slot, leaves the slot null.
        if (args.length >= 4 && args.length <= 6 && lower(args[1]).equals("add")) {
            Attribute attribute = attribute(args[2]);
            double amount = Double.parseDouble(args[3]);
            // Double.parseDouble accepts NaN and Infinity, so those are rejected here.
            if (!Double.isFinite(amount)) {
                throw new IllegalArgumentException("Attribute amount must be finite.");
            }
            AttributeModifier.Operation operation = args.length >= 5
                    ? AttributeModifier.Operation.valueOf(args[4].toUpperCase(Locale.ROOT))
                    : AttributeModifier.Operation.ADD_NUMBER;
            EquipmentSlot slot = args.length == 6 && !lower(args[5]).equals("any") ? slot(args[5]) : null;
            // Every added modifier gets a fresh random UUID and the same name.
            var modifier = new AttributeModifier(UUID.randomUUID(), "allium:itemflag", amount, operation, slot);
            if (!meta.addAttributeModifier(attribute, modifier)) {
                throw new IllegalArgumentException("Could not add the modifier.");
            }
            player.sendMessage("§aAdded modifier for " + attribute.getKey() + ".");
            return true;
        }
        // Remove accepts all, a slot name, or an attribute. Slot names are tried first, so a word
        // that matches both is treated as a slot.
        if (args.length == 3 && lower(args[1]).equals("remove")) {
            String target = lower(args[2]);
            if (target.equals("all")) {
                // Passing null clears every attribute modifier on the meta.
                meta.setAttributeModifiers(null);
            } else {
                EquipmentSlot slot = Arrays.stream(EquipmentSlot.values())
                        .filter(candidate -> lower(candidate.name()).equals(target)).findFirst().orElse(null);
                if (slot != null) {
                    meta.removeAttributeModifier(slot);
                } else {
                    meta.removeAttributeModifier(attribute(target));
                }
            }
            player.sendMessage("§aRemoved matching custom attribute modifiers.");
            return true;
        }
        throw new IllegalArgumentException("Use " + ATTRIBUTE_USAGE + ".");
    }

    private static EquipmentSlot slot(String raw) {
        // An unknown name throws IllegalArgumentException, which execute reports.
        return EquipmentSlot.valueOf(raw.toUpperCase(Locale.ROOT));
    }

    /** Resolves a namespaced attribute key, toggling the "generic." prefix for minecraft keys. */
    private static Attribute attribute(String raw) {
        // fromString assumes the minecraft namespace when none is given and returns null for
        // malformed keys. Example: armor becomes minecraft:armor; if that is not registered,
        // minecraft:generic.armor is tried. In the other direction, generic.armor falls back to
        // armor.
        NamespacedKey key = NamespacedKey.fromString(lower(raw));
        Attribute attribute = key == null ? null : Registry.ATTRIBUTE.get(key);
        if (attribute == null && key != null && key.getNamespace().equals("minecraft")) {
            String path = key.getKey();
            attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(
                    path.startsWith("generic.") ? path.substring("generic.".length()) : "generic." + path));
        }
        if (attribute == null) {
            throw new IllegalArgumentException("Unknown attribute. Use tab completion.");
        }
        return attribute;
    }

    @Override
    public Optional<List<String>> customCompletions(CommandSender sender, String label, String[] args) {
        // An empty Optional is returned only when there are no arguments. Otherwise the result is
        // a list, possibly empty, filtered by the last argument's prefix.
        if (args.length == 0) {
            return Optional.empty();
        }
        boolean canEditAttributes = sender.hasPermission(ATTRIBUTES);
        String action = lower(args[0]);
        Stream<String> options = Stream.empty();
        if (args.length == 1) {
            options = canEditAttributes
                    ? Stream.of("hide", "show", "list", "attribute")
                    : Stream.of("hide", "show", "list");
        } else if (args.length == 2 && (action.equals("hide") || action.equals("show"))) {
            options = Stream.concat(Stream.of("all"), Arrays.stream(ItemFlag.values()).map(ItemFlagCommand::flagName));
        } else if (args.length == 3 && action.equals("hide")) {
            options = Stream.of("on", "off");
        } else if (canEditAttributes && (action.equals("attribute") || action.equals("attributes"))) {
            // This branch is reached only with two or more arguments, so args[1] exists.
            String sub = lower(args[1]);
            if (args.length == 2) {
                options = Stream.of("add", "remove", "list");
            } else if (args.length == 3 && (sub.equals("add") || sub.equals("remove"))) {
                // Suggestions drop the namespace, and attribute still accepts those bare paths
                // because it assumes the minecraft namespace.
                options = StreamSupport.stream(Registry.ATTRIBUTE.spliterator(), false)
                        .map(attribute -> attribute.getKey().getKey());
                if (sub.equals("remove")) {
                    options = Stream.concat(options, slots("all"));
                }
            } else if (args.length == 5 && sub.equals("add")) {
                // The fourth argument, the amount, gets no suggestions.
                options = Arrays.stream(AttributeModifier.Operation.values()).map(operation -> lower(operation.name()));
            } else if (args.length == 6 && sub.equals("add")) {
                options = slots("any");
            }
        }
        String prefix = lower(args[args.length - 1]);
        // distinct removes repeats from the concatenated streams before sorting.
        return Optional.of(options.filter(value -> value.startsWith(prefix)).distinct().sorted().toList());
    }

    private static Stream<String> slots(String first) {
        return Stream.concat(Stream.of(first), Arrays.stream(EquipmentSlot.values()).map(slot -> lower(slot.name())));
    }

    private static String flagName(ItemFlag flag) {
        // Strips the hide_ prefix, so HIDE_ENCHANTS becomes enchants.
        return lower(flag.name()).replaceFirst("^hide_", "");
    }

    private static String lower(String value) {
        // Locale.ROOT keeps case folding independent of the server's default locale.
        return value.toLowerCase(Locale.ROOT);
    }
}
