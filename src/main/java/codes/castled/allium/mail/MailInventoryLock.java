/*
 * Holds a player's inventory still while a gift, kit or cheque operation has items in flight. Each
 * lock call adds one hold and each unlock removes one, so nested operations keep the inventory
 * locked until the last of them ends; clear drops every hold, as on quit. While any hold is on,
 * the registered listener cancels clicks, drags, drops, pickups and hand swaps by that player.
 */
package codes.castled.allium.mail;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

public final class MailInventoryLock implements Listener {

    /** Number of holds per player; a player is absent when no hold is on. */
    private final Map<UUID, Integer> holds = new ConcurrentHashMap<>();

    public void lock(Player player) {
        holds.merge(player.getUniqueId(), 1, Integer::sum);
    }

    public void unlock(Player player) {
        holds.computeIfPresent(player.getUniqueId(), (id, count) -> count > 1 ? count - 1 : null);
    }

    public void clear(Player player) {
        holds.remove(player.getUniqueId());
    }

    public boolean locked(Player player) {
        return player != null && holds.containsKey(player.getUniqueId());
    }

    private boolean locked(HumanEntity entity) {
        return entity != null && holds.containsKey(entity.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (locked(event.getWhoClicked())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (locked(event.getWhoClicked())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (locked(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player && locked(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        if (locked(event.getPlayer())) event.setCancelled(true);
    }
}
