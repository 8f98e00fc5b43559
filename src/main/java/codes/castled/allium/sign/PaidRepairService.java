/*
 * Charges a player for repairing damaged items, either the held slot or every slot, through a
 * receipt-backed paid action. start checks permission, service readiness, busy state and an empty
 * cursor, then snapshots the inventory into a Plan of original and repaired stacks.
 * PaidActionService runs the request with a delivery callback that writes the repaired stacks only
 * if the inventory still matches the snapshot, then reports the final status through handleResult.
 * Receipts left by interrupted repairs are recovered for players online at enable and on each
 * join, and busy flags are cleared on quit.
 */
package codes.castled.allium.sign;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidActionOutcome;
import codes.castled.allium.economy.PaidActionResult;
import codes.castled.allium.economy.PaidActionService;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.message.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

public final class PaidRepairService implements Listener {
    /**
     * Fault names handed to the receipt spec as its after-reserve and after-save halt points.
     */
    public static final String FAULT_HALT_AFTER_RESERVE = "repair.halt-after-reserve";
    public static final String FAULT_HALT_AFTER_SAVE = "repair.halt-after-save";

    private final PluginStart plugin;
    private final PaidActionService actions;
    private final PaidActionService.ReceiptSpec receiptSpec;

    public PaidRepairService(PluginStart plugin) {
        this.plugin = plugin;
        // Every repair request and receipt recovery goes through this one action service and the
        // named bounded pool it is given.
        this.actions = new PaidActionService(plugin, plugin.getScheduler().boundedPool("Allium-PaidRepair", 1, 128));
        // New requests and recovery use the same spec, so a receipt saved by one repair can be
        // found again under this key after an interruption.
        this.receiptSpec = new PaidActionService.ReceiptSpec(
                "allium:repair_receipts",
                new NamespacedKey(PluginStart.bukkitPlugin(plugin), "repair_receipts"),
                FAULT_HALT_AFTER_RESERVE,
                FAULT_HALT_AFTER_SAVE);
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        // Players who are already online get no join event, so their pending receipts are
        // recovered here.
        for (Player player : plugin.getServer().getOnlinePlayers()) recover(player);
    }

    /**
     * Once the action service is closed, isClosed makes any further start call answer with the
     * repair-disabled message.
     */
    public void close() {
        actions.close();
        HandlerList.unregisterAll(this);
    }

    public boolean busy(Player player) {
        return actions.busy(player);
    }

    /**
     * Convenience overload whose sign check always passes.
     */
    public void start(Player player, String mode, Money price) {
        start(player, mode, price, () -> true);
    }

