/*
 * Holds mutable state for one player connection, created by ModGuard when monitoring begins and
 * dropped on quit. Its sets and maps keep the brands, channels and mods already seen, so repeats
 * are not matched again. findings and notifiedRules hold what was found and which rules already
 * alerted staff.
 */
package codes.castled.allium.modguard;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

final class ModGuardSession {
    final Player player;
    final UUID uuid;
    final String name;
    /**
     * Random per session, so two sessions for the same player still differ.
     */
    final UUID token = UUID.randomUUID();
    boolean started;
    boolean excluded;
    boolean accessScheduled;
    boolean alertScheduled;
    String brand = "unknown";
    final Set<String> brands = new LinkedHashSet<>();
    final Set<String> channels = new LinkedHashSet<>();
    final Map<String, Detection.Mod> mods = new LinkedHashMap<>();
    final Map<String, String> modSources = new LinkedHashMap<>();
    final Map<String, Detection.Finding> findings = new LinkedHashMap<>();
    final Set<String> notifiedRules = new HashSet<>();
    final List<String> queuedAlerts = new ArrayList<>();
    String probeStatus = "Join-only resource check not run";
    String lunarStatus = "Not available";
    /**
     * Start and message count of the current one-second rate-limit window; 0 means no window has
     * opened yet.
     */
    long windowStart;
    int windowCount;
    Instant joinedAt = Instant.now();

    ModGuardSession(Player player) {
        this.player = player;
        this.uuid = player.getUniqueId();
        this.name = player.getName();
    }
}
