/*
 * Manages a per-player set of block types that are refilled after placing, through a command that
 * lists, clears or toggles entries and a block-place listener that puts the used item back.
 * execute checks permissions, resolves the target, edits the set read from settings and writes it
 * back with setUnlimitedBlocks. complete offers the same keywords plus block names that pass the
 * same checks. onPlace snapshots the held stack at MONITOR priority and schedules a task for the
 * next tick that restores it only if the slot holds exactly one fewer of the same item. Both paths
 * share eligible, key and enabled, so a name saved by the command is the same lowercase material
 * name the listener looks up.
 */
package codes.castled.allium.legacy;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

final class LegacyUnlimitedCommand implements Listener {
    private static final String PERMISSION = "allium.unlimited";
    /**
     * Looked up reflectively; a null result means the running server's Material lacks the method,
     * and eligible then skips that check.
     */
    private static final Method IS_ITEM = method("isItem");
    private static final Method CRAFTING_REMAINDER = method("getCraftingRemainingItem");

    private final JavaPlugin plugin;
    private final LegacyPlayerSettings settings;
    private final LegacyCommandManager commands;
    private final LegacyMessageManager messages;

    LegacyUnlimitedCommand(JavaPlugin plugin, LegacyPlayerSettings settings,
                           LegacyCommandManager commands, LegacyMessageManager messages) {
        this.plugin = plugin;
        this.settings = settings;
        this.commands = commands;
        this.messages = messages;
    }

    boolean execute(CommandSender sender, String[] args) {
        // One argument acts on the sender and two name a target; any other count returns false to
        // signal bad usage.
        if (args.length < 1 || args.length > 2) {
            return false;
        }
        // Acting on another player needs the ".others" node in addition to the base permission.
        if (!sender.hasPermission(PERMISSION)
                || args.length == 2 && !sender.hasPermission(PERMISSION + ".others")) {
            messages.sendPrefixed(sender, ChatColor.RED
                    + "You do not have permission to change these unlimited blocks.");
            return true;
        }
        // With two arguments only an exact online name matches; a console sender giving one
        // argument gets null and the error below.
        Player target = args.length == 2 ? plugin.getServer().getPlayerExact(args[1])
                : sender instanceof Player ? (Player) sender : null;
        if (target == null) {
            messages.sendPrefixed(sender, ChatColor.RED + "Specify an online player.");
            return true;
        }

        // The set is edited here and then handed to setUnlimitedBlocks, whose result decides the
        // success or failure message.
        Set<String> blocks = settings.unlimitedBlocks(target.getUniqueId());
        String raw = args[0].toLowerCase(Locale.ROOT);
        if ("list".equals(raw)) {
            messages.sendPrefixed(sender, ChatColor.GRAY + "Unlimited blocks for " + target.getName() + ": "
                    + (blocks.isEmpty() ? "-" : String.join(", ", blocks)));
            return true;
        }
        String message;
        if ("clear".equals(raw)) {
            blocks.clear();
            message = "Cleared unlimited blocks for " + target.getName() + ".";
        } else {
            Material material = LegacyCompat.matchMaterial(raw);
            if (!eligible(material)) {
                messages.sendPrefixed(sender, ChatColor.RED + "Choose a placeable block.");
                return true;
            }
            String item = key(material);
            // remove doubles as the toggle test: a present entry is removed (disabling), an absent
            // one makes adding true, so disabling never needs the per-item permission.
            boolean adding = !blocks.remove(item);
            if (adding) {
                // Returning here skips saving; because remove returned false, the set was not
                // changed.
                if (!permitted(sender, item)) {
                    messages.sendPrefixed(sender, ChatColor.RED
                            + "You do not have permission for that block.");
                    return true;
                }
                blocks.add(item);
            }
            message = "Unlimited " + item + (adding ? " enabled for " : " disabled for ")
                    + target.getName() + ".";
        }
        boolean saved = settings.setUnlimitedBlocks(target.getUniqueId(), blocks);
        messages.sendPrefixed(sender, saved ? ChatColor.GREEN + message
                : ChatColor.RED + "Could not save unlimited blocks.");
        return true;
    }

