/*
 * Runs paid player actions as a reserve-then-settle sequence against EconomyReservations, doing
 * storage work on the io executor and player-facing work back through onPlayer. Live requests
 * reserve a price, hand control to a Delivery callback, then capture or release depending on the
 * outcome it reports. Receipt-backed requests save the player, reserve, apply a ReceiptMutation on
 * the player thread, and record the workflow id as a receipt in the persistent data container
 * before capturing. recoverReceipts later uses those receipts to decide capture or release for
 * holds left behind. A concurrent busy set keyed by player UUID allows one tracked action per
 * player, and close turns pending player work into busy-clearing fallbacks.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Entry points answer through the request's onComplete callback, but paths that stop because the
 * service closed or the player's session ended only clear busy state and report nothing.
 */
public final class PaidActionService {
    /**
     * Receives control on the player thread once a reservation is committed. The implementation
     * must call complete with its outcome; only the first call settles the hold and later calls
     * are dropped.
     */
    @FunctionalInterface
    public interface Delivery {
        /**
         * stillValid turns false once complete has been called, when the player's session is no
         * longer current, or when the request's own check fails.
         */
        void deliver(BooleanSupplier stillValid, Consumer<PaidActionOutcome> complete);
    }

    /**
     * Runs synchronously on the player thread with the hold already reserved. A null result counts
     * as Refused.EMPTY, a thrown RuntimeException as an interrupted outcome, and shouldCapture on
     * the result picks capture or release.
     */
    @FunctionalInterface
    public interface ReceiptMutation {
        PaidActionOutcome apply(BooleanSupplier stillValid);
    }

    /**
     * receiptKey names the entry read from the player data file and pdcKey the same entry in the
     * live persistent data container. A null fault name disables that halt point.
     */
    public record ReceiptSpec(
            String receiptKey,
            NamespacedKey pdcKey,
            @Nullable String faultAfterReserve,
            @Nullable String faultAfterSave) {
        public ReceiptSpec {
            Objects.requireNonNull(receiptKey, "receiptKey");
            Objects.requireNonNull(pdcKey, "pdcKey");
            // Both keys must be one string, so the on-disk proof and the in-memory receipt name
            // the same value. For example, a key with namespace ns and key k prints as "ns:k", so
            // receiptKey must be exactly "ns:k".
            if (!pdcKey.toString().equals(receiptKey)) {
                throw new IllegalStateException(
                        "receipt key " + pdcKey + " does not match proof key " + receiptKey);
            }
        }
    }

    /**
     * With trackBusy false the request neither claims nor clears the player's busy entry, so it
     * can run alongside other actions for the same player.
     */
    public record LiveRequest(
            EconomyReservations.Kind kind,
            UUID workflowId,
            Player player,
            Money price,
            String intentFingerprint,
            String logLabel,
            BooleanSupplier stillValid,
            Delivery delivery,
            Consumer<PaidActionResult> onComplete,
            boolean trackBusy) {
        public LiveRequest {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(workflowId, "workflowId");
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(price, "price");
            Objects.requireNonNull(intentFingerprint, "intentFingerprint");
            Objects.requireNonNull(logLabel, "logLabel");
            Objects.requireNonNull(stillValid, "stillValid");
            Objects.requireNonNull(delivery, "delivery");
            Objects.requireNonNull(onComplete, "onComplete");
        }
    }

    /**
     * Unlike LiveRequest there is no trackBusy flag: receipt-backed requests always claim the
     * player's busy entry.
     */
    public record ReceiptRequest(
            EconomyReservations.Kind kind,
            UUID workflowId,
            Player player,
            Money price,
            String intentFingerprint,
            String logLabel,
            ReceiptSpec receiptSpec,
            BooleanSupplier stillValid,
            ReceiptMutation mutation,
            Consumer<PaidActionResult> onComplete) {
        public ReceiptRequest {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(workflowId, "workflowId");
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(price, "price");
            Objects.requireNonNull(intentFingerprint, "intentFingerprint");
            Objects.requireNonNull(logLabel, "logLabel");
            Objects.requireNonNull(receiptSpec, "receiptSpec");
            Objects.requireNonNull(stillValid, "stillValid");
            Objects.requireNonNull(mutation, "mutation");
            Objects.requireNonNull(onComplete, "onComplete");
        }
    }

    /**
     * captured and released count only holds this pass settled. settled also holds ids that were
     * already past HELD, so their receipts can be dropped too.
     */
    public record RecoveryResult(int captured, int released, Set<UUID> settled) {
    }

