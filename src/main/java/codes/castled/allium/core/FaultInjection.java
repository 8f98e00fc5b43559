/*
 * Keeps process-wide counters of pending failures, keyed by point name. Callers at a point ask
 * trip whether to fail now, and tests arm and inspect the counters. The static methods all
 * delegate to one shared instance.
 */
package codes.castled.allium.core;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named failure points for tests.
 *
 * <p>All fault injection is inert unless the JVM is explicitly started with the
 * {@value #PROPERTY} system property. A test arms a finite number of failures
 * at a named point.
 */
public final class FaultInjection {

    public static final String PROPERTY = "allium.fault-injection";
    public static final String ITEM_STATE_WRITE = "item.state-write";
    public static final String SKULL_LOOKUP_SLOW = "skull.lookup-slow";
    public static final String SKULL_LOOKUP_HANG = "skull.lookup-hang";
    public static final String PREFERENCES_LOAD_SLOW = "preferences.load-slow";
    public static final String PREFERENCES_LOAD_FAIL = "preferences.load-fail";
    public static final String MODERATION_LOAD_SLOW = "moderation.load-slow";
    public static final String MODERATION_LOAD_FAIL = "moderation.load-fail";

    /**
     * Boolean.getBoolean is true only when the property equals true, ignoring case. It is read
     * once at class load, so setting it later has no effect.
     */
    private static final FaultInjection GLOBAL = new FaultInjection(Boolean.getBoolean(PROPERTY));

    private final boolean enabled;
    private final Map<String, AtomicInteger> armed = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> tripped = new ConcurrentHashMap<>();

    /**
     * Package-private, so code in the same package can build instances whose on or off state does
     * not depend on the property.
     */
    FaultInjection(boolean enabled) {
        this.enabled = enabled;
    }

    public static boolean enabled() {
        return GLOBAL.isEnabled();
    }

    /** Arms the next {@code count} calls at {@code point}; throws if the JVM was not started with the property. */
    public static void arm(String point, int count) {
        GLOBAL.armPoint(point, count);
    }

    /** Clears all configured failures and counters. */
    public static void reset() {
        GLOBAL.resetAll();
    }

    /** Returns how many times {@code point} has fired since it was last armed or reset. */
    public static int tripped(String point) {
        return GLOBAL.trippedCount(point);
    }

    /** Returns how many more failures are still armed at {@code point}. */
    public static int armed(String point) {
        return GLOBAL.armedCount(point);
    }

    /** Fires one configured failure at {@code point}, returning whether there was one. */
    public static boolean trip(String point) {
        return GLOBAL.tripPoint(point);
    }

    boolean isEnabled() {
        return enabled;
    }

    void armPoint(String point, int count) {
        Objects.requireNonNull(point, "point");
        if (!enabled) {
            throw new IllegalStateException("fault injection is off; start the JVM with -Dallium.fault-injection=true");
        }
        if (count < 0) {
            throw new IllegalArgumentException("count must be 0 or more");
        }
        // Re-arming replaces the remaining count and sets the trip counter back to zero. A count
        // of 0 is accepted and simply clears both for that point.
        armed.put(point, new AtomicInteger(count));
        tripped.put(point, new AtomicInteger());
    }

    void resetAll() {
        armed.clear();
        tripped.clear();
    }

    int trippedCount(String point) {
        AtomicInteger counter = tripped.get(point);
        return counter == null ? 0 : counter.get();
    }

    int armedCount(String point) {
        AtomicInteger counter = armed.get(point);
        return counter == null ? 0 : counter.get();
    }

    boolean tripPoint(String point) {
        // When off, trip always returns false and touches no map.
        if (!enabled) {
            return false;
        }
        AtomicInteger counter = armed.get(point);
        // getAndUpdate lowers the count atomically, never below 0, and returns the prior value, so
        // two concurrent callers can never both take the last armed failure. Example: after arm(p,
        // 2), trip returns true, true, then false, and tripped(p) is 2.
        if (counter != null && counter.getAndUpdate(remaining -> remaining > 0 ? remaining - 1 : 0) > 0) {
            tripped.computeIfAbsent(point, ignored -> new AtomicInteger()).incrementAndGet();
            return true;
        }
        return false;
    }
}
