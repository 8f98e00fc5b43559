/*
 * Keeps one in-memory session per online player, keyed by UUID. Each session holds the confirmed
 * stored row and a queue of writes not yet answered. begin replaces any earlier session, assigns
 * it a new generation number and starts an asynchronous load. Every load or retry result is
 * checked under the session's lock against the map's current entry, so a result for a replaced or
 * ended session is counted as stale and dropped. Failed loads are retried with the delays from
 * RetryPolicy, scheduled through the Delayer. Each write is queued before it is sent and removed
 * when the store answers. Counters gathered here feed stats.
 */
package codes.castled.allium.preference;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory preference models for online players.
 *
 * <p>Lifecycle per player: {@link #begin} starts a generation and loads the stored row
 * asynchronously. Until the load lands the player is {@link State#LOADING} and reads are gated
 * ({@link #whenReady}, {@link #acceptance} is {@code UNAVAILABLE}) — absent data never falls
 * back to defaults. A session ended before its load completes never becomes READY: a load
 * result for a session that is no longer current is discarded.
 *
 * <p>Writes are applied optimistically: an in-flight change is folded over the confirmed row
 * until the store answers. If the store rejects a write, its fold-in is dropped and the view
 * returns to the confirmed row.
 */
public final class PreferenceSessions {

    public enum State { LOADING, READY, FAILED }

    @FunctionalInterface
    public interface Delayer {
        /**
         * Runs {@code task} after {@code delayMillis}.
         */
        void schedule(Runnable task, long delayMillis);
    }

    /** Bounded, backed-off retries for the join-time load. */
    public record RetryPolicy(int retries, long firstDelayMillis, long maxDelayMillis) {
        public static final RetryPolicy NONE = new RetryPolicy(0, 0, 0);

        public RetryPolicy {
            // Negative counts or delays are rejected, and so is a maximum below the first delay.
            if (retries < 0 || firstDelayMillis < 0 || maxDelayMillis < firstDelayMillis) {
                throw new IllegalArgumentException("invalid retry policy "
                        + retries + "/" + firstDelayMillis + "/" + maxDelayMillis);
            }
        }

        /** Delay in millis before retry {@code attempt} (first retry is attempt 1): delays
         * double from the first, capped at the maximum. */
        public long delayMillis(int attempt) {
            // Example with first 100 and max 1000: attempt 1 gives 100, attempt 4 gives 800, and
            // attempt 5 gives 1000 because 1600 is capped. Doubling stops once the maximum is
            // reached, so a large attempt number cannot overflow. A first delay of 0 always gives
            // 0.
            long delay = firstDelayMillis;
            for (int i = 1; i < attempt && delay < maxDelayMillis; i++) delay *= 2;
            return Math.min(delay, maxDelayMillis);
        }
    }

    /** Read model for one player; {@code stored} is the confirmed row plus pending writes. */
    public record View(
            UUID uuid,
            State state,
            long generation,
            @Nullable StoredPreferences stored,
            @Nullable EffectivePreferences effective,
            @Nullable String failure,
            int loadAttempts) {}

    public enum Acceptance { ACCEPTS, REFUSES, UNAVAILABLE }

    public record Stats(
            long sessionsBegun,
            long loads,
            long staleLoadsDiscarded,
            long loadFailures,
            long loadRetries,
            long loadsRecovered,
            long writes,
            long writeFailures) {}

    /**
     * Writes are wrapped in a Pending so one can be removed by identity; two equal changes in
     * flight stay separate entries.
     */
    private static final class Pending {
        final PreferenceChange change;

        Pending(PreferenceChange change) {
            this.change = change;
        }
    }

    private final class Session {
        final long generation;
        State state = State.LOADING;
        StoredPreferences confirmed;
        final Deque<Pending> inFlight = new ArrayDeque<>();
        String failure;
        /**
         * Counts load attempts including the first, so the first retry raises it to 2.
         */
        int attempts = 1;
        /**
         * Completed exactly once: with a view on a successful load, or exceptionally on giving up
         * or when the session has ended. Every caller of whenReady gets this same future.
         */
        final CompletableFuture<View> ready = new CompletableFuture<>();

        Session(long generation) {
            this.generation = generation;
        }

        /**
         * Folds the pending changes in the order they were sent over the confirmed row. It needs
         * confirmed to be non-null, which the callers ensure by using it only once the state is
         * READY.
         */
        StoredPreferences current() {
            StoredPreferences value = confirmed;
            for (Pending pending : inFlight) {
                value = value.with(pending.change);
            }
            return value;
        }

        void confirm(StoredPreferences row) {
            // Keeps the newest confirmed row; rows with an older version are ignored.
            if (confirmed == null || row.version() >= confirmed.version()) {
                confirmed = row;
            }
        }

        View view(UUID uuid) {
            // Defaults are fetched again on each view, so a change to the defaults shows up in the
            // next view without reloading.
            StoredPreferences stored = state == State.READY ? current() : null;
            return new View(uuid, state, generation, stored,
                    stored == null ? null : stored.effective(defaults.get()), failure, attempts);
        }
    }

    private final PreferenceStore store;
    private final Supplier<PreferenceDefaults> defaults;
    private final Consumer<String> diagnostics;
    private final RetryPolicy retry;
    private final Delayer delayer;
    /**
     * Holds one session per player. A replaced or removed entry is how in-flight loads find out
     * they are stale.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Also serves as the sessionsBegun count in stats, since every begin takes one number.
     */
    private final AtomicLong generations = new AtomicLong();

    private final java.util.concurrent.atomic.AtomicLong loads = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong stale = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong loadFailures = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong loadRetries = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong recovered = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong writes = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong writeFailures = new java.util.concurrent.atomic.AtomicLong();

    public PreferenceSessions(
            PreferenceStore store,
            Supplier<PreferenceDefaults> defaults,
            Consumer<String> diagnostics) {
        // With RetryPolicy.NONE the retry check in loaded never passes, so this throwing Delayer
        // is never called.
        this(store, defaults, diagnostics, RetryPolicy.NONE,
                (task, delay) -> { throw new IllegalStateException("no retries configured"); });
    }

    public PreferenceSessions(
            PreferenceStore store,
            Supplier<PreferenceDefaults> defaults,
            Consumer<String> diagnostics,
            RetryPolicy retry,
            Delayer delayer) {
        this.store = Objects.requireNonNull(store, "store");
        this.defaults = Objects.requireNonNull(defaults, "defaults");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.retry = Objects.requireNonNull(retry, "retry");
        this.delayer = Objects.requireNonNull(delayer, "delayer");
    }

    /** Starts a fresh session and kicks off the load; returns its generation. */
    public long begin(UUID uuid) {
        // The session goes into the map before the load starts. Because of that, a store future
        // that is already complete runs loaded against a session that passes the identity check.
        // Any earlier session for the UUID becomes stale.
        Session session = new Session(generations.incrementAndGet());
        sessions.put(uuid, session);
        store.load(uuid).whenComplete((result, failure) -> loaded(uuid, session, result, failure));
        return session.generation;
    }

    private void loaded(UUID uuid, Session session, Optional<StoredPreferences> result, Throwable failure) {
        synchronized (session) {
            // Compares by identity, not generation: an ended or replaced session is never made
            // READY.
            if (sessions.get(uuid) != session) {
                stale.incrementAndGet();
                session.ready.completeExceptionally(
                        new IllegalStateException("session ended before its load finished"));
                return;
            }
            if (failure != null) {
                loadFailures.incrementAndGet();
                // The state is FAILED while retries are pending too, so views show FAILED with the
                // last message until a retry succeeds. getMessage may be null, in which case it
                // becomes the string "null".
                session.state = State.FAILED;
                session.failure = String.valueOf(failure.getMessage());
                int retriedSoFar = session.attempts - 1;
                // Example with 2 retries: attempts 1 and 2 fail and are rescheduled with delays
                // for retries 1 and 2. Attempt 3 fails with retriedSoFar 2, so the code gives up
                // "after 3 attempts". A DroppedAtShutdownException is never retried.
                if (retriedSoFar < retry.retries()
                        && !(failure instanceof PreferenceStore.DroppedAtShutdownException)) {
                    long delay = retry.delayMillis(retriedSoFar + 1);
                    if (retriedSoFar == 0) {
                        // Announce the retrying once, not per attempt.
                        diagnostics.accept("Could not load preferences for " + uuid + ": " + failure
                                + ". Retrying up to " + retry.retries() + " time(s), first in "
                                + delay + " ms; until then they are treated as unavailable,"
                                + " never as defaults.");
                    }
                    delayer.schedule(() -> retryLoad(uuid, session), delay);
                    return;
                }
                diagnostics.accept((retry.retries() > 0
                        ? "Gave up loading preferences for " + uuid + " after "
                                + session.attempts + " attempts: "
                        : "Could not load preferences for " + uuid + ": ")
                        + failure + ". They stay unavailable (never defaults) until they rejoin.");
                session.ready.completeExceptionally(failure);
                return;
            }
            loads.incrementAndGet();
            if (session.attempts > 1) {
                recovered.incrementAndGet();
                diagnostics.accept("Loaded preferences for " + uuid + " on attempt "
                        + session.attempts + ".");
            }
            // confirm is used instead of plain assignment, so a write confirmed while loading with
            // a newer version is kept. A missing row becomes empty preferences for the UUID.
            session.confirm(result.orElse(StoredPreferences.empty(uuid)));
            session.state = State.READY;
            session.failure = null;
            session.ready.complete(session.view(uuid));
        }
    }

    /** A delayed retry: reloads, unless the session ended while it waited. */
    private void retryLoad(UUID uuid, Session session) {
        synchronized (session) {
            if (sessions.get(uuid) != session) {
                session.ready.completeExceptionally(
                        new IllegalStateException("session ended before its load succeeded"));
                return;
            }
            // The counter is raised under the lock before the next load starts, so loaded reads
            // the correct attempt number. The load itself starts outside the lock.
            session.attempts++;
        }
        loadRetries.incrementAndGet();
        store.load(uuid).whenComplete((result, failure) -> loaded(uuid, session, result, failure));
    }

    /** Ends the exact generation; late loads from it are discarded as stale. */
    public void end(UUID uuid, long generation) {
        // Removes the entry only when its generation matches. An end for an older generation that
        // arrives after a rejoin leaves the new session in place. The ended session's ready future
        // is failed only when its pending load or retry lands.
        sessions.computeIfPresent(uuid, (id, current) -> current.generation == generation ? null : current);
    }

    public Optional<View> view(UUID uuid) {
        Session session = sessions.get(uuid);
        if (session == null) {
            return Optional.empty();
        }
        synchronized (session) {
            return Optional.of(session.view(uuid));
        }
    }

    /** Acceptance for effects; {@code UNAVAILABLE} unless the session is READY. */
    public Acceptance acceptance(UUID uuid, PreferenceKey key) {
        if (key.kind() != PreferenceKey.Kind.BOOLEAN) {
            throw new IllegalArgumentException(key + " is not an accept flag");
        }
        // Effective preferences exist only for a READY session, so a missing, loading or failed
        // session gives UNAVAILABLE.
        EffectivePreferences effective = view(uuid).map(View::effective).orElse(null);
        if (effective == null) {
            return Acceptance.UNAVAILABLE;
        }
        boolean accepted = switch (key) {
            case ACCEPT_MESSAGES -> effective.acceptMessages();
            case ACCEPT_PAYMENTS -> effective.acceptPayments();
            case ACCEPT_TELEPORT_REQUESTS -> effective.acceptTeleportRequests();
            case PVP_ENABLED -> effective.pvpEnabled();
            // BOOLEAN keys other than these four are rejected, not treated as accepted or refused.
            default -> throw new IllegalArgumentException(key + " is not an accept flag");
        };
        return accepted ? Acceptance.ACCEPTS : Acceptance.REFUSES;
    }

    /**
     * Completes with the READY view (or exceptionally if the session fails or ends). Gate the
     * first command and the first send on this instead of defaulting absent data.
     */
    public CompletableFuture<View> whenReady(UUID uuid) {
        Session session = sessions.get(uuid);
        if (session == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("no session for " + uuid));
        }
        return session.ready;
    }

    /**
     * Folds the change in optimistically and persists it. The returned future mirrors the
     * store's answer. A failed write drops its fold-in, so the view settles back on the
     * confirmed row.
     */
    public CompletableFuture<StoredPreferences> change(UUID uuid, PreferenceChange change) {
        // The change is queued even when the session is not READY yet, and still written to the
        // store when there is no session at all.
        Session session = sessions.get(uuid);
        Pending pending = new Pending(change);
        if (session != null) {
            synchronized (session) {
                session.inFlight.addLast(pending);
            }
        }
        writes.incrementAndGet();
        // The returned stage is the whenComplete stage, so callers see the store's result or
        // failure only after the session has been updated.
        return store.apply(uuid, change).whenComplete((stored, failure) -> {
            if (failure != null) {
                writeFailures.incrementAndGet();
                if (!(failure instanceof PreferenceStore.DroppedAtShutdownException)) {
                    diagnostics.accept("Could not save preferences for " + uuid
                            + " " + change.describe() + ": " + failure);
                }
            }
            if (session != null) {
                synchronized (session) {
                    // Removal is by identity, so only this write's entry leaves the queue. On
                    // failure the view falls back to the confirmed row plus the writes still
                    // pending.
                    session.inFlight.removeIf(entry -> entry == pending);
                    if (failure == null) {
                        session.confirm(stored);
                    }
                }
            }
        });
    }

    /**
     * Read-compute-write toggle of the message sound: the state is read from the merged
     * (confirmed plus pending) view and the write is queued under the same session lock, so two
     * rapid toggles cannot decide against the same stale state. Fails the future unless the
     * session is READY.
     */
    public CompletableFuture<MessageSoundRules.Toggle> toggleSound(UUID uuid) {
        Session session = sessions.get(uuid);
        if (session == null) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("no session for " + uuid));
        }
        MessageSoundRules.Toggle toggle;
        synchronized (session) {
            // Checked under the lock because current needs the confirmed row that a READY load
            // sets.
            if (session.state != State.READY) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "preferences for " + uuid + " are " + session.state));
            }
            toggle = MessageSoundRules.toggle(session.current(), defaults.get());
            // The caller gets the toggle decision once the store confirms the write; a failed
            // write fails this future too.
            return change(uuid, toggle.change()).thenApply(stored -> toggle);
        }
    }

    public Stats stats() {
        return new Stats(generations.get(), loads.get(), stale.get(),
                loadFailures.get(), loadRetries.get(), recovered.get(),
                writes.get(), writeFailures.get());
    }
}
