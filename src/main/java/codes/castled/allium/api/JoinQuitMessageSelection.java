/*
 * Looks up which join or quit message template applies to a player for the given mode.
 */
package codes.castled.allium.api;

import org.bukkit.entity.Player;

/**
 * Returns the selected join/quit message template for a player.
 */
public interface JoinQuitMessageSelection {

    Selection selected(Player player, String mode);

    record Selection(String template) {}
}
