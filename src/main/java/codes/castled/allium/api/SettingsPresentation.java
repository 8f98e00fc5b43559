/*
 * Opens settings and player-menu screens for a player. Only the one-argument open is required, so
 * the interface can be a lambda, while the screen and editor calls default to false.
 */
package codes.castled.allium.api;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Presents Allium's settings and player-menu screens. Each call answers whether it opened anything.
 */
@FunctionalInterface
public interface SettingsPresentation {

    /**
     * The player-menu screens that open(Player, Screen) can be asked to show.
     */
    enum Screen { HOMES, WARPS, SELL, POWERTOOLS }

    /** Opens Allium's global settings menu. */
    boolean open(Player player);

    /** Opens one player-menu screen. The default returns false. */
    default boolean open(Player player, Screen screen) { return false; }

    /**
     * Opens an editor with a preview item and initial lines, passing the result to {@code submit}. The default
     * returns false.
     */
    default boolean edit(Player player, String editor, ItemStack preview, List<String> initial,
                         Consumer<List<String>> submit) { return false; }
}