    private final PluginStart plugin;
    /**
     * When null, every entry point reports UNAVAILABLE or returns without doing anything.
     */
    @Nullable
    private final Executor io;
    /**
     * Directory of per-player "<uuid>.dat" files. When null, the receipt-backed flow and recovery
     * are disabled, but live requests still run.
     */
    @Nullable
    private final Path playerData;
    /**
     * Concurrent because io worker threads and player-thread tasks both add to and remove from it.
     */
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because worker tasks and scheduled player tasks read it without locking.
     */
    private volatile boolean closed;

    /**
     * Derives the player data directory from the server. A failed lookup leaves it null rather
     * than failing construction.
     */
    public PaidActionService(PluginStart plugin, @Nullable Executor io) {
        this(plugin, io, safePlayerDataDir(plugin));
    }

    public PaidActionService(PluginStart plugin, @Nullable Executor io, @Nullable Path playerData) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.io = io;
        this.playerData = playerData;
    }

    @Nullable
    private static Path safePlayerDataDir(PluginStart plugin) {
        try {
            return plugin.getServer() == null ? null : PlayerDataFiles.directory(plugin.getServer());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only sets the flag. Queued worker tasks still run, but reserveLive stops before reserving
     * and onPlayer diverts pending player tasks to their fallbacks, which only clear busy.
     */
    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean busy(@Nullable Player player) {
        return player != null && busy.contains(player.getUniqueId());
    }

    /**
     * Removes the entry whether or not a worker still owns it. A task finishing later just removes
     * it again.
     */
    public void clearBusy(UUID playerId) {
        busy.remove(playerId);
    }

    /**
     * Availability is checked before busy is claimed, so an unavailable service never marks the
     * player busy. If the executor rejects the task, busy is released before BUSY is reported so
     * the player is not left locked.
     */
    public void execute(LiveRequest request) {
        Objects.requireNonNull(request, "request");
        UUID playerId = request.player().getUniqueId();
        if (closed || io == null || !PaidWorkflowSupport.ready(plugin)) {
            request.onComplete().accept(PaidActionResult.immediate(
                    PaidActionResult.Status.UNAVAILABLE,
                    request.workflowId(),
                    "economy unavailable"));
            return;
        }

        // When add returns false, another tracked action already holds this player's UUID.
        if (request.trackBusy() && !busy.add(playerId)) {
            request.onComplete().accept(PaidActionResult.immediate(
                    PaidActionResult.Status.BUSY,
                    request.workflowId(),
                    "player already has a paid action in flight"));
            return;
        }

        try {
            io.execute(() -> reserveLive(request));
        } catch (RejectedExecutionException exception) {
            releaseBusy(request);
            request.onComplete().accept(PaidActionResult.immediate(
                    PaidActionResult.Status.BUSY,
                    request.workflowId(),
                    "worker queue full"));
        }
    }

    /**
     * Runs on an io worker thread.
     */
    private void reserveLive(LiveRequest request) {
        // Nothing has been reserved yet, so only busy is cleared and onComplete is never called.
        if (closed) {
            releaseBusy(request);
            return;
        }

        EconomyResult.Mutation reservation;
        try {
            reservation = PaidWorkflowSupport.reservations(plugin).reserve(
                    request.kind(),
                    request.workflowId(),
                    request.player().getUniqueId(),
                    request.price(),
                    request.intentFingerprint(),
                    connection -> true);
        } catch (SQLException | RuntimeException exception) {
            warn(request.logLabel(), request.workflowId(), "could not reserve the price", exception);
            // The storage failure is reported on the player thread. If that task cannot run, the
            // fallback only clears busy.
            onPlayer(request.player(), () -> {
                releaseBusy(request);
                request.onComplete().accept(PaidActionResult.immediate(
                        PaidActionResult.Status.STORAGE_ERROR,
                        request.workflowId(),
                        String.valueOf(exception.getMessage())));
            }, () -> releaseBusy(request));
            return;
        }

        // Only a Committed result is settled directly on this worker, with finalAttempt false, so
        // onComplete is not called. Whether CLOSED captures or releases follows its shouldCapture.
        // An Unknown result while closed reaches the onPlayer fallback below.
        if (reservation instanceof EconomyResult.Committed && closed) {
            // Closed while the reservation was in flight: settle the hold
            // instead of delivering.
            settleLiveOnWorker(request, PaidActionOutcome.Interrupted.CLOSED);
            return;
        }

        // Computed before the thread hop so the fallback, which may run after the player left,
        // knows whether a hold needs settling. Committed and Unknown may leave a hold; Rejected
        // and any other result cannot.
        final boolean holdMayExist = reservation instanceof EconomyResult.Committed
                || reservation instanceof EconomyResult.Unknown;
        onPlayer(request.player(), () -> {
            // Busy stays set through the delivery; settleLive clears it once the outcome is
            // settled.
            if (reservation instanceof EconomyResult.Committed) {
                deliverLive(request);
            } else if (reservation instanceof EconomyResult.Rejected rejected) {
                releaseBusy(request);
                // For example, a reason of "MISSING_ACCOUNT" reports INSUFFICIENT_FUNDS, while any
                // other reason reports RESERVATION_REFUSED.
                PaidActionResult.Status status = isFundsRefusal(rejected.reason())
                        ? PaidActionResult.Status.INSUFFICIENT_FUNDS
                        : PaidActionResult.Status.RESERVATION_REFUSED;
                request.onComplete().accept(PaidActionResult.immediate(
                        status,
                        request.workflowId(),
                        rejected.reason()));
            } else if (reservation instanceof EconomyResult.Unknown unknown) {
                // The caller is answered first. The settlement is then queued with
                // finalWorkflowAttempt false, so onComplete is not called a second time.
                request.onComplete().accept(new PaidActionResult(
                        PaidActionResult.Status.UNKNOWN_RESERVE,
                        request.workflowId(),
                        null,
                        unknown.operationId(),
                        "uncertain reserve outcome",
                        PaidActionOutcome.Interrupted.CLOSED));
                // The hold may be committed; busy stays set until the worker
                // has settled it.
                settleLive(request, PaidActionOutcome.interrupted("unknown reserve"), false);
            } else {
                // Any other Mutation subtype is reported as a storage error carrying its class
                // name.
                releaseBusy(request);
                request.onComplete().accept(PaidActionResult.immediate(
                        PaidActionResult.Status.STORAGE_ERROR,
                        request.workflowId(),
                        reservation.getClass().getSimpleName()));
            }
        }, () -> {
            // The player task could not run because the player left, the service closed or
            // scheduling failed. A possible hold is settled as RETIRED without delivering;
            // otherwise only busy is cleared.
            if (holdMayExist) {
                settleLive(request, PaidActionOutcome.Interrupted.RETIRED, true);
            } else {
                releaseBusy(request);
            }
        });
    }

    /**
     * Runs on the player thread. The completed flag both gates stillValid and makes sure only one
     * outcome is settled.
     */
    private void deliverLive(LiveRequest request) {
        AtomicBoolean completed = new AtomicBoolean();
        BooleanSupplier stillValid = () -> !completed.get()
                && isCurrentSession(request.player())
                && request.stillValid().getAsBoolean();
        Consumer<PaidActionOutcome> complete = outcome -> {
            // A Delivery that completes with null is treated as Refused.EMPTY.
            PaidActionOutcome resolved = outcome == null ? PaidActionOutcome.Refused.EMPTY : outcome;
            if (completed.compareAndSet(false, true)) {
                settleLive(request, resolved, true);
            }
        };
        try {
            // If the request is already invalid, the hold is still settled without delivering. The
            // outcome is EMPTY when the session is current, meaning the request's own check
            // failed, and DISCONNECTED otherwise.
            if (stillValid.getAsBoolean()) {
                request.delivery().deliver(stillValid, complete);
            } else {
                complete.accept(isCurrentSession(request.player())
                        ? PaidActionOutcome.Refused.EMPTY
                        : PaidActionOutcome.Interrupted.DISCONNECTED);
            }
        } catch (RuntimeException exception) {
            warn(request.logLabel(), request.workflowId(), "action failed", exception);
            complete.accept(PaidActionOutcome.interrupted(exception.getMessage()));
        }
    }

    /**
     * Only reached after execute confirmed io is non-null, so io is dereferenced without a check.
     */
    private void settleLive(LiveRequest request, PaidActionOutcome outcome, boolean finalWorkflowAttempt) {
        try {
            io.execute(() -> settleLiveOnWorker(request, outcome, finalWorkflowAttempt));
        } catch (RejectedExecutionException exception) {
            // The hold is left for restart recovery to settle.
            warn(request.logLabel(), request.workflowId(),
                    "could not queue settlement; restart recovery will release any outstanding hold",
                    exception);
            onPlayer(request.player(), () -> {
                releaseBusy(request);
                if (finalWorkflowAttempt) {
                    PaidActionResult.Status status = outcome.shouldCapture()
                            ? PaidActionResult.Status.CAPTURE_DEFERRED
                            : PaidActionResult.Status.RELEASE_DEFERRED;
                    request.onComplete().accept(new PaidActionResult(status,
                            request.workflowId(), null, null, "settlement queue full", outcome));
                }
            }, () -> releaseBusy(request));
        }
    }

    private void settleLiveOnWorker(LiveRequest request, PaidActionOutcome outcome) {
        settleLiveOnWorker(request, outcome, false);
    }

    /**
     * Captures when the outcome says so and releases otherwise, then hops to the player thread to
     * clear busy and, for a final attempt, report the status.
     */
    private void settleLiveOnWorker(LiveRequest request, PaidActionOutcome outcome, boolean finalAttempt) {
        boolean capture = outcome.shouldCapture();
        boolean confirmed = false;
        try {
            EconomyReservations reservations = PaidWorkflowSupport.reservations(plugin);
            EconomyResult.Mutation result = capture
                    ? reservations.capture(request.kind(), request.workflowId(), connection -> true)
                    : reservations.release(request.kind(), request.workflowId(), connection -> true);
            // A release rejected with MISSING_RESERVATION counts as settled;
            // any other non-committed result is left for restart recovery.
            confirmed = result instanceof EconomyResult.Committed
                    || (!capture && result instanceof EconomyResult.Rejected rejected
                            && "MISSING_RESERVATION".equals(rejected.reason()));
            if (!confirmed) {
                warn(request.logLabel(), request.workflowId(),
                        "settlement unconfirmed (" + result.getClass().getSimpleName()
                                + "); restart recovery will settle any outstanding hold", null);
            }
        } catch (SQLException | RuntimeException exception) {
            warn(request.logLabel(), request.workflowId(),
                    "settlement failed; restart recovery will settle any outstanding hold", exception);
        }
        boolean settled = confirmed;
        // The capture operation id is derived from kind, workflow id and CAPTURE. It is set only
        // when a capture was confirmed and is null otherwise.
        UUID captureId = settled && capture ? EconomyReservations.operation(
                request.kind(), request.workflowId(), EconomyRequest.Kind.CAPTURE) : null;
        PaidActionResult.Status status = capture
                ? (settled ? PaidActionResult.Status.CAPTURED : PaidActionResult.Status.CAPTURE_DEFERRED)
                : (settled ? PaidActionResult.Status.RELEASED : PaidActionResult.Status.RELEASE_DEFERRED);
        onPlayer(request.player(), () -> {
            releaseBusy(request);
            if (finalAttempt) {
                request.onComplete().accept(new PaidActionResult(status,
                        request.workflowId(), captureId, null, "", outcome));
            }
        }, () -> releaseBusy(request));
    }

    /**
     * Runs the sequence: save the player and read the baseline receipt on this thread, then prove
     * and reserve on a worker. The mutation then runs back on the player thread, and capture or
     * release follows on a worker, with busy held throughout.
     */
    public void executeReceiptBacked(ReceiptRequest request) {
        Objects.requireNonNull(request, "request");
        Player player = request.player();
        UUID playerId = player.getUniqueId();
        if (closed || io == null || !PaidWorkflowSupport.ready(plugin) || playerData == null) {
            request.onComplete().accept(PaidActionResult.immediate(
                    PaidActionResult.Status.UNAVAILABLE,
                    request.workflowId(),
                    "economy or playerdata unavailable"));
            return;
        }
        try {
            // Saving first makes the on-disk player file match the in-memory receipt that the
            // worker will prove against.
            player.saveData();
        } catch (RuntimeException exception) {
            request.onComplete().accept(PaidActionResult.immediate(
                    PaidActionResult.Status.UNAVAILABLE,
                    request.workflowId(),
                    "could not save baseline player data"));
            return;
        }
        // The baseline is null when the player has no receipt entry yet.
        String baseline = readReceipt(player, request.receiptSpec().pdcKey());
        Path playerDataFile = playerDataFile(playerId);
        // Busy is claimed only after the save succeeded, so a failed save never leaves the player
        // marked busy.
        if (!busy.add(playerId)) {
            request.onComplete().accept(PaidActionResult.immediate(
                    PaidActionResult.Status.BUSY,
                    request.workflowId(),
                    "player already has a paid action in flight"));
            return;
        }
        // Used as the onPlayer fallback for every hop from this worker, so busy is cleared even if
        // the player task never runs.
        Runnable clearBusy = () -> busy.remove(playerId);
        try {
            io.execute(() -> {
                try {
                    // The proof runs before the reserve. If it throws, nothing is reserved and the
                    // request ends as STORAGE_ERROR.
                    PaidWorkflowSupport.prove(playerDataFile, request.receiptSpec().receiptKey(), baseline);
                    EconomyResult.Mutation result = PaidWorkflowSupport.reservations(plugin).reserve(
                            request.kind(),
                            request.workflowId(),
                            playerId,
                            request.price(),
                            request.intentFingerprint(),
                            connection -> true);
                    if (result instanceof EconomyResult.Rejected rejected) {
                        onPlayer(player, () -> {
                            busy.remove(playerId);
                            PaidActionResult.Status status = isFundsRefusal(rejected.reason())
                                    ? PaidActionResult.Status.INSUFFICIENT_FUNDS
                                    : PaidActionResult.Status.RESERVATION_REFUSED;
                            request.onComplete().accept(PaidActionResult.immediate(
                                    status,
                                    request.workflowId(),
                                    rejected.reason()));
                        }, clearBusy);
                        return;
                    }
                    // The boolean result is unused here. An UnknownCommit raised in this block is
                    // handled by the next catch.
                    PaidWorkflowSupport.committed(result);
                } catch (PaidWorkflowSupport.UnknownCommit unknown) {
                    onPlayer(player, () -> {
                        busy.remove(playerId);
                        request.onComplete().accept(new PaidActionResult(
                                PaidActionResult.Status.UNKNOWN_RESERVE,
                                request.workflowId(),
                                null,
                                unknown.operationId(),
                                "uncertain reserve outcome",
                                null));
                    }, clearBusy);
                    return;
                } catch (SQLException | RuntimeException exception) {
                    warn(request.logLabel(), request.workflowId(), "was not started", exception);
                    onPlayer(player, () -> {
                        busy.remove(playerId);
                        request.onComplete().accept(PaidActionResult.immediate(
                                PaidActionResult.Status.STORAGE_ERROR,
                                request.workflowId(),
                                String.valueOf(exception.getMessage())));
                    }, clearBusy);
                    return;
                }
                // When the named FaultInjection point trips, Runtime.halt stops the process
                // without running shutdown hooks. That leaves a HELD reservation with no receipt,
                // which recovery releases on a later join.
                if (request.receiptSpec().faultAfterReserve() != null
                        && FaultInjection.trip(request.receiptSpec().faultAfterReserve())) {
                    plugin.logger().warning("Fault " + request.receiptSpec().faultAfterReserve()
                            + ": halting with " + request.logLabel()
                            + " " + request.workflowId() + " held (simulated crash).");
                    Runtime.getRuntime().halt(77);
                }
                // The baseline travels on so that a release can be proved against the file as it
                // stood before any receipt was added.
                onPlayer(player, () -> applyReceiptMutation(request, baseline), clearBusy);
            });
        } catch (RejectedExecutionException exception) {
            busy.remove(playerId);
            request.onComplete().accept(PaidActionResult.immediate(
                    PaidActionResult.Status.BUSY,
                    request.workflowId(),
                    "worker queue full"));
        }
    }

    /**
     * Busy, claimed in executeReceiptBacked, stays set until this method or the worker task it
     * queues clears it.
     */
    private void applyReceiptMutation(ReceiptRequest request, @Nullable String baseline) {
        Player player = request.player();
        UUID playerId = player.getUniqueId();
        UUID workflowId = request.workflowId();
        // The session has ended, so busy is cleared without reporting or releasing. The hold is
        // left for recoverReceipts, which releases it because no receipt exists.
        if (!isCurrentSession(player)) {
            busy.remove(playerId);
            return;
        }
        BooleanSupplier stillValid = () -> isCurrentSession(player) && request.stillValid().getAsBoolean();
        PaidActionOutcome outcome;
        try {
            outcome = stillValid.getAsBoolean()
                    ? request.mutation().apply(stillValid)
                    : PaidActionOutcome.Refused.EMPTY;
            if (outcome == null) {
                outcome = PaidActionOutcome.Refused.EMPTY;
            }
        } catch (RuntimeException exception) {
            warn(request.logLabel(), workflowId, "mutation failed", exception);
            outcome = PaidActionOutcome.interrupted(exception.getMessage());
        }

        // The receipt was never written, so the release proof uses the original baseline.
        if (!outcome.shouldCapture()) {
            releaseReceiptHold(request, baseline, outcome);
            return;
        }

        // The receipt is written before saving, so the file the capture step proves against
        // contains this workflow id. Example: existing receipts {A} plus workflow B are written as
        // {A, B}.
        Set<UUID> receipts = RepairReceipts.parse(readReceipt(player, request.receiptSpec().pdcKey()));
        receipts.add(workflowId);
        writeReceipt(player, request.receiptSpec().pdcKey(), receipts);
        try {
            // If the save throws, no capture is attempted, the hold stays HELD and the caller sees
            // CAPTURE_DEFERRED.
            player.saveData();
        } catch (RuntimeException exception) {
            warn(request.logLabel(), workflowId, "could not save player after mutation", exception);
            busy.remove(playerId);
            request.onComplete().accept(new PaidActionResult(
                    PaidActionResult.Status.CAPTURE_DEFERRED,
                    workflowId,
                    null,
                    null,
                    "save failed",
                    outcome));
            return;
        }
        // Re-read after the save: this exact string is what the player file is expected to hold
        // when the worker proves it.
        String saved = readReceipt(player, request.receiptSpec().pdcKey());
        // Halting here leaves the receipt saved but the hold uncaptured. On the next join,
        // recovery finds the id in the file and captures.
        if (request.receiptSpec().faultAfterSave() != null
                && FaultInjection.trip(request.receiptSpec().faultAfterSave())) {
            plugin.logger().warning("Fault " + request.receiptSpec().faultAfterSave()
                    + ": halting with " + request.logLabel()
                    + " " + workflowId + " saved but not captured.");
            Runtime.getRuntime().halt(77);
        }

        Path playerDataFile = playerDataFile(playerId);
        PaidActionOutcome finalOutcome = outcome;
        try {
            // On a worker, the file is proved to hold the saved receipt before capturing. A failed
            // proof or capture leaves the hold and receipt in place for recovery.
            io.execute(() -> {
                boolean isCaptured;
                try {
                    PaidWorkflowSupport.prove(playerDataFile, request.receiptSpec().receiptKey(), saved);
                    isCaptured = PaidWorkflowSupport.committed(PaidWorkflowSupport.reservations(plugin).capture(
                            request.kind(),
                            workflowId,
                            connection -> true));
                } catch (SQLException | RuntimeException exception) {
                    warn(request.logLabel(), workflowId, "is saved; capture waits for next join", exception);
                    isCaptured = false;
                }
                boolean isCapturedFinal = isCaptured;
                boolean capturedResolved = isCapturedFinal;
                UUID captureOperation = capturedResolved
                        ? EconomyReservations.operation(
                                request.kind(), workflowId, EconomyRequest.Kind.CAPTURE)
                        : null;
                onPlayer(player, () -> {
                    busy.remove(playerId);
                    // The workflow id is removed from the receipts only if this Player object is
                    // still the server's online instance, so a stale object from an ended session
                    // is never written. Otherwise the id stays, and recovery drops it once the
                    // reservation is no longer HELD.
                    if (capturedResolved && plugin.getServer().getPlayer(playerId) == player) {
                        Set<UUID> currentReceipts = RepairReceipts.parse(
                                readReceipt(player, request.receiptSpec().pdcKey()));
                        currentReceipts.remove(workflowId);
                        writeReceipt(player, request.receiptSpec().pdcKey(), currentReceipts);
                    }
                    request.onComplete().accept(new PaidActionResult(
                            capturedResolved
                                    ? PaidActionResult.Status.CAPTURED
                                    : PaidActionResult.Status.CAPTURE_DEFERRED,
                            workflowId,
                            captureOperation,
                            null,
                            "",
                            finalOutcome));
                }, () -> busy.remove(playerId));
            });
        } catch (RejectedExecutionException exception) {
            busy.remove(playerId);
            // Queue rejection leaves the receipt written and the hold HELD, and the caller sees
            // CAPTURE_DEFERRED.
            request.onComplete().accept(new PaidActionResult(
                    PaidActionResult.Status.CAPTURE_DEFERRED,
                    workflowId,
                    null,
                    null,
                    "capture queue full",
                    finalOutcome));
        }
    }

    /**
     * Releases the hold after proving the file still matches the baseline, since no receipt was
     * added for this workflow.
     */
    private void releaseReceiptHold(ReceiptRequest request, @Nullable String baseline, PaidActionOutcome outcome) {
        Player player = request.player();
        UUID playerId = player.getUniqueId();
        UUID workflowId = request.workflowId();
        Path playerDataFile = playerDataFile(playerId);
        try {
            io.execute(() -> {
                boolean isReleased;
                try {
                    PaidWorkflowSupport.prove(playerDataFile, request.receiptSpec().receiptKey(), baseline);
                    isReleased = PaidWorkflowSupport.committed(PaidWorkflowSupport.reservations(plugin).release(
                            request.kind(),
                            workflowId,
                            connection -> true));
                } catch (SQLException | RuntimeException exception) {
                    // The hold stays HELD. With no receipt for it in the file, recovery releases
                    // it on a later join.
                    warn(request.logLabel(), workflowId, "hold stays held until next join", exception);
                    isReleased = false;
                }
                boolean released = isReleased;
                onPlayer(player, () -> {
                    busy.remove(playerId);
                    request.onComplete().accept(new PaidActionResult(
                            released
                                    ? PaidActionResult.Status.RELEASED
                                    : PaidActionResult.Status.RELEASE_DEFERRED,
                            workflowId,
                            null,
                            null,
                            "",
                            outcome));
                }, () -> busy.remove(playerId));
            });
        } catch (RejectedExecutionException exception) {
            busy.remove(playerId);
            request.onComplete().accept(new PaidActionResult(
                    PaidActionResult.Status.RELEASE_DEFERRED,
                    workflowId,
                    null,
                    null,
                    "release queue full",
                    outcome));
        }
    }

    /**
     * For each of the player's reservations of this kind: ids no longer HELD count as settled,
     * HELD items marked operator-resolved are skipped, and the rest are captured if the file holds
     * their receipt and released otherwise. It returns silently when the service is unavailable.
     */
    public void recoverReceipts(
            Player player,
            EconomyReservations.Kind kind,
            ReceiptSpec receiptSpec,
            String logLabel,
            Consumer<RecoveryResult> complete) {
        if (closed || io == null || !PaidWorkflowSupport.ready(plugin) || playerData == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        // Marks the player busy for the whole pass, so requests that claim busy are answered BUSY
        // until the player-thread step clears it.
        busy.add(playerId);
        Path playerDataFile = playerDataFile(playerId);
        try {
            io.execute(() -> {
                int captured = 0;
                int released = 0;
                Set<UUID> settled = new HashSet<>();
                try {
                    EconomyReservations reservations = PaidWorkflowSupport.reservations(plugin);
                    List<EconomyReservations.Reservation> list = reservations.list(playerId).stream()
                            .filter(reservation -> reservation.kind() == kind)
                            .toList();
                    // The player file is read only when some HELD item exists; otherwise receipts
                    // are empty and nothing is captured.
                    boolean anyHold = list.stream().anyMatch(reservation -> reservation.state().equals("HELD"));
                    // Receipts come from the saved player file, not the live persistent data
                    // container, so only receipts that reached disk cause a capture.
                    Set<UUID> receipts = anyHold
                            ? RepairReceipts.parse(PlayerDataReceiptProof.read(
                                    playerDataFile, receiptSpec.receiptKey()))
                            : Set.of();
                    // Example: X not HELD is settled, Y HELD with a receipt is captured, and Z
                    // HELD without one is released. If both commit, the result is captured=1,
                    // released=1 and settled {X, Y, Z}.
                    for (EconomyReservations.Reservation item : list) {
                        if (!item.state().equals("HELD")) {
                            settled.add(item.id());
                            continue;
                        }
                        // Holds left for operator resolution are not retried here.
                        if (reservations.operatorResolved(item.kind(), item.id())) {
                            continue;
                        }
                        boolean capture = receipts.contains(item.id());
                        boolean ok = PaidWorkflowSupport.committed(capture
                                ? reservations.capture(item.kind(), item.id(), connection -> true)
                                : reservations.release(item.kind(), item.id(), connection -> true));
                        // An uncommitted result is neither counted nor settled, so its receipt
                        // stays for the next pass.
                        if (ok) {
                            settled.add(item.id());
                            if (capture) {
                                captured++;
                            } else {
                                released++;
                            }
                        }
                    }
                } catch (SQLException | IOException | RuntimeException exception) {
                    plugin.logger().warning(logLabel + " recovery for " + player.getName()
                            + " is retried on their next join: " + exception.getMessage());
                }
                RecoveryResult result = new RecoveryResult(captured, released, Set.copyOf(settled));
                onPlayer(player, () -> {
                    busy.remove(playerId);
                    // For a stale Player object busy is still cleared, but receipts are left
                    // unchanged and complete is not called.
                    if (plugin.getServer().getPlayer(playerId) != player) {
                        return;
                    }
                    Set<UUID> receipts = RepairReceipts.parse(readReceipt(player, receiptSpec.pdcKey()));
                    // The container is rewritten only when at least one settled id was actually
                    // removed.
                    if (receipts.removeAll(result.settled())) {
                        writeReceipt(player, receiptSpec.pdcKey(), receipts);
                    }
                    complete.accept(result);
                }, () -> busy.remove(playerId));
            });
        } catch (RejectedExecutionException exception) {
            busy.remove(playerId);
            plugin.logger().warning(logLabel + " recovery queue is full for " + player.getName());
        }
    }

    /**
     * Compares object identity, so after a reconnect the old Player object no longer counts as
     * current even though the UUID matches.
     */
    public boolean isCurrentSession(Player player) {
        return !closed
                && player.isOnline()
                && plugin.getServer().getPlayer(player.getUniqueId()) == player;
    }

    /**
     * Both reasons are reported to callers as INSUFFICIENT_FUNDS; any other reason, including
     * null, is not.
     */
    public static boolean isFundsRefusal(@Nullable String reason) {
        return "INSUFFICIENT_FUNDS".equals(reason) || "MISSING_ACCOUNT".equals(reason);
    }

    /**
     * Does nothing for requests that never claimed busy (trackBusy false).
     */
    private void releaseBusy(LiveRequest request) {
        if (request.trackBusy()) {
            busy.remove(request.player().getUniqueId());
        }
    }

    /**
     * Returns null when the player has no value stored under the key.
     */
    @Nullable
    private static String readReceipt(Player player, NamespacedKey key) {
        return player.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * The LinkedHashSet copy fixes the iteration order handed to format. When format returns null,
     * the key is removed instead of being stored.
     */
    private static void writeReceipt(Player player, NamespacedKey key, Set<UUID> receipts) {
        String formatted = RepairReceipts.format(new LinkedHashSet<>(receipts));
        if (formatted == null) {
            player.getPersistentDataContainer().remove(key);
        } else {
            player.getPersistentDataContainer().set(key, PersistentDataType.STRING, formatted);
        }
    }

    /**
     * Assumes playerData is non-null; every caller is reached only after that check.
     */
    private Path playerDataFile(UUID playerId) {
        return playerData.resolve(playerId + ".dat");
    }

    /**
     * Exactly one of task or fallback runs: the shared once flag lets only the first of the
     * scheduled task and the completion callback given to runFor proceed. Closing turns a task
     * that has not run yet into the fallback.
     */
    private void onPlayer(Player player, Runnable task, Runnable fallback) {
        AtomicBoolean once = new AtomicBoolean();
        Runnable complete = () -> {
            if (once.compareAndSet(false, true)) {
                fallback.run();
            }
        };
        try {
            var handle = BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
                if (once.compareAndSet(false, true)) {
                    if (closed) {
                        fallback.run();
                    } else {
                        task.run();
                    }
                }
            }, complete, 0L);
            // On Folia a NONE handle means the task was not scheduled, so the
            // fallback runs here.
            if (BukkitServerThread.isFolia() && handle == TaskHandle.NONE) {
                complete.run();
            }
        } catch (RuntimeException exception) {
            // Scheduling failed; run the fallback so busy state is released.
            plugin.logger().warning("Paid action could not schedule player work for "
                    + player.getName() + ": " + exception.getMessage());
            // Failing to schedule still runs the fallback, so busy state is released.
            complete.run();
        }
    }

    /**
     * Skips logging when the plugin has no logger, and appends the throwable's message only when
     * one is given.
     */
    private void warn(String logLabel, UUID workflowId, String message, @Nullable Throwable throwable) {
        if (plugin.logger() != null) {
            plugin.logger().warning(logLabel + " " + workflowId + ": " + message
                    + (throwable == null ? "" : ": " + throwable.getMessage()));
        }
    }
}
