/*
 * Defines the contract for one protection plugin integration, asked about entity interactions,
 * block breaks and claim presence.
 */
package codes.castled.allium.protection;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/** A protection plugin integration. A {@code null} decision means the hook has no opinion. */
public interface ProtectionHook {
    String name();

    /**
     * This may return null to abstain. ProtectionService skips null decisions and treats a thrown
     * exception as a deny.
     */
    ProtectionDecision checkEntityInteraction(Player player, Entity target, @Nullable Event cause);

    /** Can the player break a block at this exact spot? Defaults to allow — hooks that cannot
     *  answer abstain here rather than deny. */
    default ProtectionDecision checkBlockBreak(Player player, Location location, @Nullable Event cause) {
        return ProtectionDecision.allow();
    }

    /** Is there a claim here? A hook that cannot answer abstains (false); only a hook error is
     *  treated as claimed, by the service. */
    default boolean claimed(Location location) {
        return false;
    }
}
