/*
 * Forwards server events to DisarmBehavior. Right-clicks on entities and into the air become use
 * attempts, and item pickups by blocked mobs are cancelled. Slot changes, hand swaps, joins and
 * inventory opens refresh the displayed item, and quits clear per-player stamps. The listener
 * keeps no state of its own; every decision is made by the service.
 */
package codes.castled.allium.tool.disarmer;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/**
 * Routes Bukkit events to the shared {@link DisarmBehavior} service.
 */
public final class DisarmListener implements Listener {

    private final DisarmBehavior service;

    public DisarmListener(DisarmBehavior service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    /** Right-clicks on an entity. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Because of ignoreCancelled, a cancelled entity interaction never reaches the service.
        this.service.handleEntityInteraction(event.getPlayer(), event.getRightClicked(),
                event.getHand(), event, event);
    }

    /**
     * Right-clicks into the air. Ignored without a hand or when item use in the hand is
     * denied.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteractAir(PlayerInteractEvent event) {
        // This handler is not ignoreCancelled, so it runs for cancelled events too; only an
        // explicit DENY on item use stops it. Other actions and a null hand return early.
        if (event.getAction() != Action.RIGHT_CLICK_AIR || event.getHand() == null
                || event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        this.service.handleAirUse(event.getPlayer(), event.getHand());
    }

    /** Stops non-player entities from picking up items while they are blocked. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Players are never blocked here; only non-player entities that the pickup tracker reports
        // as blocked lose the pickup. HIGHEST priority lets earlier handlers decide first.
        if (!(event.getEntity() instanceof Player)
                && this.service.pickups().isBlocked(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /** Refreshes the item in the newly selected slot. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent event) {
        // Uses the new slot index, so the item about to be held is the one refreshed.
        this.service.refreshSlot(event.getPlayer(), event.getNewSlot());
    }

    /** Refreshes both swapped items. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        // Each hand's item is replaced only when refreshVisual returns a value; otherwise the swap
        // proceeds unchanged.
        this.service.refreshVisual(event.getMainHandItem()).ifPresent(event::setMainHandItem);
        this.service.refreshVisual(event.getOffHandItem()).ifPresent(event::setOffHandItem);
    }

    /** Refreshes a joining player's whole inventory. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Join events cannot be cancelled, so no ignoreCancelled flag is set here; all slots are
        // refreshed.
        this.service.refreshInventory(event.getPlayer());
    }

    /** Refreshes a player's inventory when they open an inventory view. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        // Only viewers that are players are refreshed.
        if (event.getPlayer() instanceof Player player) {
            this.service.refreshInventory(player);
        }
    }

    /** Forgets the quitter's click and status stamps. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.service.forget(event.getPlayer().getUniqueId());
    }
}
