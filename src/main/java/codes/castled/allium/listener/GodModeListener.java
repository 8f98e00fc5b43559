/*
 * Cancels every damage event aimed at a player whose god-mode flag is set, so that damage the
 * invulnerable state lets through (the void, commands, plug-ins) does not reach them either.
 */
package codes.castled.allium.listener;

import codes.castled.allium.compat.GodModeCompatProvider;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public final class GodModeListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (GodModeCompatProvider.current().isGodMode(player)) {
            event.setCancelled(true);
        }
    }
}
