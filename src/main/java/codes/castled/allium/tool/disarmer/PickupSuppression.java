/*
 * Keeps a pickup-blocked-until timestamp in an entity's persistent data. block writes now plus a
 * duration, and isBlocked compares the stored value with the same injected clock, removing the
 * entry once it has expired or can't be read as a long.
 */
package codes.castled.allium.tool.disarmer;

import java.util.Objects;
import java.util.function.LongSupplier;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** PDC timestamp that prevents disarmed weapons from being picked up again immediately. */
public final class PickupSuppression {
    static final NamespacedKey BLOCKED_UNTIL = new NamespacedKey("allium", "disarmer_pickup_blocked_until");

    private final LongSupplier clock;

    public PickupSuppression(LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public void block(Entity entity, long durationMillis) {
        long until = this.clock.getAsLong() + durationMillis;
        // If the sum overflows to a negative value, the block is stored as Long.MAX_VALUE instead.
        entity.getPersistentDataContainer().set(BLOCKED_UNTIL, PersistentDataType.LONG, until < 0L ? Long.MAX_VALUE : until);
    }

    public boolean isBlocked(Entity entity) {
        PersistentDataContainer data = entity.getPersistentDataContainer();
        Long until;
        try {
            until = data.get(BLOCKED_UNTIL, PersistentDataType.LONG);
        } catch (IllegalArgumentException ignored) {
            data.remove(BLOCKED_UNTIL);
            return false;
        }
        if (until == null) return false;
        // The block ends at the stored instant itself, not just after it.
        if (this.clock.getAsLong() >= until) {
            data.remove(BLOCKED_UNTIL);
            return false;
        }
        return true;
    }
}
