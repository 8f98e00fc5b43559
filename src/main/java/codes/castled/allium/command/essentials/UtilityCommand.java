/*
 * Runs simple player utilities chosen by the spec's canonical name. These are repair of the held
 * item or the whole inventory, a disposal inventory, and workbench, anvil and other workstation
 * menus. When the supplier returns a PaidCommandService and the sender is a player, execute
 * validates the arguments and hands that service a check plus executeWithResult as the action.
 * Otherwise it calls executeWithResult directly. For repair, canRepair only tests the items and
 * repair changes them; both repeat the permission and busy checks.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.economy.PaidCommandService;
import codes.castled.allium.message.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

public record UtilityCommand(PluginStart plugin, CommandSpec spec, Supplier<PaidCommandService> paidCommands) implements SpecCommandHandler.Immediate {
    /**
     * The supplier here always yields null, so handlers built this way never take the paid path.
     */
    public UtilityCommand(PluginStart plugin, CommandSpec spec) { this(plugin, spec, () -> null); }

    /**
     * Marks disposal inventories so the close listener can recognise them. getInventory returns
     * null until setInventory is called.
     */
    public static final class DisposalHolder implements InventoryHolder {
        private Inventory inventory;
        void setInventory(Inventory inventory) { this.inventory = inventory; }
        @Override public Inventory getInventory() { return inventory; }
    }

    public static final class DisposalListener implements Listener {
        @EventHandler(priority = EventPriority.MONITOR)
        public void onClose(InventoryCloseEvent event) {
            // Whatever is left in a disposal inventory is deleted on close. Inventories with any
            // other holder are untouched.
            if (event.getInventory().getHolder() instanceof DisposalHolder) event.getInventory().clear();
        }
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // A null supplier and a supplier returning null both fall through to executeWithResult.
        PaidCommandService paid = paidCommands == null ? null : paidCommands.get();
        if (paid != null && context.sender() instanceof Player player) {
            if ("repair".equals(spec.canonicalName())) {
                if (context.args().length > 1) { context.sendInvalidArgs(spec.selfUsage()); return; }
                // No argument means "hand", and the mode is lower-cased so "ALL" is accepted. The
                // key passed to the service is repair-all for all mode and repair otherwise.
                String mode = context.args().length == 0 ? "hand" : context.args()[0].toLowerCase(Locale.ROOT);
                if (!"hand".equals(mode) && !"all".equals(mode)) { context.sendInvalidArgs(spec.selfUsage()); return; }
                paid.execute(player, "all".equals(mode) ? "repair-all" : "repair", () -> canRepair(plugin, player, mode), () -> executeWithResult(context));
                return;
            }
            if (context.args().length != 0) { context.sendInvalidArgs(spec.selfUsage()); return; }
            // Other utilities only need the inventory not to be busy before the action may run.
            // The check reports the busy state to the player and returns false.
            paid.execute(player, spec.canonicalName(), () -> {
                if (UtilitySupport.isInventoryBusy(plugin, player)) { UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName()); return false; }
                return true;
            }, () -> executeWithResult(context));
            return;
        }
        executeWithResult(context);
    }

    @Override
    public boolean executeWithResult(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) { UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY); return false; }
        if ("repair".equals(spec.canonicalName())) {
            if (context.args().length > 1) { context.sendInvalidArgs(spec.selfUsage()); return false; }
            String mode = context.args().length == 0 ? "hand" : context.args()[0].toLowerCase(Locale.ROOT);
            if (!"hand".equals(mode) && !"all".equals(mode)) { context.sendInvalidArgs(spec.selfUsage()); return false; }
            return repair(plugin, player, mode);
        }
        if (context.args().length != 0) { context.sendInvalidArgs(spec.selfUsage()); return false; }
        if (UtilitySupport.isInventoryBusy(plugin, player)) { UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName()); return false; }
        return switch (spec.canonicalName()) {
            // The holder is created first and linked afterwards, because createInventory takes the
            // holder. 27 slots give three rows of nine.
            case "disposal" -> { DisposalHolder holder = new DisposalHolder(); Inventory inventory = plugin.getServer().createInventory(holder, 27, "Disposal"); holder.setInventory(inventory); yield player.openInventory(inventory) != null; }
            // A null location with force true opens the crafting view without a real table.
            // Success means a non-null view came back.
            case "workbench" -> player.openWorkbench(null, true) != null;
            case "anvil" -> player.openInventory(plugin.getServer().createInventory(null, InventoryType.ANVIL, "Anvil")) != null;
            case "grindstone", "cartographytable", "stonecutter", "loom", "smithing" -> openWorkstation(player);
            // Any spec name without a case here throws, so every utility spec routed to this
            // handler needs one.
            default -> throw new IllegalArgumentException("unknown utility");
        };
    }

    private boolean openWorkstation(Player player) {
        String name = spec.canonicalName();
        // Spec names map to MenuType field names: "smithing" becomes SMITHING, and
        // cartographytable is the one name that needs an underscore.
        String member = name.equals("cartographytable") ? "CARTOGRAPHY_TABLE" : name.toUpperCase(Locale.ROOT);
        // MenuType is looked up reflectively so older servers without it fall back to a message.
        try {
            Class<?> menuClass = Class.forName("org.bukkit.inventory.MenuType");
            Class<?> typedClass = Class.forName("org.bukkit.inventory.MenuType$Typed");
            Object menu = menuClass.getField(member).get(null);
            Object view = typedClass.getMethod("create", HumanEntity.class).invoke(menu, player);
            HumanEntity.class.getMethod("openInventory", InventoryView.class).invoke(player, view);
            // Success means the player's open view is the very view created. An open that did not
            // take effect returns false.
            return player.getOpenInventory() == view;
        } catch (ReflectiveOperationException | LinkageError | UnsupportedOperationException exception) {
            UtilitySupport.send(plugin, player, Messages.WORKSTATION_UNAVAILABLE, "{workstation}", name);
            return false;
        }
    }

    /**
     * Runs the same permission, busy and damage checks as repair but changes no item. Returns true
     * as soon as one candidate item is damaged.
     */
    private static boolean canRepair(PluginStart plugin, Player player, String mode) {
        boolean all = "all".equals(mode);
        if (all && !player.hasPermission("allium.repair.all")) { UtilitySupport.send(plugin, player, Messages.NO_PERMISSION, "{cmd}", "repair all"); return false; }
        if (UtilitySupport.isInventoryBusy(plugin, player)) { UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName()); return false; }
        PlayerInventory inventory = player.getInventory(); ItemStack[] source = all ? inventory.getContents() : new ItemStack[] {inventory.getItemInMainHand()};
        for (ItemStack original : source) if (!UtilitySupport.isAir(original) && original.getItemMeta() instanceof Damageable damageable && damageable.hasDamage()) return true;
        UtilitySupport.send(plugin, player, all ? Messages.UTILITY_REPAIR_NONE : Messages.REPAIR_HOLD_DAMAGED);
        return false;
    }

    private static boolean repair(PluginStart plugin, Player player, String mode) {
        boolean all = "all".equals(mode);
        if (all && !player.hasPermission("allium.repair.all")) { UtilitySupport.send(plugin, player, Messages.NO_PERMISSION, "{cmd}", "repair all"); return false; }
        if (UtilitySupport.isInventoryBusy(plugin, player)) { UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName()); return false; }
        PlayerInventory inventory = player.getInventory();
        ItemStack[] source = all ? inventory.getContents() : new ItemStack[] {inventory.getItemInMainHand()};
        // Keys are indexes into source. In all mode these match inventory slots; in hand mode the
        // only key is 0. Insertion order keeps the names list aligned with slot order.
        Map<Integer, ItemStack> replacements = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        for (int index = 0; index < source.length; index++) {
            ItemStack original = source[index];
            if (UtilitySupport.isAir(original) || !(original.getItemMeta() instanceof Damageable damageable) || !damageable.hasDamage()) continue;
            // getItemMeta hands back a copy, so the damage is reset on that meta and set on a
            // clone. The original stays untouched until its slot is replaced, and an item whose
            // meta is refused is skipped.
            ItemStack copy = original.clone(); damageable.setDamage(0);
            if (copy.setItemMeta(damageable)) { replacements.put(index, copy); names.add(UtilitySupport.itemName(original)); }
        }
        if (replacements.isEmpty()) { UtilitySupport.send(plugin, player, all ? Messages.UTILITY_REPAIR_NONE : Messages.REPAIR_HOLD_DAMAGED); return false; }
        // Hand mode writes back the entry at key 0. All mode writes each clone to its slot, so
        // damaged items in slots 0 and 36 give two setItem calls and a count of 2.
        if (all) replacements.forEach(inventory::setItem); else inventory.setItemInMainHand(replacements.get(0));
        UtilitySupport.send(plugin, player, all ? Messages.UTILITY_REPAIR_ALL : Messages.REPAIR_HELD, "{count}", Integer.toString(replacements.size()), "{items}", String.join(", ", names));
        // Only all mode is audited. A hand repair just sends its message.
        if (all) UtilitySupport.audit(plugin, player, "repair_all", "repaired=" + replacements.size());
        return true;
    }
}
