/*
 * Lets players mark block materials so that each survival placement of them is topped back up. The
 * chosen material keys are stored per player as a comma-joined string in persistent data. The
 * command toggles, lists or clears that set through UtilitySupport.onTarget. The MONITOR listener
 * reads the set at placement time and schedules a delayed task on the player that puts the used
 * block back. close() sets a flag that pending tasks check and unregisters the listener.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

/** Per-player blocks that are replenished after placement. */
public final class UnlimitedCommand implements SpecCommandHandler, Listener {
    private static final String USAGE = "/unlimited <list|item|clear> [player]";
    private static final String BASE = "allium.unlimited";
    private static final String OTHERS = "allium.unlimited.others";

    /**
     * The required first argument also carries the list and clear actions. The optional player
     * argument needs the others permission.
     */
    public static final CommandSpec SPEC = new CommandSpec("unlimited", "allium", "essentials", List.of("ul", "unl"), "Manage blocks that are replenished after placement", USAGE, USAGE, BASE, OTHERS, List.of(CommandArgSpec.required("item", null, SuggestionSpec.none()), CommandArgSpec.optional("player", OTHERS, SuggestionSpec.onlinePlayers(OTHERS))), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

    private final PluginStart plugin;
    private final NamespacedKey key;
    /**
     * Scheduled replenish tasks read this flag, so it is volatile; once close() sets it, every
     * later task does nothing.
     */
    private volatile boolean closed;

    public UnlimitedCommand(PluginStart plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "unlimited_blocks");
    }

