/*
 * Holds the GodModeCompat that stores a player's god-mode flag as an integer under a plugin-scoped
 * persistent key and copies it to the player's invulnerable state. init must run before current(),
 * which throws until then, and calling init again replaces the instance.
 */
package codes.castled.allium.compat;

import codes.castled.allium.PluginStart;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class GodModeCompatProvider {

    /**
     * volatile so that an instance set by init is seen by threads that call current later.
     */
    private static volatile GodModeCompat current;

    private GodModeCompatProvider() {
    }

    public static void init(PluginStart plugin) {
        current = new StandardGodModeCompat(plugin);
    }

    public static GodModeCompat current() {
        GodModeCompat instance = current;
        if (instance == null) throw new IllegalStateException("GodModeCompatProvider has not been initialized");
        return instance;
    }

    private static final class StandardGodModeCompat implements GodModeCompat {

        private final NamespacedKey godModeKey;

        StandardGodModeCompat(PluginStart plugin) {
            this.godModeKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "godmode");
        }

        @Override
        public boolean isGodMode(Player player) {
            Integer value = player.getPersistentDataContainer().getOrDefault(godModeKey, PersistentDataType.INTEGER, 0);
            // Only a stored 1 counts as enabled, and an absent key reads as 0, which gives false.
            return value != null && value == 1;
        }

        @Override
        public void setGodMode(Player player, boolean enabled) {
            player.getPersistentDataContainer().set(godModeKey, PersistentDataType.INTEGER, enabled ? 1 : 0);
            player.setInvulnerable(enabled);
        }
    }
}
