/*
 * Reads and writes a player's respawn location through methods that are looked up once by
 * reflection when the class loads, so the same code works with whichever of the two method names
 * the server API offers. Both accessors turn a missing method, a world-less location or any thrown
 * error into null or false rather than an exception.
 */
package codes.castled.allium.travel;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** Reflective access to the respawn location, falling back to the bed-spawn methods. */
final class RespawnPoints {
    /**
     * Both lookups are resolved once at class load and are null when no name is found, which makes
     * of always return null and set always return false.
     */
    private static final Method GETTER = findGetter();
    private static final Method SETTER = findSetter();

    private RespawnPoints() {}

    private static Method findGetter() {
        // The respawn name is tried first, and the bed-spawn name is used only when it is absent.
        for (String name : new String[] {"getRespawnLocation", "getBedSpawnLocation"}) {
            try {
                return OfflinePlayer.class.getMethod(name);
            } catch (NoSuchMethodException ignored) {
                // Try the next method name.
            }
        }
        return null;
    }

    private static Method findSetter() {
        for (String name : new String[] {"setRespawnLocation", "setBedSpawnLocation"}) {
            try {
                // The setter is looked up on Player, not OfflinePlayer, and must take a Location
                // and a boolean.
                return Player.class.getMethod(name, Location.class, boolean.class);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    @Nullable
    static Location of(OfflinePlayer player) {
        if (GETTER == null || player == null) return null;
        try {
            Object location = GETTER.invoke(player);
            // A location whose world is null is treated as no respawn point.
            return location instanceof Location value && value.getWorld() != null ? value : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    static boolean set(org.bukkit.entity.Player player, Location location) {
        if (SETTER == null || player == null || location == null || location.getWorld() == null) return false;
        try {
            // True is always passed as the boolean argument.
            SETTER.invoke(player, location, true);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
