/*
 * Implements a clear-inventory command and a command that turns its confirmation step on or off.
 * execute first resolves the targets: the sender, one named player, or with "*" every online
 * player the sender can see. It then builds an item predicate, parses an optional maximum count
 * and calls confirmed. For players with confirmation on, confirmed requires the same arguments and
 * the same set of targets twice within 30 seconds. Only then does clear remove matching stacks
 * slot by slot. canSee limits which players a sender may target or be offered in tab completion.
 */
package codes.castled.allium.legacy;

import codes.castled.allium.essentials.InventoryClearFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

final class LegacyInventoryClear {

    private static final String USE = "allium.clearinventory";

    private static final String OTHERS = "allium.clearinventory.others";

    private static final String ALL = "allium.clearinventory.all";

    /**
     * Matches the 30 seconds promised in the confirmation message.
     */
    private static final long CONFIRM_MILLIS = 30_000L;

    private final JavaPlugin plugin;

    private final LegacyPlayerSettings settings;

    private final LegacyMessageManager messages;

    private final BiPredicate<CommandSender, Player> canSee;

    /**
     * Keys are player UUIDs, or the CommandSender itself for senders that are not players, as
     * chosen in confirmed.
     */
    private final Map<Object, Pending> pending = new HashMap<>();

    LegacyInventoryClear(JavaPlugin plugin, LegacyPlayerSettings settings, LegacyMessageManager messages,
                         BiPredicate<CommandSender, Player> canSee) {
        this.plugin = plugin;
        this.settings = settings;
        this.messages = messages;
        this.canSee = canSee;
    }

