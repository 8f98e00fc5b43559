/*
 * Turns server events into powertool triggers for PowerToolBehavior: clicks (with their shift
 * variants while sneaking), hand swaps, drops, block breaks, entity clicks, hits, eating and
 * fishing. Each handler names the hand the tool sits in and how a changed stack is put back. The
 * listener keeps no state of its own; quits clear the quitter's cooldowns.
 */
package codes.castled.allium.tool.powertool;

import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Routes Bukkit events to the shared {@link PowerToolBehavior}.
 */
public final class PowerToolListener implements Listener {

    private final PowerToolBehavior behavior;

    public PowerToolListener(PowerToolBehavior behavior) {
        this.behavior = Objects.requireNonNull(behavior, "behavior");
    }

    /**
     * Left and right clicks; sneaking selects the shift variant. Not ignoreCancelled, since a
     * click into the air arrives cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        boolean left = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        boolean right = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        if ((!left && !right) || event.getHand() == null) {
            return;
        }
        Player player = event.getPlayer();
        boolean off = event.getHand() == EquipmentSlot.OFF_HAND;
        boolean sneaking = player.isSneaking();
        PowerToolTrigger trigger = left ? (sneaking ? PowerToolTrigger.SHIFT_LEFT : PowerToolTrigger.LEFT)
                : (sneaking ? PowerToolTrigger.SHIFT_RIGHT : PowerToolTrigger.RIGHT);
        behavior.fire(player, held(player, off), hand(off), trigger, event.getClickedBlock(), null, event,
                null, writeBack(player, off));
    }

    /** The item moving to the off hand is the one that was in the main hand. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        behavior.fire(player, player.getInventory().getItemInMainHand(), PowerToolBehavior.HAND_MAIN,
                PowerToolTrigger.SWAP, null, null, event, null, writeBack(player, false));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        behavior.fire(event.getPlayer(), event.getItemDrop().getItemStack(), PowerToolBehavior.HAND_MAIN,
                PowerToolTrigger.DROP, null, null, event, null, stack -> {
                    if (stack == null) {
                        event.getItemDrop().remove();
                    } else {
                        event.getItemDrop().setItemStack(stack);
                    }
                });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Blocks broken by a running tree_fell action are not new triggers.
        if (behavior.actions().isBreakingFor(player.getUniqueId())) {
            return;
        }
        behavior.fire(player, held(player, false), PowerToolBehavior.HAND_MAIN, PowerToolTrigger.ON_BREAK,
                event.getBlock(), null, event, null, writeBack(player, false));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        boolean off = event.getHand() == EquipmentSlot.OFF_HAND;
        behavior.fire(player, held(player, off), hand(off), PowerToolTrigger.ON_INTERACT_ENTITY, null,
                event.getRightClicked(), event, null, writeBack(player, off));
    }

    /** Only direct hits by a player count. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        behavior.fire(player, held(player, false), PowerToolBehavior.HAND_MAIN, PowerToolTrigger.ON_HIT, null,
                event.getEntity(), event, null, writeBack(player, false));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        boolean off = !event.getItem().isSimilar(player.getInventory().getItemInMainHand())
                && event.getItem().isSimilar(player.getInventory().getItemInOffHand());
        behavior.fire(player, held(player, off), hand(off), PowerToolTrigger.ON_CONSUME, null, null, event,
                null, writeBack(player, off));
    }

    /** A rod in the main hand wins; otherwise the off hand's item is used. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        Player player = event.getPlayer();
        ItemStack main = player.getInventory().getItemInMainHand();
        boolean off = main == null || main.getType() != Material.FISHING_ROD;
        boolean ran = behavior.fire(player, held(player, off), hand(off), PowerToolTrigger.ON_FISH, null,
                event.getCaught(), event, event.getState().name(), writeBack(player, off));
        // A cancelled fish event leaves no hook behind.
        if (ran && event.isCancelled() && event.getHook() != null) {
            event.getHook().remove();
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        behavior.forget(event.getPlayer().getUniqueId());
    }

    private static ItemStack held(Player player, boolean off) {
        return off ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
    }

    private static String hand(boolean off) {
        return off ? PowerToolBehavior.HAND_OFF : PowerToolBehavior.HAND_MAIN;
    }

    private static Consumer<ItemStack> writeBack(Player player, boolean off) {
        return stack -> {
            if (off) {
                player.getInventory().setItemInOffHand(stack);
            } else {
                player.getInventory().setItemInMainHand(stack);
            }
        };
    }
}
