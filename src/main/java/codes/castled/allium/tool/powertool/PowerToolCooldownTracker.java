/*
 * Keeps two in-memory maps of timestamps, both ConcurrentHashMaps: click guards holding the last
 * accepted click per player and trigger, and cooldowns holding an expiry time per string key. All
 * times come from the injected clock, which must count milliseconds because they are compared
 * against millisecond windows. Callers check remainingMillis before running an action and call
 * setCooldown afterwards; expired cooldowns are dropped lazily on read or in bulk by
 * cleanupExpired.
 */
package codes.castled.allium.tool.powertool;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks the short-window click guard (per player+trigger) and named cooldowns. State is
 * memory-only: a restart clears all cooldowns.
 *
 * <p>Cooldowns are keyed by {@link PowerToolCooldownScope} so they can be shared across players
 * and item copies when the declarer asks for that.
 */
public final class PowerToolCooldownTracker {

  private final LongSupplier clock;
  private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
  private final Map<String, Long> clickGuards = new ConcurrentHashMap<>();

  public PowerToolCooldownTracker(LongSupplier clock) {
    this.clock = clock;
  }

  /** Registers a trigger time for the click guard; returns false if another was within the guard window. */
  public boolean tryAcquireClickGuard(UUID playerId, PowerToolTrigger trigger, long guardMillis) {
    // A zero or negative window disables the guard without recording anything.
    if (guardMillis <= 0L) {
      return true;
    }
    long now = clock.getAsLong();
    String key = playerId + ":" + trigger.id();
    Long last = clickGuards.get(key);
    // A rejected click does not update the stored time, so the window runs from the last accepted
    // click: with a 100 ms guard, clicks at 1000, 1050 and 1100 are accepted, rejected and
    // accepted.
    if (last != null && now - last < guardMillis) {
      return false;
    }
    clickGuards.put(key, now);
    return true;
  }

  /** Returns the remaining cooldown in milliseconds, or 0 when the cooldown is inactive. */
  public long remainingMillis(UUID playerId, String toolId, @Nullable String instanceUuid,
                              PowerToolTrigger trigger, String actionId, PowerToolCooldownScope scope,
                              @Nullable String cooldownId) {
    String key = key(playerId, toolId, instanceUuid, trigger, actionId, scope, cooldownId);
    Long expiresAt = cooldowns.get(key);
    if (expiresAt == null) {
      return 0L;
    }
    long remaining = expiresAt - clock.getAsLong();
    if (remaining <= 0L) {
      // The two-argument remove deletes only if the value is still this expiry, so a cooldown
      // restarted concurrently is kept.
      cooldowns.remove(key, expiresAt);
      return 0L;
    }
    return remaining;
  }

  /** Starts (or restarts) a cooldown for the given scope. */
  public void setCooldown(UUID playerId, String toolId, @Nullable String instanceUuid,
                          PowerToolTrigger trigger, String actionId, PowerToolCooldownScope scope,
                          @Nullable String cooldownId, long millis) {
    if (millis <= 0L) {
      return;
    }
    cooldowns.put(key(playerId, toolId, instanceUuid, trigger, actionId, scope, cooldownId),
      clock.getAsLong() + millis);
  }

  /** Drops the player's click guards and player-scoped cooldowns. */
  public void clearPlayer(UUID playerId) {
    String prefix = playerId + ":";
    clickGuards.keySet().removeIf(key -> key.startsWith(prefix));
    String playerScopedPrefix = "player:" + playerId + ":";
    // Only PLAYER-scope keys carry this prefix; item and global cooldowns survive the player being
    // cleared.
    cooldowns.keySet().removeIf(key -> key.startsWith(playerScopedPrefix));
  }

  /** Removes expired cooldowns to bound memory. */
  public void cleanupExpired() {
    long now = clock.getAsLong();
    cooldowns.entrySet().removeIf(entry -> entry.getValue() <= now);
  }

  public void clearAll() {
    cooldowns.clear();
    clickGuards.clear();
  }

  static String key(UUID playerId, String toolId, @Nullable String instanceUuid, PowerToolTrigger trigger, String actionId,
                    PowerToolCooldownScope scope, @Nullable String cooldownId) {
    // A named cooldown-id is trimmed and lowercased, so Heal and heal share one timer; without it
    // the base is tool, trigger and action, giving for PLAYER scope player:<player
    // uuid>:wand:<trigger id>:<action id> for tool wand.
    String baseId = cooldownId == null || cooldownId.isBlank() ? toolId + ":" + trigger.id() + ":" + actionId
      : "id:" + cooldownId.trim().toLowerCase(Locale.ROOT);
    return switch (scope) {
      case PLAYER -> "player:" + playerId + ":" + baseId;
      // ITEM keys use the instance uuid, or the tool id when there is none, and always use trigger
      // and action rather than the cooldown-id.
      case ITEM -> "item:" + (instanceUuid == null || instanceUuid.isBlank() ? toolId : instanceUuid) + ":" + trigger.id() + ":" + actionId;
      case GLOBAL -> "global:" + baseId;
    };
  }
}
