/*
 * Turns a player name into a head profile. resolve tries the online-player function first, then
 * the expiring LRU cache, then an in-flight future for the same lower-cased key, and only then
 * calls start, which spends a rate-limit slot and submits a worker task. The worker waits up to
 * timeoutMillis on remote, passes the profile through checked, stores it and completes the shared
 * future. Every failure path completes that same future with a degraded name-only result rather
 * than failing it. cache, expiry and recentLookups share this instance's monitor, inFlight has its
 * own lock, and stats only reads the atomic counters.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.scheduler.BoundedPools;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.bukkit.profile.PlayerProfile;

/**
 * Resolves a skull {@code owner:} into a {@link PlayerProfile}. This unit has <em>no</em>
 * dependency on the Bukkit scheduler; the remote lookups run on {@link BoundedPools#create}
 * and the result is handed to the caller through a {@link CompletableFuture} — delivered
 * on a worker — so the caller chooses where to continue.
 *
 * <p>Order of resolution: an online player's profile (no network); then a
 * name→profile cache; then the remote lookup with a bounded timeout; then — and only
 * then — a name-only head that always carries a {@code warning}.
 *
 * <p>In-flight lookups are coalesced per name, held results expire after a TTL, and
 * the cache is a small access-ordered LRU.
 */
public final class SkullProfiles implements AutoCloseable {

    /**
     * A resolved head plus the reason one could not be resolved, if it could not.
     *
     * @param degraded the fallback or a profile without a skin was used instead of the skin.
     */
    public record Resolved(org.bukkit.profile.PlayerProfile profile, String warning, boolean degraded) {
        /**
         * A profile built this way carries no warning and is not degraded.
         */
        public Resolved(org.bukkit.profile.PlayerProfile profile) { this(profile, null, false); }
    }

    /** Operational counters; all monotonic. */
    public record Stats(long onlineHits, long cacheHits, long sharedLookups,
                        long remoteLookups, long resolved, long noSkin, long timeouts,
                        long failures, long rateLimited, long queueRejected) {}

    /**
     * The worker bounds the returned future with timeoutMillis, so a lookup that never completes
     * costs only that wait.
     */
    @FunctionalInterface
    public interface Lookup {
        /** Completes with the profile, or fails; never blocks the caller. */
        CompletableFuture<org.bukkit.profile.PlayerProfile> lookup(String name);
    }

    /** Delay before the slow-lookup fault completes with a name-only profile. */
    public static final long SLOW_FAULT_MILLIS = 2_000;

    /**
     * After a lookup that produced no usable skin, cache the miss for at most this long
     * (and no longer than {@code ttlMillis}) so a skinless owner is not re-fetched on
     * every render, while a miss still resolves again soon.
     */
    public static final long NO_SKIN_RETRY_MILLIS = 60_000;

    /**
     * Returns the online player for the trimmed name, or null; a non-null result skips the cache
     * and the network entirely.
     */
    private final Function<String, org.bukkit.entity.Player> onlinePlayers;
    /**
     * Builds the name-only profile used by fallback and by the slow fault.
     */
    private final Function<String, org.bukkit.profile.PlayerProfile> nameOnly;
    private final Lookup lookup;
    /**
     * How long a worker waits on remote before it reports a timeout.
     */
    private final long timeoutMillis;
    private final long ttlMillis;
    /**
     * Clamped to at least 1 in the constructor, so the cache always holds the newest entry.
     */
    private final int capacity;
    /**
     * Millisecond time source for cache deadlines and the one-minute lookup window.
     */
    private final LongSupplier clock;

    /**
     * Runs the blocking wait for each remote lookup; a rejected submit becomes a queueRejected
     * fallback.
     */
    private final ThreadPoolExecutor executor;
    /**
     * At most one pending future per lower-cased key; an entry leaves when its future completes.
     */
    private final Map<String, CompletableFuture<Resolved>> inFlight = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * One-element deadline array per cached key, written by store and removed on eviction or
     * expiry so it stays paired with cache.
     */
    private final Map<String, long[]> expiry = new java.util.concurrent.ConcurrentHashMap<>();

