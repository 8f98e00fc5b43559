/*
 * Throttles clicks per player by keeping the clock reading of each player's last accepted click in
 * a concurrent map and comparing every new reading against it. Callers ask tryAcquire once per
 * click and call forget when a player leaves.
 */
package codes.castled.allium.tool.disarmer;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Rate-limits clicks per player: a click is accepted only if the previous accepted click
 * of the same player lies at least the configured window in the past.
 */
public final class ClickGuard {

    private final long windowNanos;
    private final LongSupplier nanoClock;

    /** Last accepted click, in nanoseconds. */
    private final Map<UUID, Long> lastAccepted = new ConcurrentHashMap<>();

    /**
     * @param windowMillis minimum spacing between accepted clicks; {@code 0} disables it.
     * @param nanoClock    a clock in nanoseconds.
     */
    public ClickGuard(long windowMillis, LongSupplier nanoClock) {
        if (windowMillis < 0L) {
            throw new IllegalArgumentException("windowMillis must be >= 0; got " + windowMillis);
        }
        // The window is converted to nanoseconds once, so it can be compared directly with clock
        // readings; 200 ms becomes 200_000_000.
        this.windowNanos = windowMillis * 1_000_000L;
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
    }

    /**
     * Reports whether a click by {@code playerId} may run, recording it if so.
     *
     * <p>Only accepted clicks move the stamp; rejected ones leave it unchanged.
     */
    public boolean tryAcquire(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        long now = this.nanoClock.getAsLong();
        // A zero window accepts every click and never writes to the map.
        if (this.windowNanos == 0L) {
            return true;
        }
        Long last = this.lastAccepted.get(playerId);
        // Subtracting before comparing keeps the check correct even if clock values wrap. With a
        // 200 ms window and a stamp at 0, a click at 150 ms is refused and a click at 250 ms is
        // accepted.
        if (last != null && now - last < this.windowNanos) {
            return false;
        }
        this.lastAccepted.put(playerId, now);
        return true;
    }

    /** Forgets a player's stamp, for {@code PlayerQuitEvent}. */
    public void forget(UUID playerId) {
        this.lastAccepted.remove(playerId);
    }
}