    List<String> complete(CommandSender sender, String prefix) {
        if (!sender.hasPermission(PERMISSION)) {
            return Collections.emptyList();
        }
        Set<String> matches = new TreeSet<>();
        // Keywords and block names are matched with startsWith, so an empty prefix offers
        // everything; block keys are lowercase, so a mixed-case prefix matches no block. The
        // TreeSet sorts and dedupes before the first 64 entries are kept.
        if ("list".startsWith(prefix)) {
            matches.add("list");
        }
        if ("clear".startsWith(prefix)) {
            matches.add("clear");
        }
        for (Material material : Material.values()) {
            String item = key(material);
            if (item.startsWith(prefix) && eligible(material) && permitted(sender, item)) {
                matches.add(item);
            }
        }
        return matches.stream().limit(64).collect(Collectors.toList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack placed = event.getItemInHand();
        // Stacks carrying item meta are never refilled, so only plain blocks are restored.
        if (event.isCancelled() || !event.canBuild() || placed == null
                || placed.hasItemMeta() || !eligible(placed.getType())) {
            return;
        }
        String item = key(placed.getType());
        if (!enabled(player, item)) {
            return;
        }

        // Snapshot taken before the placement consumes one; expected is the amount left
        // afterwards, e.g. 64 gives 63, and 1 gives 0, meaning the slot should then be empty.
        ItemStack restored = placed.clone();
        int expected = restored.getAmount() - 1;
        if (expected < 0) {
            return;
        }
        // Slot and hand are captured now because the player may switch selection before the task
        // runs.
        int slot = player.getInventory().getHeldItemSlot();
        boolean offhand = event.getHand() == EquipmentSlot.OFF_HAND;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Rechecked inside the task because a tick passes: the player may have left,
            // reconnected as a new Player object, changed game mode or lost the entry.
            if (event.isCancelled() || !event.canBuild() || !player.isOnline()
                    || plugin.getServer().getPlayer(player.getUniqueId()) != player
                    || !enabled(player, item)) {
                return;
            }
            PlayerInventory inventory = player.getInventory();
            ItemStack current = offhand ? inventory.getItemInOffHand() : inventory.getItem(slot);
            // Restoring only when the slot shows exactly one placement's effect avoids overwriting
            // a slot that something else has changed in the meantime.
            if (expected == 0) {
                if (current != null && current.getType() != Material.AIR && current.getAmount() > 0) {
                    return;
                }
            } else if (current == null || current.getAmount() != expected
                    || !restored.isSimilar(current)) {
                return;
            }
            if (offhand) {
                inventory.setItemInOffHand(restored);
            } else {
                inventory.setItem(slot, restored);
            }
        });
    }

    private boolean enabled(Player player, String item) {
        // Only survival players qualify, and both the command and its module must be enabled; the
        // set is read fresh on every call.
        return player.getGameMode() == GameMode.SURVIVAL
                && player.hasPermission(PERMISSION)
                && !commands.isDisabled("unlimited")
                && !commands.isModuleDisabled("unlimited")
                && settings.unlimitedBlocks(player.getUniqueId()).contains(item);
    }

    /**
     * An explicitly set per-item node wins whether true or false; only an unset node falls back to
     * the ".item.*" wildcard, so setting allium.unlimited.item.stone to false denies stone despite
     * the wildcard.
     */
    private static boolean permitted(CommandSender sender, String item) {
        String node = PERMISSION + ".item." + item;
        return sender.isPermissionSet(node) ? sender.hasPermission(node)
                : sender.hasPermission(PERMISSION + ".item.*");
    }

    /**
     * Rejects null, air, non-blocks, LEGACY_ materials, materials that are not items and those
     * with a crafting remainder; any reflective failure also counts as ineligible.
     */
    private static boolean eligible(Material material) {
        if (material == null || material == Material.AIR || !material.isBlock()
                || material.name().startsWith("LEGACY_")) {
            return false;
        }
        try {
            return (IS_ITEM == null || Boolean.TRUE.equals(IS_ITEM.invoke(material)))
                    && (CRAFTING_REMAINDER == null || CRAFTING_REMAINDER.invoke(material) == null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static String key(Material material) {
        return material.name().toLowerCase(Locale.ROOT);
    }

    private static Method method(String name) {
        try {
            return Material.class.getMethod(name);
        } catch (NoSuchMethodException unavailable) {
            return null;
        }
    }
}
