/*
 * A cancellable Bukkit event that describes one protection check: who acts, the entity or spot
 * acted on, an action label and the triggering event. Listeners cancel it to deny the action. The
 * two constructors cover entity checks and location-only block checks.
 */
package codes.castled.allium.protection;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired after the integration hooks allow an action. Cancelling it denies the action,
 * so event listeners have the final veto.
 */
public final class AlliumProtectionCheckEvent extends Event implements Cancellable {
    /**
     * All instances share one static list. Bukkit looks listeners up through the static
     * getHandlerList, which returns this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    /**
     * This is null only when the location constructor was used.
     */
    private final @Nullable Entity target;
    private final @Nullable Location location;
    private final String action;
    private final @Nullable Event cause;
    /**
     * Starts false. Any listener may set or reset it, and the caller reads the final value after
     * dispatch.
     */
    private boolean cancelled;

    public AlliumProtectionCheckEvent(Player player, Entity target, String action, @Nullable Event cause) {
        this.player = Objects.requireNonNull(player, "player");
        this.target = Objects.requireNonNull(target, "target");
        // The location is taken from the target at construction, so later movement of the entity
        // does not change it.
        this.location = target.getLocation();
        this.action = Objects.requireNonNull(action, "action");
        this.cause = cause;
    }

    /** Block-context check — lets other plugins veto block breaks at this spot too. */
    public AlliumProtectionCheckEvent(Player player, Location atLocation, String action,
                                      @Nullable Event cause) {
        this.player = Objects.requireNonNull(player, "player");
        this.target = null;
        // There is no entity in this form, so getTarget returns null and only the location
        // describes the spot.
        this.location = Objects.requireNonNull(atLocation, "location");
        this.action = Objects.requireNonNull(action, "action");
        this.cause = cause;
    }

    public Player getPlayer() {
        return player;
    }

    public @Nullable Entity getTarget() {
        return target;
    }

    public @Nullable Location getLocation() {
        return location;
    }

    public String getAction() {
        return action;
    }

    public @Nullable Event getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