    @Override public CommandSpec spec() { return SPEC; }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (args.length == 0 || args.length > 2) { context.sendInvalidArgs(USAGE); return; }
        Player target = context.resolveSelfOrTarget(1);
        if (target == null) return;
        CommandSender sender = context.sender();
        String action = args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "list" -> UtilitySupport.onTarget(plugin, sender, target, () -> {
                Set<String> blocks = blocks(target);
                UtilitySupport.send(plugin, sender, Messages.UNLIMITED_LIST, "{player}", target.getName(), "{items}", blocks.isEmpty() ? "-" : String.join(", ", blocks));
            });
            case "clear" -> UtilitySupport.onTarget(plugin, sender, target, () -> {
                target.getPersistentDataContainer().remove(key);
                UtilitySupport.send(plugin, sender, Messages.UNLIMITED_CLEARED, "{player}", target.getName());
                UtilitySupport.audit(plugin, sender, "unlimited", "target=" + target.getName() + " cleared");
            });
            default -> {
                // The items module resolves the name when it is enabled, otherwise matchMaterial
                // does. A null result fails eligible.
                Material material = plugin.getModuleManager().getModule("items") instanceof ItemsModule items && items.isEnabled() ? items.material(args[0]) : Material.matchMaterial(args[0]);
                if (!eligible(material)) { UtilitySupport.send(plugin, sender, Messages.UNLIMITED_INVALID); return; }
                String item = material.getKey().getKey();
                // The item permission is read before the target task is scheduled. It is only
                // needed to switch an item on, so an item the sender may no longer toggle can
                // still be removed.
                boolean configured = canToggle(sender, item);
                UtilitySupport.onTarget(plugin, sender, target, () -> {
                    Set<String> blocks = blocks(target);
                    // remove returns true when the item was stored, so repeating the same item
                    // flips it. With stone stored, "/unlimited stone" removes it and enable is
                    // false.
                    boolean enable = !blocks.remove(item);
                    if (enable) { if (!configured) { UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", "unlimited " + item); return; } blocks.add(item); }
                    // The whole set is rewritten each time. An emptied set is stored as an empty
                    // string, which blocks() reads back as empty.
                    target.getPersistentDataContainer().set(key, PersistentDataType.STRING, String.join(",", blocks));
                    UtilitySupport.send(plugin, sender, enable ? Messages.UNLIMITED_ON : Messages.UNLIMITED_OFF, "{player}", target.getName(), "{item}", item);
                    UtilitySupport.audit(plugin, sender, "unlimited", "target=" + target.getName() + " item=" + item + " enabled=" + enable);
                });
            }
        }
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1) return List.of();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        TreeSet<String> values = new TreeSet<>(List.of("list", "clear"));
        for (Material material : Material.values()) {
            if (!eligible(material)) continue;
            String value = material.getKey().getKey();
            if (value.startsWith(prefix) && canToggle(sender, value)) values.add(value);
        }
        // Materials were prefix-filtered before the permission check. This final filter also drops
        // list and clear when they do not match, and the TreeSet keeps the capped 64 results
        // sorted and unique.
        return values.stream().filter(value -> value.startsWith(prefix)).limit(64).toList();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void placed(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack inHand = event.getItemInHand();
        Material material = inHand.getType();
        // Placements are skipped when the command family is disabled, outside survival, when
        // building is denied, without the base permission, for ineligible materials, or for stacks
        // carrying item meta.
        if (plugin.getCommandManager().getFamilyPolicy().isDisabled(SPEC.canonicalName()) || player.getGameMode() != GameMode.SURVIVAL || !event.canBuild() || !player.hasPermission(BASE) || !eligible(material) || inHand.hasItemMeta()) return;
        String item = material.getKey().getKey();
        if (!blocks(player).contains(item)) return;
        EquipmentSlot hand = event.getHand();
        // The slot and the expected leftover are captured now, because the delayed task must find
        // the inventory exactly as the placement left it.
        int slot = player.getInventory().getHeldItemSlot();
        int remainingAmount = inHand.getAmount() - 1;
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
            // Everything is checked again at run time, since the event, permissions, game mode,
            // stored set or session may have changed during the delay. The last check skips a
            // player object that the server no longer maps to that UUID.
            if (closed || plugin.getCommandManager().getFamilyPolicy().isDisabled(SPEC.canonicalName()) || event.isCancelled() || !event.canBuild() || !player.isOnline() || player.getGameMode() != GameMode.SURVIVAL || !player.hasPermission(BASE) || !blocks(player).contains(item) || UtilitySupport.isInventoryBusy(plugin, player) || plugin.getServer().getPlayer(player.getUniqueId()) != player) return;
            PlayerInventory inventory = player.getInventory();
            ItemStack available = hand == EquipmentSlot.OFF_HAND ? inventory.getItemInOffHand() : inventory.getItem(slot);
            // A stack of 16 leaves 15 after placing, so the slot must hold exactly 15 plain items
            // of that material and is then set back to 16. A single block leaves air, which is
            // replaced by one. Any other content means the inventory changed, and nothing is
            // given.
            boolean expected = remainingAmount == 0 ? UtilitySupport.isAir(available) : available != null && available.getType() == material && !available.hasItemMeta() && available.getAmount() == remainingAmount;
            if (!expected) return;
            ItemStack replacement = new ItemStack(material, remainingAmount + 1);
            if (hand == EquipmentSlot.OFF_HAND) inventory.setItemInOffHand(replacement); else inventory.setItem(slot, replacement);
        }, () -> {}, 50L);
    }

    public void close() { closed = true; HandlerList.unregisterAll(this); }

    private Set<String> blocks(Player player) {
        String current = player.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // Missing or empty data yields a fresh empty set. The returned TreeSet is mutable and
        // sorted, but changes persist only when written back.
        return current == null || current.isEmpty() ? new TreeSet<>() : new TreeSet<>(Arrays.asList(current.split(",")));
    }

    private static boolean eligible(Material material) {
        // Only non-legacy materials that are both block and item count, and materials with a
        // crafting remainder are excluded.
        return material != null && !material.isLegacy() && material.isBlock() && material.isItem() && !material.isAir() && material.getCraftingRemainingItem() == null;
    }
    /**
     * An explicitly set per-item permission decides alone, even when false; otherwise the wildcard
     * applies. With the wildcard granted but allium.unlimited.item.tnt set false, tnt cannot be
     * toggled.
     */
    private static boolean canToggle(CommandSender sender, String item) { String permission = "allium.unlimited.item." + item; return sender.isPermissionSet(permission) ? sender.hasPermission(permission) : sender.hasPermission("allium.unlimited.item.*"); }
}