    /** name (lower-cased) → resolved profile, LRU-bounded; guarded by this instance. */
    private final Map<String, Resolved> cache;
    private final int maxLookupsPerMinute;
    private final java.util.function.Predicate<org.bukkit.profile.PlayerProfile> hasSkin;
    /**
     * Counts profiles that hasSkin rejected, whether they came from an online player or a remote
     * lookup.
     */
    private final AtomicLong noSkin = new AtomicLong();
    /**
     * Start times of admitted lookups inside the last minute, oldest first; guarded by this
     * instance's monitor.
     */
    private final java.util.ArrayDeque<Long> recentLookups = new java.util.ArrayDeque<>();
    private final AtomicLong onlineHits = new AtomicLong();
    private final AtomicLong cacheHits = new AtomicLong();
    private final AtomicLong sharedLookups = new AtomicLong();
    private final AtomicLong remoteLookups = new AtomicLong();
    private final AtomicLong resolvedCount = new AtomicLong();
    private final AtomicLong timeouts = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    private final AtomicLong rateLimited = new AtomicLong();
    private final AtomicLong queueRejected = new AtomicLong();

    /** Name of the lookup pool. */
    public static final String POOL_NAME = "Allium-SkullLookup";

    /** Remote lookups in flight at once; bounds worker threads and outbound fetches. */
    public static final int POOL_THREADS = 2;

    /** Queued lookups beyond the running set before new requests fall back. */
    public static final int POOL_QUEUE = 32;

    /**
     * No rate limit, and every profile counts as having a skin.
     */
    public SkullProfiles(Function<String, org.bukkit.entity.Player> onlinePlayers,
                         Function<String, org.bukkit.profile.PlayerProfile> nameOnly, Lookup lookup,
                         long timeoutMillis, long ttlMillis, int capacity, LongSupplier clock) {
        this(onlinePlayers, nameOnly, lookup, timeoutMillis, ttlMillis, capacity, clock, 0,
                profile -> true);
    }

    public SkullProfiles(Function<String, org.bukkit.entity.Player> onlinePlayers,
                         Function<String, org.bukkit.profile.PlayerProfile> nameOnly, Lookup lookup,
                         long timeoutMillis, long ttlMillis, int capacity, LongSupplier clock,
                         int maxLookupsPerMinute) {
        this(onlinePlayers, nameOnly, lookup, timeoutMillis, ttlMillis, capacity, clock,
                maxLookupsPerMinute, profile -> true);
    }

    /**
     * The pool created here belongs to this instance and is shut down by close.
     */
    public SkullProfiles(Function<String, org.bukkit.entity.Player> onlinePlayers,
                         Function<String, org.bukkit.profile.PlayerProfile> nameOnly, Lookup lookup,
                         long timeoutMillis, long ttlMillis, int capacity, LongSupplier clock,
                         int maxLookupsPerMinute, java.util.function.Predicate<org.bukkit.profile.PlayerProfile> hasSkin) {
        this(onlinePlayers, nameOnly, lookup, timeoutMillis, ttlMillis, capacity, clock,
                maxLookupsPerMinute, hasSkin,
                BoundedPools.create(POOL_NAME, POOL_THREADS, POOL_QUEUE));
    }

