/*
 * Holds one copied lore list per player UUID, kept in memory; put stores an immutable copy that
 * replaces any earlier one, and get is empty until a copy exists. When registered, the quit
 * handler forgets that player's entry.
 */
package codes.castled.allium.command.essentials;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class LoreClipboard implements Listener {
    private final Map<UUID, List<String>> copied = new HashMap<>();

    public void put(UUID player, List<String> lore) {
        copied.put(player, List.copyOf(lore));
    }

    public Optional<List<String>> get(UUID player) {
        return Optional.ofNullable(copied.get(player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        copied.remove(event.getPlayer().getUniqueId());
    }
}
