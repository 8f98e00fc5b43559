/*
 * Clears items from player inventories, and one instance type serves two commands: the clear
 * command itself and, through confirmationToggle, a toggle that turns per-player confirmation on
 * or off. Both instances share the pending map, so toggling drops any waiting confirmation. A
 * clear parses a target (a visible player, "*" for every visible online player, or "**" for stored
 * offline inventories), an optional item filter and an optional maximum count. It then requires
 * the same command to be sent twice unless the sender disabled confirmation. Finally it removes
 * matching stacks slot by slot until the maximum is used up.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.essentials.InventoryClearFilter;
import codes.castled.allium.item.library.ItemBuildException;
import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.spec.GiveSpec;
import codes.castled.allium.item.spec.ItemReference;
import codes.castled.allium.item.spec.ItemSpecLexer;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.InspectionLayout;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ClearInventoryCommand implements SpecCommandHandler {

    private static final String ALL_PERMISSION = "allium.clearinventory.all";
    /**
     * A confirmation window of 30 seconds, added to the current time when a pending entry is
     * stored.
     */
    private static final long CONFIRM_MILLIS = 30_000L;

    /**
     * Remembers what a sender asked for: the exact argument list, the resolved target (a UUID, or
     * the wildcard string), and the epoch-millisecond expiry.
     */
    private record Pending(List<String> arguments, Object target, long expires) {
    }

    private final PluginStart plugin;
    private final CommandSpec spec;
    /**
     * Key of a byte flag in the player's persistent data; its presence means that player skips
     * confirmation.
     */
    private final NamespacedKey confirmationDisabled;
    /**
     * Keyed by player UUID, or by the sender object itself for non-players; a concurrent map,
     * shared between the clear and toggle instances.
     */
    private final Map<Object, Pending> pending;

    public ClearInventoryCommand(PluginStart plugin) {
        this(plugin, CoreCommandSpecs.CLEARINVENTORY, new ConcurrentHashMap<>());
    }

    private ClearInventoryCommand(PluginStart plugin, CommandSpec spec, Map<Object, Pending> pending) {
        this.plugin = plugin;
        this.spec = spec;
        this.pending = pending;
        this.confirmationDisabled = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "clear_confirmation_disabled");
    }

    public ClearInventoryCommand confirmationToggle() {
        // Reuses the same plugin and pending map under the toggle spec, so execute takes the
        // toggle branch for the returned instance.
        return new ClearInventoryCommand(plugin, CoreCommandSpecs.CLEAR_CONFIRM_TOGGLE, pending);
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        CommandSender sender = context.sender();
        // Identity comparison picks which of the two commands this instance is.
        if (spec == CoreCommandSpecs.CLEAR_CONFIRM_TOGGLE) {
            if (args.length != 0) {
                context.sendInvalidArgs(spec.selfUsage());
            } else if (sender instanceof Player player) {
                String label = context.label().toLowerCase(Locale.ROOT);
                // strip a namespace prefix such as "plugin:" from the label
                setConfirmation(
                        player,
                        label.substring(label.lastIndexOf(':') + 1)
                );
            } else {
                send(sender, Messages.PLAYER_ONLY);
            }
            return;
        }
        if (args.length > 3) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        // With no arguments, first is empty, which matches neither wildcard and falls through to
        // self-targeting.
        String first = args.length == 0 ? "" : args[0];
        boolean offline = first.equals("**");
        // "**" counts as wide scope too, so it also needs ALL_PERMISSION.
        boolean wideScope = offline || first.equals("*");
        Player target = null;
        String itemArgument = null;
        Predicate<ItemStack> filter = null;
        int maximum = Integer.MAX_VALUE;
        if (wideScope) {
            if (!sender.hasPermission(ALL_PERMISSION)) {
                send(sender, Messages.NO_PERMISSION, "{cmd}", "clear " + first);
                return;
            }
            if (args.length >= 2) {
                // In wildcard form the second argument is the item and the optional third is the
                // maximum.
                itemArgument = args[1];
            }
        } else {
            // A name belonging to a player the sender cannot see is treated as not a player, so it
            // can be read as an item instead.
            Player visibleNamedTarget = args.length == 0 ? null : visiblePlayer(sender, first);
            // a player sender whose first argument is not a visible player name clears an item from their own inventory
            boolean implicitSelfItem = sender instanceof Player &&
                    visibleNamedTarget == null &&
                    (args.length == 1 || (args.length == 2 &&
                            InventoryClearFilter.parseMaxCount(args[1]) != null)) &&
                    (InventoryClearFilter.isAllToken(first) || (filter = filter(first)) != null);
            // If the condition parsed a filter through its side-effect assignment, that filter is
            // kept and reused below rather than parsed again.
            if (implicitSelfItem) {
                target = (Player) sender;
                itemArgument = first;
                if (args.length == 2) {
                    // The condition already checked that this parses, so unboxing cannot hit null
                    // here.
                    maximum = InventoryClearFilter.parseMaxCount(args[1]);
                }
            } else {
                target = context.resolveSelfOrTarget(0);
                // A null result ends the command here.
                if (target == null) {
                    return;
                }
                if (args.length >= 2) {
                    itemArgument = args[1];
                }
            }
        }
        // Only reached with a named target or a wildcard, because the implicit self-item form
        // allows at most two arguments.
        if (args.length == 3) {
            Integer parsed = InventoryClearFilter.parseMaxCount(args[2]);
            if (parsed == null) {
                send(sender, Messages.NUMBER_INVALID, "{input}", args[2]);
                return;
            }
            maximum = parsed;
        }
        if (filter == null) {
            // No item, or the all token, matches every stack. For example, "/clear Steve" clears
            // everything up to the maximum.
            filter = itemArgument == null || InventoryClearFilter.isAllToken(itemArgument)
                    ? ignored -> true
                    : filter(itemArgument);
        }
        // Still null means the item text did not resolve to any filter.
        if (filter == null) {
            send(sender, Messages.UTILITY_CLEAR_INVALID_MATERIAL, "{material}", itemArgument);
            return;
        }
        if (offline) {
            if (!(plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation) ||
                    !moderation.isEnabled() || !moderation.inspection().isOfflineEditingEnabled()) {
                send(sender, Messages.INSPECT_OFFLINE_EDIT_DISABLED);
                return;
            }
            if (!confirmed(sender, args, first)) {
                return;
            }
            // Copied into new locals because maximum and filter are reassigned above and a lambda
            // can only capture effectively final variables.
            int limit = maximum;
            Predicate<ItemStack> predicate = filter;
            // The UUIDs of players who are currently online are handed to the offline clearing
            // together with a function that clears each stored stack array.
            Set<UUID> online = plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getUniqueId)
                    .collect(Collectors.toUnmodifiableSet());
            moderation.inspection().clearOfflineInventories(
                    sender,
                    online,
                    stacks -> clearMatching(stacks, predicate, limit)
            );
            return;
        }
        // The confirmation target for wildcards is the string itself; for one player it is their
        // UUID, so the same name resolving to a different player needs a fresh confirmation.
        if (!confirmed(sender, args, wideScope ? first : target.getUniqueId())) {
            return;
        }
        if (wideScope) {
            // Takes a snapshot of the online players and skips those the sender cannot see.
            for (Player candidate : List.copyOf(plugin.getServer().getOnlinePlayers())) {
                if (PlayerNameVisibility.canSeeTarget(sender, candidate)) {
                    clear(sender, candidate, filter, maximum, itemArgument);
                }
            }
        } else {
            clear(sender, target, filter, maximum, itemArgument);
        }
    }

    private void setConfirmation(Player player, String label) {
        PersistentDataContainer data = player.getPersistentDataContainer();
        // The two explicit labels force a state; any other label toggles. Being currently disabled
        // yields true, which re-enables confirmation.
        boolean enabled = switch (label) {
            case "clearconfirmon" -> true;
            case "clearconfirmoff", "clearinventoryconfirmoff" -> false;
            default -> data.has(confirmationDisabled, PersistentDataType.BYTE);
        };
        if (enabled) {
            data.remove(confirmationDisabled);
        } else {
            data.set(confirmationDisabled, PersistentDataType.BYTE, (byte) 1);
        }
        // Drops a waiting confirmation so an older request cannot go through under the new
        // setting.
        pending.remove(player.getUniqueId());
        send(player, enabled ? Messages.UTILITY_CLEAR_CONFIRM_ON : Messages.UTILITY_CLEAR_CONFIRM_OFF);
    }

    // the same command must be repeated with identical arguments and target before it expires to go through
    private boolean confirmed(CommandSender sender, String[] args, Object target) {
        // Only players can opt out; other senders always need to confirm.
        if (sender instanceof Player player &&
                player.getPersistentDataContainer().has(confirmationDisabled, PersistentDataType.BYTE)) {
            return true;
        }
        Object key = sender instanceof Player player && player.getUniqueId() != null
                ? player.getUniqueId() : sender;
        long now = System.currentTimeMillis();
        // Expired entries from every sender are purged on each call, so the map does not keep
        // growing.
        pending.values().removeIf(entry -> entry.expires() <= now);
        List<String> command = List.copyOf(Arrays.asList(args));
        // Removed unconditionally: a match consumes the entry, and a mismatch replaces it with the
        // new request below.
        Pending previous = pending.remove(key);
        if (previous != null && previous.arguments().equals(command) &&
                Objects.equals(previous.target(), target)) {
            return true;
        }
        pending.put(key, new Pending(command, target, now + CONFIRM_MILLIS));
        send(sender, Messages.UTILITY_CLEAR_CONFIRM);
        return false;
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Completes only the first two arguments, and only for senders holding the base
        // permission.
        if (args.length == 0 || args.length > 2 || !sender.hasPermission(spec.basePermission())) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        LinkedHashSet<String> completions = new LinkedHashSet<>();
        if (args.length == 1) {
            if (sender.hasPermission(ALL_PERMISSION)) {
                for (String wildcard : List.of("*", "**")) {
                    // Wildcards are matched against the raw text, not the lowercased prefix.
                    if (wildcard.startsWith(args[args.length - 1])) {
                        completions.add(wildcard);
                    }
                }
            }
            if (sender.hasPermission(spec.othersPermission())) {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix) &&
                            PlayerNameVisibility.canSeeTarget(sender, player)) {
                        completions.add(player.getName());
                    }
                }
            }
        }
        // Decides whether the argument being typed is an item. With one argument, only a player
        // may name an item for their own inventory. With two arguments, the first must be a
        // permitted wildcard or a visible player the sender may target.
        boolean itemPosition = args.length == 1
                ? sender instanceof Player
                : (args[0].equals("*") || args[0].equals("**"))
                ? sender.hasPermission(ALL_PERMISSION)
                : sender.hasPermission(spec.othersPermission()) && visiblePlayer(sender, args[0]) != null;
        if (itemPosition &&
                plugin.getModuleManager().getModule("items") instanceof ItemsModule items && items.isEnabled()) {
            completions.addAll(items.complete(args[args.length - 1]));
        }
        // The LinkedHashSet drops duplicates while keeping the order: wildcards, then player
        // names, then items.
        return List.copyOf(completions);
    }

    private void clear(
            CommandSender sender,
            Player target,
            Predicate<ItemStack> filter,
            int maximum,
            String itemArgument
    ) {
        UtilitySupport.onTarget(plugin, sender, target, () -> {
            if (!UtilitySupport.guardInventoryNotBusy(plugin, sender, target)) {
                return;
            }
            // An active invsee session that can modify this inventory blocks the clear, so the two
            // do not overwrite each other's changes.
            if (plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderationModule &&
                    moderationModule.isEnabled() &&
                    moderationModule.inspection().hasActiveMutableSession(
                            target.getUniqueId(),
                            InspectionLayout.InspectionType.INVSEE
                    )) {
                send(sender, Messages.UTILITY_INVENTORY_BUSY, "{player}", target.getName());
                return;
            }
            ItemStack[] contents = target.getInventory().getContents();
            // clearMatching edits this array in place, and it is written back only if something
            // was removed.
            int removed = clearMatching(contents, filter, maximum);
            if (removed > 0) {
                target.getInventory().setContents(contents);
            }
            // The sender gets a separate report only when clearing someone else; the target is
            // always told.
            if (target != sender) {
                send(
                        sender,
                        Messages.UTILITY_CLEAR_OTHER,
                        "{count}",
                        Integer.toString(removed),
                        "{player}",
                        target.getName()
                );
            }
            send(target, Messages.UTILITY_CLEAR_SELF, "{count}", Integer.toString(removed));
            UtilitySupport.audit(
                    plugin,
                    sender,
                    "clearinventory",
                    "target=" + target.getName() + " item=" + Objects.toString(itemArgument, "*") +
                            " max=" + maximum + " removed=" + removed
            );
        });
    }

    private static int clearMatching(ItemStack[] contents, Predicate<ItemStack> filter, int maximum) {
        int remaining = maximum;
        // Walks the slots in order and stops as soon as the budget reaches zero.
        for (int index = 0; index < contents.length && remaining > 0; index++) {
            ItemStack item = contents[index];
            if (UtilitySupport.isAir(item) || !filter.test(item)) {
                continue;
            }
            // For example, with maximum 10 and slots of 4 and 64 matching items: the first slot is
            // emptied (remaining 6), and the second is replaced by a clone of 58. The method
            // returns 10 - 0 = 10. With Integer.MAX_VALUE, remaining never goes below zero, so the
            // result is the total removed.
            int removed = Math.min(item.getAmount(), remaining);
            remaining -= removed;
            if (removed == item.getAmount()) {
                contents[index] = null;
            } else {
                // A clone is stored rather than changing the original stack's amount.
                ItemStack reduced = item.clone();
                reduced.setAmount(item.getAmount() - removed);
                contents[index] = reduced;
            }
        }
        return maximum - remaining;
    }

    private Player visiblePlayer(CommandSender viewer, String name) {
        Player candidate = plugin.getServer().getPlayer(name);
        return candidate == null || !PlayerNameVisibility.canSeeTarget(viewer, candidate)
                ? null : candidate;
    }

    /**
     * Splits the request at top-level commas, builds one predicate per token, and matches a stack
     * if any of them accepts it. A single token that cannot be used makes the whole result null.
     */
    private Predicate<ItemStack> filter(String request) {
        try {
            ItemsModule items = plugin.getModuleManager().getModule("items") instanceof ItemsModule module &&
                    module.isEnabled() ? module : null;
            List<Predicate<ItemStack>> predicates = new ArrayList<>();
            for (String token : ItemSpecLexer.splitTopLevel(request, ',')) {
                // Aliases are looked up only when the items module is enabled.
                String alias = items == null ? null : items.itemAlias(token);
                String value = alias == null ? token : alias;
                Material exact = Material.matchMaterial(InventoryClearFilter.normalizeMaterialToken(value));
                // A plain item material matches on type alone, ignoring any other data on the
                // stack.
                if (exact != null && exact.isItem() && !exact.isAir()) {
                    predicates.add(item -> item.getType() == exact);
                    continue;
                }
                if (items == null) {
                    // Without the items module, only plain materials can be filters.
                    return null;
                }
                GiveSpec parsed = items.parser().parse(value);
                // Amounts, equip and overflow options, and multi-item specs make no sense as a
                // filter, so they are rejected.
                if (parsed.items().size() != 1 || parsed.amount().isPresent() ||
                        parsed.equip() || parsed.overflow().isPresent()) {
                    return null;
                }
                ItemReference reference = parsed.items().get(0);
                if (reference.amount().isPresent()) {
                    return null;
                }
                if (reference.raw().isEmpty() && parsed.tokens().isEmpty()) {
                    // A bare "minecraft" key that is not an item material is rejected. Other
                    // providers' bare keys match any stack the item service identifies with that
                    // appearance key.
                    if (reference.key().provider().equals("minecraft")) {
                        return null;
                    }
                    predicates.add(item -> plugin.getItemService().identify(item)
                            .map(ref -> ref.appearance().equals(reference.key()))
                            .orElse(false));
                    continue;
                }
                ItemLibrary.Prepared prepared = items.library().build(parsed, false);
                // Otherwise a prototype is built, and stacks are compared to it with isSimilar;
                // results that are a skull are rejected.
                if (prepared.items().size() != 1 || prepared.items().get(0).skull() != null) {
                    return null;
                }
                ItemStack prototype = prepared.items().get(0).stack();
                predicates.add(prototype::isSimilar);
            }
            return item -> predicates.stream().anyMatch(predicate -> predicate.test(item));
        } catch (IllegalArgumentException | ItemBuildException ignored) {
            return null;
        }
    }

    private void send(CommandSender sender, Messages message, String... replacements) {
        UtilitySupport.send(plugin, sender, message, replacements);
    }
}