    /**
     * @param maxLookupsPerMinute cap on remote lookups started per rolling minute;
     *        {@code <= 0} disables the limit. Requests beyond the cap fall back to a
     *        name-only head.
     * @param hasSkin eligibility of a resolved profile for a skin. A profile without
     *        textures is degraded and is cached with a <em>short</em> expiry only.
     */
    public SkullProfiles(Function<String, org.bukkit.entity.Player> onlinePlayers,
                         Function<String, org.bukkit.profile.PlayerProfile> nameOnly, Lookup lookup,
                         long timeoutMillis, long ttlMillis, int capacity, LongSupplier clock,
                         int maxLookupsPerMinute, java.util.function.Predicate<org.bukkit.profile.PlayerProfile> hasSkin,
                         ThreadPoolExecutor executor) {
        this.maxLookupsPerMinute = maxLookupsPerMinute;
        this.hasSkin = Objects.requireNonNull(hasSkin, "hasSkin");
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
        this.nameOnly = Objects.requireNonNull(nameOnly, "nameOnly");
        this.lookup = Objects.requireNonNull(lookup, "lookup");
        this.timeoutMillis = timeoutMillis;
        this.ttlMillis = ttlMillis;
        // A capacity of 0 or less still keeps one entry.
        this.capacity = Math.max(1, capacity);
        this.clock = Objects.requireNonNull(clock, "clock");
        // The third argument makes the map access-ordered, so get moves a key to the end and the
        // eldest is the least recently used. removeEldestEntry runs after each put; with capacity
        // 2, a third name evicts whichever of the first two was read least recently.
        this.cache = new java.util.LinkedHashMap<String, Resolved>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, Resolved> eldest) {
                boolean evict = size() > SkullProfiles.this.capacity;
                // Drops the evicted key's deadline as well, so expiry holds no names that are no
                // longer cached.
                if (evict) SkullProfiles.this.expiry.remove(eldest.getKey());
                return evict;
            }
        };
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    /**
     * Resolve {@code owner} to a profile, completing the returned future with a resolved
     * profile (or the name-only fallback). Safe to call from the server thread.
     */
    public CompletableFuture<Resolved> resolve(String owner) {
        // A null owner throws NullPointerException here.
        String trimmed = owner.trim();
        // Only 1 to 16 letters, digits or underscores pass after trimming: " Steve " becomes
        // "Steve", while "a-b" throws synchronously instead of returning a failed future.
        if (!trimmed.matches("[A-Za-z0-9_]{1,16}")) {
            throw new ItemBuildException("owner: '" + owner + "' is not a valid player name");
        }
        // 1. An online player already has a fully-resolved profile — no network.
        org.bukkit.entity.Player online = onlinePlayers.apply(trimmed);
        if (online != null) {
            onlineHits.incrementAndGet();
            // An online profile still passes through checked, so a skinless one comes back
            // degraded, and it is never cached.
            return CompletableFuture.completedFuture(checked(trimmed, online.getPlayerProfile()));
        }
        // Lower-casing with Locale.ROOT makes "Steve" and "steve" share a cache entry and an
        // in-flight lookup; the trimmed original casing still goes to the lookup and to messages.
        String key = trimmed.toLowerCase(java.util.Locale.ROOT);
        // 2. A recently-resolved name is served from the held cache.
        Resolved hit = cached(key);
        if (hit != null) {
            cacheHits.incrementAndGet();
            return CompletableFuture.completedFuture(hit);
        }
        // 3. Coalesce: if a lookup for this name is already in flight, share it.
        CompletableFuture<Resolved> future;
        // The check and the put happen under one lock, so two concurrent callers for the same key
        // cannot both start a lookup.
        synchronized (inFlight) {
            CompletableFuture<Resolved> running = inFlight.get(key);
            if (running != null) {
                sharedLookups.incrementAndGet();
                return running;
            }
            future = new CompletableFuture<>();
            inFlight.put(key, future);
        }
        // The two-argument remove deletes the mapping only if it still points at this future. The
        // hook is registered before start, so a future that start completes at once (rate limit or
        // queue rejection) is removed as well.
        future.whenComplete((r, ex) -> inFlight.remove(key, future));
        start(trimmed, key, future);
        return future;
    }

    /** Admits a remote lookup against the per-minute budget (disabled by default). */
    private synchronized boolean admitLookup() {
        // A limit of zero or less admits every lookup.
        if (maxLookupsPerMinute <= 0) return true;
        long now = clock.getAsLong();
        // Sliding window: timestamps 60000 ms old or older are dropped. With a cap of 2 and
        // lookups at 0 and 10000, a third at 59000 is refused; at 60000 the first stamp is dropped
        // and the lookup is admitted.
        while (!recentLookups.isEmpty() && recentLookups.peekFirst() <= now - 60_000L) {
            recentLookups.pollFirst();
        }
        if (recentLookups.size() >= maxLookupsPerMinute) return false;
        // The slot is spent at admission, even if the pool then rejects the task or the lookup
        // fails.
        recentLookups.addLast(now);
        return true;
    }

    private void start(String trimmed, String key, CompletableFuture<Resolved> future) {
        // Fallbacks are never stored, so the next resolve for this name tries again.
        if (!admitLookup()) {
            rateLimited.incrementAndGet();
            future.complete(fallback(trimmed, "the limit of " + maxLookupsPerMinute
                    + " profile lookups per minute was reached"));
            return;
        }
        // The counter rises before the submit, so a rejected task counts in both remoteLookups and
        // queueRejected.
        remoteLookups.incrementAndGet();
        try {
            executor.execute(() -> {
                try {
                    org.bukkit.profile.PlayerProfile profile =
                            remote(trimmed).get(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (profile == null) {
                        failures.incrementAndGet();
                        future.complete(fallback(trimmed, "no profile was found"));
                        return;
                    }
                    Resolved resolved = checked(trimmed, profile);
                    // The result is stored before the future completes, so a caller reacting to
                    // completion and resolving again hits the cache. Only this path writes the
                    // cache, and skinless profiles get the short expiry.
                    store(key, resolved);
                    resolvedCount.incrementAndGet();
                    future.complete(resolved);
                } catch (java.util.concurrent.TimeoutException e) {
                    timeouts.incrementAndGet();
                    future.complete(fallback(trimmed, "the lookup timed out after " + timeoutMillis + " ms"));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which close sets on running workers through
                    // shutdownNow.
                    Thread.currentThread().interrupt();
                    failures.incrementAndGet();
                    future.complete(fallback(trimmed, "the lookup was interrupted"));
                } catch (Exception e) {
                    failures.incrementAndGet();
                    // get wraps a failed lookup in ExecutionException, so it is unwrapped to let
                    // the warning name the lookup's own exception class.
                    Throwable cause = e instanceof java.util.concurrent.ExecutionException && e.getCause() != null
                            ? e.getCause() : e;
                    future.complete(fallback(trimmed,
                            "the lookup failed (" + cause.getClass().getSimpleName() + ")"));
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // The bounded pool is full.
            queueRejected.incrementAndGet();
            future.complete(fallback(trimmed, "too many skull lookups are queued"));
        }
    }

    /**
     * Each counter is read separately, so the snapshot is not atomic across fields.
     */
    public Stats stats() {
        return new Stats(onlineHits.get(), cacheHits.get(), sharedLookups.get(),
                remoteLookups.get(), resolvedCount.get(), noSkin.get(), timeouts.get(),
                failures.get(), rateLimited.get(), queueRejected.get());
    }

    /**
     * A profile that fails hasSkin is kept but marked degraded with a warning, and it is counted
     * in noSkin.
     */
    private Resolved checked(String name, org.bukkit.profile.PlayerProfile profile) {
        if (hasSkin.test(profile)) return new Resolved(profile);
        noSkin.incrementAndGet();
        return new Resolved(profile, "the skin for " + name + " could not be resolved (the server"
                + " returned a profile without one; an offline-mode server resolves names to offline"
                + " profiles)", true);
    }

    /**
     * The remote lookup result. The hanging and slow stubs are test hooks, each gated by
     * {@link codes.castled.allium.core.FaultInjection}.
     */
    private CompletableFuture<org.bukkit.profile.PlayerProfile> remote(String name) {
        // This future never completes, so the worker always takes the timeout path.
        if (codes.castled.allium.core.FaultInjection.trip("skull.lookup-hang")) {
            return new CompletableFuture<>();
        }
        // Completes with a name-only profile after 2000 ms. A timeoutMillis below that times out;
        // otherwise the profile passes through checked and is stored.
        if (codes.castled.allium.core.FaultInjection.trip("skull.lookup-slow")) {
            return new CompletableFuture<org.bukkit.profile.PlayerProfile>()
                    .completeOnTimeout(nameOnly.apply(name), SLOW_FAULT_MILLIS,
                            java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return lookup.lookup(name);
    }

    /**
     * Always degraded, and always built from the name alone.
     */
    private Resolved fallback(String name, String reason) {
        return new Resolved(nameOnly.apply(name),
                "the skin for " + name + " could not be resolved (" + reason + ")", true);
    }

    private synchronized Resolved cached(String key) {
        long[] exp = expiry.get(key);
        // An entry expires only once its deadline is strictly before now: stored at 1000 with a
        // 500 ms TTL, it is still served at 1500 and dropped at 1501.
        if (exp != null && exp[0] < clock.getAsLong()) {
            cache.remove(key);
            expiry.remove(key);
            return null;
        }
        // The get also moves the key to the most-recent end of the LRU order.
        return cache.get(key);
    }

    private synchronized void store(String key, Resolved resolved) {
        cache.put(key, resolved);
        // Degraded results keep at most 60 s: a 300000 ms TTL gives a skinless profile 60000 ms,
        // while a 30000 ms TTL keeps 30000.
        long ttl = resolved.degraded() ? Math.min(ttlMillis, NO_SKIN_RETRY_MILLIS) : ttlMillis;
        expiry.put(key, new long[]{clock.getAsLong() + ttl});
    }

    /** Live cache occupancy. */
    public int cachedCount() {
        // The lock is needed because the LinkedHashMap is not thread-safe and cached and store
        // also lock this monitor.
        synchronized (this) {
            return cache.size();
        }
    }

    @Override
    public void close() {
        // Running workers are interrupted and complete their futures with the interrupted
        // fallback; tasks still queued are removed without running, and their futures complete
        // with a name-only fallback here.
        executor.shutdownNow();
        for (Map.Entry<String, CompletableFuture<Resolved>> entry : new java.util.ArrayList<>(inFlight.entrySet())) {
            entry.getValue().complete(fallback(entry.getKey(), "the resolver was closed"));
        }
    }
}