    /**
     * A player may skip the name, so "stone 10" clears up to 10 stone from themselves when no
     * online player is named exactly "stone". With a name, as in "Alex stone 10", the item moves
     * to index 1 and the count to index 2. Missing arguments mean all items and no limit.
     */
    boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission(USE)) {
            return refuse(sender);
        }
        if (args.length > 3) {
            return false;
        }

        String first = args.length == 0 ? "" : args[0];
        // "**" passes the ALL permission check but is always answered as unavailable.
        boolean bulk = "*".equals(first) || "**".equals(first);
        Collection<? extends Player> targets;
        int itemIndex = 0;
        Predicate<ItemStack> matches = null;
        if (bulk) {
            if (!sender.hasPermission(ALL)) {
                return refuse(sender);
            }
            if ("**".equals(first)) {
                messages.send(sender, "utility.clear-offline-unavailable",
                        "{prefix} &cOffline playerdata editing is unavailable on this server version.");
                return true;
            }
            targets = plugin.getServer().getOnlinePlayers().stream()
                    .filter(player -> canSee.test(sender, player))
                    .collect(Collectors.toList());
            itemIndex = 1;
        } else {
            Player named = args.length == 0 ? null : plugin.getServer().getPlayerExact(first);
            boolean self = sender instanceof Player;
            // An argument that is an online player's exact name is always treated as a target,
            // even if it also names a material.
            if (self && named == null && args.length > 0 && args.length <= 2) {
                matches = filter(first);
            }
            // When the first argument is neither a player name nor a valid filter, this falls
            // through to the target branch. named is then null and the sender is told the player
            // was not found, unless they lack OTHERS.
            boolean selfFilter = self && (args.length == 0 || matches != null);
            if (selfFilter) {
                targets = Collections.singletonList((Player) sender);
            } else {
                if (args.length == 0) {
                    return false;
                }
                // sender.equals(null) is false, so without OTHERS an unknown name gets the
                // permission refusal rather than "not found".
                if (!sender.equals(named) && !sender.hasPermission(OTHERS)) {
                    return refuse(sender);
                }
                if (named == null || !canSee.test(sender, named)) {
                    messages.send(sender, "chat.player-not-found", "{prefix} &cPlayer not found.");
                    return true;
                }
                targets = Collections.singletonList(named);
                itemIndex = 1;
            }
        }

        // A missing item argument becomes "*", which goes through the same filter parsing as any
        // given item.
        String item = args.length > itemIndex ? args[itemIndex] : "*";
        if (matches == null) {
            matches = filter(item);
        }
        if (matches == null) {
            messages.send(sender, "utility.clear-invalid-material",
                    "{prefix} &cUnknown material &f{material}&c.", "{material}", item);
            return true;
        }

        // Integer.MAX_VALUE stands for no limit; clear stops early only once a real limit is used
        // up.
        int max = Integer.MAX_VALUE;
        if (args.length > itemIndex + 1) {
            String count = args[itemIndex + 1];
            Integer parsed = InventoryClearFilter.parseMaxCount(count);
            if (parsed == null) {
                messages.send(sender, "error.number-invalid",
                        "{prefix} &c'{input}' is not a valid number.", "{input}", count);
                return true;
            }
            max = parsed;
        }

        // The target UUIDs are part of the confirmation, so a "*" clear must be confirmed again if
        // the set of visible online players changes in between.
        Set<UUID> targetIds = targets.stream().map(OfflinePlayer::getUniqueId).collect(Collectors.toSet());
        if (!confirmed(sender, args, targetIds)) {
            return true;
        }

        for (Player target : targets) {
            clear(sender, target, item, matches, max);
        }
        return true;
    }

    /**
     * The alias is taken after any "namespace:" prefix and lowercased, so "allium:ClearConfirmOn"
     * selects "clearconfirmon"; any other alias flips the saved setting.
     */
    boolean toggleConfirmation(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission("allium.clearinventoryconfirmtoggle")) {
            return refuse(sender);
        }
        if (!(sender instanceof Player)) {
            messages.send(sender, "error.player-only", "{prefix} &cThis command can only be used by players.");
            return true;
        }
        if (args.length != 0) {
            return false;
        }

        UUID id = ((Player) sender).getUniqueId();
        String alias = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        boolean enabled;
        switch (alias) {
            case "clearconfirmon":
                enabled = true;
                break;
            case "clearconfirmoff":
            case "clearinventoryconfirmoff":
                enabled = false;
                break;
            default:
                enabled = !settings.confirmsInventoryClear(id);
                break;
        }

        if (!settings.setConfirmsInventoryClear(id, enabled)) {
            messages.send(sender, "error.save-failed", "{prefix} &cYour setting could not be saved.");
            return true;
        }
        // Dropping the pending attempt stops a request made under the old setting from confirming
        // under the new one.
        forget(id);
        if (enabled) {
            messages.send(sender, "utility.clear-confirm-on", "{prefix} &aInventory clear confirmation enabled.");
        } else {
            messages.send(sender, "utility.clear-confirm-off", "{prefix} &eInventory clear confirmation disabled.");
        }
        return true;
    }

    /**
     * The prefix is matched as given against lowercased names, so only lowercase input finds
     * suggestions. Senders that are not players get only "*" and player names for the first
     * argument, while players also get materials for clearing themselves. Second-argument
     * suggestions appear only when the named target could actually be cleared.
     */
    List<String> complete(CommandSender sender, String[] args, String prefix) {
        if (args.length == 0 || args.length > 2 || !sender.hasPermission(USE)) {
            return Collections.emptyList();
        }

        Set<String> suggestions = new LinkedHashSet<>();
        if (args.length == 1) {
            if (sender.hasPermission(ALL) && "*".startsWith(prefix)) {
                suggestions.add("*");
            }
            if (sender.hasPermission(OTHERS)) {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (canSee.test(sender, player)
                            && player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                        suggestions.add(player.getName());
                    }
                }
            }
            if (!(sender instanceof Player)) {
                return new ArrayList<>(suggestions);
            }
        } else if ("*".equals(args[0])) {
            if (!sender.hasPermission(ALL)) {
                return Collections.emptyList();
            }
        } else {
            Player target = plugin.getServer().getPlayerExact(args[0]);
            if (target == null || !canSee.test(sender, target)
                    || !sender.equals(target) && !sender.hasPermission(OTHERS)) {
                return Collections.emptyList();
            }
        }

        if ("all".startsWith(prefix)) {
            suggestions.add("all");
        }
        for (Material material : Material.values()) {
            String name = material.name().toLowerCase(Locale.ROOT);
            // Material names starting with "legacy_" are skipped, along with air and anything that
            // is not an item.
            if (name.startsWith(prefix) && !name.startsWith("legacy_") && isItem(material)) {
                suggestions.add(name);
            }
        }
        return new ArrayList<>(suggestions);
    }

    void forget(UUID player) {
        pending.remove(player);
    }

    void reset() {
        pending.clear();
    }

    /**
     * Returns true at once when confirmation is off for a player. Otherwise the first attempt is
     * stored and answered false. The stored entry is removed before comparing, so a matching
     * repeat returns true and leaves nothing behind, while a different repeat replaces it.
     * Example: "* stone" at t=0 expires at 30000 ms, and the same command with the same targets at
     * 12000 ms proceeds.
     */
    private boolean confirmed(CommandSender sender, String[] args, Set<UUID> targets) {
        Object key = sender;
        if (sender instanceof Player) {
            UUID player = ((Player) sender).getUniqueId();
            if (!settings.confirmsInventoryClear(player)) {
                return true;
            }
            key = player;
        }

        long now = System.currentTimeMillis();
        // Expired attempts from every sender are purged here, so the map does not grow between
        // uses.
        pending.values().removeIf(attempt -> attempt.expires <= now);
        Pending previous = pending.remove(key);
        // The arguments are copied so that later changes to the caller's array cannot alter the
        // stored attempt.
        List<String> arguments = Arrays.asList(args.clone());
        if (previous != null && previous.arguments.equals(arguments) && previous.targets.equals(targets)) {
            return true;
        }

        pending.put(key, new Pending(arguments, targets, now + CONFIRM_MILLIS));
        messages.send(sender, "utility.clear-confirm",
                "{prefix} &eRun the same clear command again within 30 seconds to confirm.");
        return false;
    }

    /**
     * Stacks are taken in slot order until max is used up. With max 10 and stacks of 64 and 5
     * stone, the first stack drops to 54 and the second is untouched. The inventory is written
     * back only when something was removed. The target is always told the count, even 0, and the
     * sender gets a separate message only when it is not the target.
     */
    private void clear(CommandSender sender, Player target, String item, Predicate<ItemStack> matches, int max) {
        PlayerInventory inventory = target.getInventory();
        ItemStack[] contents = inventory.getContents();
        int remaining = max;
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack stack = contents[slot];
            if (stack == null || stack.getAmount() <= 0 || isAir(stack.getType()) || !matches.test(stack)) {
                continue;
            }

            int removed = Math.min(stack.getAmount(), remaining);
            remaining -= removed;
            if (removed == stack.getAmount()) {
                contents[slot] = null;
            } else {
                // The changed amount goes on a copy placed in the array, and setContents applies
                // it.
                ItemStack reduced = stack.clone();
                reduced.setAmount(stack.getAmount() - removed);
                contents[slot] = reduced;
            }
        }

        int count = max - remaining;
        if (count > 0) {
            inventory.setContents(contents);
        }

        if (!target.equals(sender)) {
            messages.send(sender, "utility.clear-other",
                    "{prefix} &aCleared &f{count} &aitem(s) from &f{player}&a's inventory.",
                    "{count}", Integer.toString(count), "{player}", target.getName());
        }
        messages.send(target, "utility.clear-self",
                "{prefix} &aCleared &f{count} &aitem(s) from your inventory.",
                "{count}", Integer.toString(count));
        plugin.getLogger().info("Inventory clear by " + sender.getName() + " for " + target.getName()
                + " filter=" + item + " max=" + max + " removed=" + count);
    }

    /**
     * Returns null if any comma-separated token fails to resolve to an item material, and execute
     * reports this as an unknown material. The -1 limit keeps empty tokens, so each of them must
     * resolve too.
     */
    private static Predicate<ItemStack> filter(String item) {
        if (InventoryClearFilter.isAllToken(item)) {
            return stack -> true;
        }

        Set<Material> selected = new LinkedHashSet<>();
        for (String token : item.split(",", -1)) {
            Material material = LegacyCompat.matchMaterial(token);
            if (material == null || !isItem(material)) {
                return null;
            }
            selected.add(material);
        }
        return stack -> selected.contains(stack.getType());
    }

    private static boolean isItem(Material material) {
        return !isAir(material) && material.isItem();
    }

    /**
     * The newer air types are compared by name, so this works on versions whose Material enum
     * lacks those constants.
     */
    private static boolean isAir(Material material) {
        String name = material.name();
        return material == Material.AIR
                || "CAVE_AIR".equals(name)
                || "VOID_AIR".equals(name)
                || "LEGACY_AIR".equals(name);
    }

    private boolean refuse(CommandSender sender) {
        messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
        return true;
    }

    /**
     * One unconfirmed clear: the exact arguments, the target UUIDs they resolved to, and its
     * expiry time in epoch milliseconds.
     */
    private static final class Pending {

        private final List<String> arguments;

        private final Set<UUID> targets;

        private final long expires;

        private Pending(List<String> arguments, Set<UUID> targets, long expires) {
            this.arguments = arguments;
            this.targets = targets;
            this.expires = expires;
        }
    }
}
