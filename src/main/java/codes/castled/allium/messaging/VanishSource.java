/*
 * Pluggable vanish lookup for messaging and visibility checks. Only isVanished must be supplied;
 * hiddenFrom defaults to the server's own hide (Player#canSee) or a vanished target, and never
 * hides a player from themselves. METADATA is the fallback used when no moderation module is
 * installed: it reads the "vanished" metadata that vanish plugins publish, where any value reading
 * true is enough.
 */
package codes.castled.allium.messaging;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

@FunctionalInterface
public interface VanishSource {
    /** Reads the shared "vanished" metadata flag. */
    VanishSource METADATA = player -> {
        if (player == null) return false;
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value != null && value.asBoolean()) return true;
        }
        return false;
    };

    boolean isVanished(Player player);

    /** Whether target is hidden from viewer; a null side or a self-check is never hidden. */
    default boolean hiddenFrom(Player viewer, Player target) {
        if (viewer == null || target == null || viewer.equals(target)) return false;
        return !viewer.canSee(target) || isVanished(target);
    }
}