    /**
     * A mode of "all" covers every damaged slot and needs allium.repair.all as well; any other
     * mode repairs only the held slot.
     */
    public void start(Player player, String mode, Money price, BooleanSupplier sign) {
        boolean all = "all".equals(mode);
        if (!player.hasPermission("allium.repair")
                || (all && !player.hasPermission("allium.repair.all"))) {
            plugin.getMessageManager().send(player, Messages.NO_PERMISSION, "{cmd}", all ? "repair all" : "repair");
            return;
        }
        if (actions.isClosed() || !PaidWorkflowSupport.ready(plugin)) {
            plugin.getMessageManager().send(player, Messages.SIGN_PAID_REPAIR_DISABLED);
            return;
        }
        // The cursor must be empty here, and delivery checks it again before writing any stack.
        if (busy(player) || UtilitySupport.isInventoryBusy(plugin, player) || !emptyCursor(player)) {
            plugin.getMessageManager().send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}",
                    player.getName());
            return;
        }
        Plan plan = plan(player, all);
        // Nothing is reserved or charged when no slot qualifies.
        if (plan.replacements.isEmpty()) {
            plugin.getMessageManager().send(player, all
                    ? Messages.UTILITY_REPAIR_NONE
                    : Messages.REPAIR_HOLD_DAMAGED);
            return;
        }

        // A fresh id per attempt makes the fingerprint unique to this operation; it combines the
        // kind, the id, the player id, the price in minor units and the mode.
        UUID operationId = UUID.randomUUID();
        // The price is formatted once so that every result message shows the same text.
        String formattedPrice = EconomyDisplay.read(plugin.getConfig()).format(price);
        String fingerprint = EconomyReservations.fingerprint("REPAIR", operationId.toString(),
                player.getUniqueId().toString(), Long.toString(price.minor()), mode);
        actions.executeReceiptBacked(new PaidActionService.ReceiptRequest(
                EconomyReservations.Kind.REPAIR,
                operationId,
                player,
                price,
                fingerprint,
                "Paid repair",
                receiptSpec,
                sign,
                precaptureAllowed -> {
                    // The inventory may change between planning and delivery, so precapture
                    // permission, the snapshot and the cursor are all checked again. A failure
                    // returns refused("changed"), which handleResult reports with
                    // SIGN_REPAIR_CHANGED when the status comes back RELEASED.
                    if (precaptureAllowed.getAsBoolean() && stillPlanned(player, plan) && emptyCursor(player)) {
                        PlayerInventory inventory = player.getInventory();
                        plan.replacements.forEach(inventory::setItem);
                        return PaidActionOutcome.delivered();
                    }
                    return PaidActionOutcome.refused("changed");
                },
                result -> handleResult(player, plan, price, formattedPrice, result)));
    }

    private void handleResult(Player player, Plan plan, Money price, String formattedPrice, PaidActionResult result) {
        // Maps each workflow status to exactly one player message; only CAPTURED also writes an
        // audit entry.
        switch (result.status()) {
            case UNAVAILABLE -> plugin.getMessageManager().send(player, Messages.SIGN_PAID_REPAIR_DISABLED);
            case BUSY -> {
                // The detail string separates a full worker queue (an economy-busy message) from
                // other busy causes (the inventory-busy message).
                if ("worker queue full".equals(result.detail())) {
                    plugin.getMessageManager().send(player, Messages.ECO_BUSY);
                } else {
                    plugin.getMessageManager().send(player, Messages.UTILITY_INVENTORY_BUSY,
                            "{player}", player.getName());
                }
            }
            case INSUFFICIENT_FUNDS -> plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_FUNDS,
                    "{price}", formattedPrice);
            case RESERVATION_REFUSED -> EconomyRuntime.sendRefusal(plugin, player, result.detail());
            case UNKNOWN_RESERVE -> {
                // Without an operation id there is nothing to show, so the player gets no message.
                if (result.unknownOperationId() != null) {
                    plugin.getMessageManager().send(player, Messages.ECO_UNKNOWN,
                            "{operation}", result.unknownOperationId().toString());
                }
            }
            case STORAGE_ERROR -> plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
            case RELEASED -> {
                // Releases for any other delivery outcome are silent.
                if (result.deliveryOutcome() instanceof PaidActionOutcome.Refused) {
                    plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_CHANGED,
                            "{price}", formattedPrice);
                }
            }
            case CAPTURE_DEFERRED -> plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_PENDING,
                    "{operation}", result.workflowId().toString());
            case CAPTURED -> {
                plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_PAID,
                        "{items}", String.join(", ", plan.names), "{price}", formattedPrice);
                // The audit records the workflow id, the number of repaired items and the price in
                // minor units.
                UtilitySupport.audit(plugin, player, "paid_repair", "workflow=" + result.workflowId()
                        + " items=" + plan.names.size() + " price=" + price.minor());
            }
            // Any remaining status sends nothing.
            default -> {
            }
        }
    }

    /**
     * Runs at MONITOR priority, after other handlers, to settle this player's interrupted repairs.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        recover(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Clears the busy flag so it does not outlive the session.
        actions.clearBusy(event.getPlayer().getUniqueId());
    }

    private void recover(Player player) {
        actions.recoverReceipts(player, EconomyReservations.Kind.REPAIR, receiptSpec, "Paid repair", result -> {
            // Settled counts both captured and released receipts; for example 2 captured and 1
            // released gives 3, and the message and log line appear only when the total is above
            // zero.
            int settled = result.captured() + result.released();
            if (settled > 0) {
                plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_RECOVERED,
                        "{captured}", Integer.toString(result.captured()),
                        "{released}", Integer.toString(result.released()));
                plugin.logger().info("Settled " + settled + " interrupted paid repair(s) for "
                        + player.getName() + ": " + result.captured() + " captured, "
                        + result.released() + " released.");
            }
        });
    }

    /**
     * Walks getContents by index and keeps only non-air stacks whose meta is Damageable with
     * damage. In held mode only the selected slot is inspected, so with slot 3 selected every
     * other index is skipped. In all mode the maps keep slots in ascending order.
     */
    private Plan plan(Player player, boolean allSlots) {
        PlayerInventory inventory = player.getInventory();
        Map<Integer, ItemStack> originals = new LinkedHashMap<>();
        Map<Integer, ItemStack> replacements = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        int selected = inventory.getHeldItemSlot();
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (!allSlots && slot != selected) continue;
            ItemStack item = contents[slot];
            if (item == null || item.getType().isAir()
                    || !(item.getItemMeta() instanceof Damageable damageable)
                    || !damageable.hasDamage()) continue;
            ItemStack replacement = item.clone();
            // The meta that was read, with damage set to zero, goes onto the clone; a slot whose
            // meta is rejected is skipped entirely.
            damageable.setDamage(0);
            if (!replacement.setItemMeta(damageable)) continue;
            // The stored clone keeps the snapshot separate from the stack object held in contents.
            originals.put(slot, item.clone());
            replacements.put(slot, replacement);
            names.add(UtilitySupport.itemName(item));
        }
        return new Plan(allSlots, originals, replacements, names);
    }

    /**
     * Every planned slot must still hold an equal stack. In held mode the selected slot must also
     * be one of the planned slots, so switching from planned slot 3 to slot 4 refuses delivery.
     */
    private static boolean stillPlanned(Player player, Plan plan) {
        PlayerInventory inventory = player.getInventory();
        for (Map.Entry<Integer, ItemStack> entry : plan.originals.entrySet()) {
            ItemStack current = inventory.getItem(entry.getKey());
            if (current == null || !current.equals(entry.getValue())) return false;
        }
        return plan.all || plan.originals.containsKey(inventory.getHeldItemSlot());
    }

    private static boolean emptyCursor(Player player) {
        // A null or air cursor both count as empty.
        ItemStack cursor = player.getItemOnCursor();
        return cursor == null || cursor.getType().isAir();
    }

    /**
     * Per-slot originals for the recheck, replacements to write, and display names for the paid
     * message and the audit count.
     */
    private record Plan(boolean all, Map<Integer, ItemStack> originals,
                        Map<Integer, ItemStack> replacements, List<String> names) {}
}
