/*
 * Forwards server events to ObliterateBehavior. Right-clicks into the air, on a block or on an
 * entity become use attempts; a use the behavior took up keeps the click from doing anything else.
 * Quits clear the quitter's per-tool state. The listener keeps no state of its own; every decision
 * is made by the behavior.
 */
package codes.castled.allium.tool.obliterator;

import java.util.Objects;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Routes Bukkit events to the shared {@link ObliterateBehavior} service.
 */
public final class ObliterateListener implements Listener {

    private final ObliterateBehavior behavior;

    public ObliterateListener(ObliterateBehavior behavior) {
        this.behavior = Objects.requireNonNull(behavior, "behavior");
    }

    /**
     * Right-clicks into the air or on a block. Ignored without a hand or when item use in the hand
     * is denied.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Not ignoreCancelled: a right-click into the air arrives cancelled; only an explicit DENY
        // on item use stops it.
        Action action = event.getAction();
        if ((action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK)
                || event.getHand() == null || event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        if (this.behavior.handleUse(event.getPlayer(), event.getHand())
                != ObliterateBehavior.Outcome.IGNORED) {
            // The tool was used (or refused), so the item does nothing else with this click.
            event.setUseItemInHand(Event.Result.DENY);
        }
    }

    /** Right-clicks on an entity. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (this.behavior.handleUse(event.getPlayer(), event.getHand())
                != ObliterateBehavior.Outcome.IGNORED) {
            event.setCancelled(true);
        }
    }

    /** Forgets the quitter's click and status stamps. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.behavior.forget(event.getPlayer().getUniqueId());
    }
}
