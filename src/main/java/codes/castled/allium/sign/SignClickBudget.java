/*
 * Per-player click throttle: admit first refuses clicks too close to the last admitted one, then
 * counts the click against a one-second fixed window. Each player's state is stored as an
 * immutable Window that is replaced under the instance lock.
 */
package codes.castled.allium.sign;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A tiny per-player throttle on interactive-sign events.
 *
 * <ul>
 *   <li>Clicks less than {@value #DUPLICATE_SUPPRESSION_NANOS} ns after the last admitted
 *       click are suppressed as duplicate dispatches.</li>
 *   <li>Within a {@value #WINDOW_NANOS} ns burst window, at most the given limit of clicks
 *       is admitted.</li>
 * </ul>
 * {@link #forget} drops a player's window. Rejected clicks do not extend the
 * suppression window.
 */
public final class SignClickBudget {
    private static final long DUPLICATE_SUPPRESSION_NANOS = 50_000_000L;
    private static final long WINDOW_NANOS = 1_000_000_000L;
    /**
     * lastAttempt records only admitted clicks, because rejected ones return before the put.
     */
    private record Window(long start, int count, long lastAttempt) {}

    private final Map<UUID, Window> windows = new HashMap<>();

    /** Whether the player may act now, taking one click from their window when so. */
    public synchronized boolean admit(UUID player, long now, int limit) {
        // Suppress duplicate dispatches first, before the burst window is considered.
        Window existing = windows.get(player);
        if (existing != null && now - existing.lastAttempt() < DUPLICATE_SUPPRESSION_NANOS) {
            return false;
        }
        // Then count the click against the current burst window, starting a new one when expired.
        Window current = existing == null || now - existing.start() >= WINDOW_NANOS
                ? new Window(now, 0, Long.MIN_VALUE) : existing;
        // For example, with limit 3, clicks at 0, 60 and 120 ms fill the window, a click at 180 ms
        // is refused, and one at 1000 ms starts a new window. A limit of zero or less refuses
        // every click.
        if (current.count() >= limit) {
            return false;
        }
        windows.put(player, new Window(current.start(), current.count() + 1, now));
        return true;
    }

    /** Drops a player's window. */
    public synchronized void forget(UUID player) {
        windows.remove(player);
    }
}
