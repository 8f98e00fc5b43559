/*
 * Describes the money backend for addons and builds a reserve, capture and release flow on top of
 * plain withdraw and deposit. executePaidAction takes one paid action through that flow; when a
 * capture or release fails, it writes a pending entry into the player's persistent data.
 * reconcilePaidActions later replays those entries and uses the separately stored receipt list to
 * decide whether each hold is captured or released. AddonPaidReceipts stores both lists as strings
 * in the player's persistent data container, and player data is saved after each write that
 * matters. UNAVAILABLE is the fail-closed backend.
 */
package codes.castled.allium.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Economy primitives exposed to addons.
 */
public interface AddonEconomy {

    /**
     * Whether an economy is available.
     */
    boolean available();

    /**
     * Whether the player's balance covers this amount.
     */
    boolean has(UUID player, double amount);

    /**
     * Withdraws an amount from the player.
     */
    boolean withdraw(UUID player, double amount);

    /**
     * Deposits an amount to the player.
     */
    boolean deposit(UUID player, double amount);

    /**
     * Formats an amount as a user-visible money string.
     */
    String format(double amount);

    /**
     * Reserves an amount under an operation id. The default withdraws directly.
     */
    default boolean reserve(UUID operationId, UUID player, double amount) {
        // With this default the money leaves the balance at reserve time, so the default capture
        // has nothing left to do and the default release must deposit it back.
        return withdraw(player, amount);
    }

    /** Finalizes a previous reserve. The default treats the withdrawal as final. */
    default boolean capture(UUID operationId, UUID player, double amount) {
        return true;
    }

    /** Returns an operation hold after a failed action. The default deposits the amount back. */
    default boolean release(UUID operationId, UUID player, double amount) {
        return deposit(player, amount);
    }

    /** Whether this operation is still recorded as an un-finalized hold. */
    default boolean isHeld(UUID operationId) {
        // With this default, reconcile counts every pending entry as settled after one attempt
        // even when capture or release failed; only an override that reports true keeps a failed
        // entry queued.
        return false;
    }

    /** Per-player PDC receipts/pending queue keys for {@link #executePaidAction}. */
    NamespacedKey ADDON_RECEIPTS_KEY = new NamespacedKey("allium", "addon_receipts");
    NamespacedKey ADDON_PENDING_SETTLEMENTS_KEY = new NamespacedKey("allium", "addon_pending_settlements");
    /**
     * Cap on stored receipt ids per player; recordReceipt drops the oldest ones beyond this count.
     */
    int MAX_ADDON_RECEIPTS = 64;

    /** Classified result of a paid action run by {@link #executePaidAction}. */
    enum PaidActionStatus { FREE_APPLIED, CAPTURED, CAPTURE_DEFERRED, RELEASED, RELEASE_DEFERRED, INSUFFICIENT_FUNDS, ECONOMY_UNAVAILABLE, DISCONNECTED, REFUSED }

    /**
     * Outcome of one paid action: the classified status and the operation id shared by its reserve/capture/release
     * lifecycle.
     */
    record PaidActionResult(PaidActionStatus status, UUID operationId) {
        public boolean applied() {
            // CAPTURE_DEFERRED counts as applied because the action itself ran, and only the money
            // settlement is still pending.
            return status == PaidActionStatus.FREE_APPLIED || status == PaidActionStatus.CAPTURED
                    || status == PaidActionStatus.CAPTURE_DEFERRED;
        }
    }

    /**
     * Unavailable backend that refuses every money operation.
     */
    AddonEconomy UNAVAILABLE = new AddonEconomy() {
        @Override
        public boolean available() {
            return false;
        }

        @Override
        public boolean has(UUID player, double amount) {
            return false;
        }

        @Override
        public boolean withdraw(UUID player, double amount) {
            return false;
        }

        @Override
        public boolean deposit(UUID player, double amount) {
            return false;
        }

        @Override
        public String format(double amount) {
            // Formatting works even with no economy: Locale.ROOT, grouping and two decimals, so
            // 1234.5 becomes $1,234.50.
            return String.format(Locale.ROOT, "$%,.2f", amount);
        }
    };

    /**
     * Attempts a paid in-game action and returns its classified result: online check, availability and funds check,
     * reserve under a fresh operation id, the action, then capture with a saved receipt, or release when the action
     * failed. A failed capture or release is queued under the pending key for later reconciliation.
     */
    default PaidActionResult executePaidAction(Player player, double amount, BooleanSupplier action) {
        return executePaidAction(player, amount, action, ADDON_PENDING_SETTLEMENTS_KEY);
    }

    /**
     * {@link #executePaidAction(Player, double, BooleanSupplier)} using a caller-scoped pending-settlement key.
     */
    default PaidActionResult executePaidAction(Player player, double amount, BooleanSupplier action, NamespacedKey pendingKey) {
        // The id is made before any check so every result carries one, including early refusals;
        // only the paths that reserved use it for money.
        UUID operationId = UUID.randomUUID();
        if (player == null || !player.isOnline()) return new PaidActionResult(PaidActionStatus.DISCONNECTED, operationId);
        // A zero or negative amount skips every economy call, so a free action runs even with no
        // economy and ends as FREE_APPLIED or REFUSED.
        if (amount > 0) {
            if (!available()) return new PaidActionResult(PaidActionStatus.ECONOMY_UNAVAILABLE, operationId);
            // A failed reserve is also reported as insufficient funds; with the default reserve
            // nothing was withdrawn, so nothing needs releasing.
            if (!has(player.getUniqueId(), amount) || !reserve(operationId, player.getUniqueId(), amount))
                return new PaidActionResult(PaidActionStatus.INSUFFICIENT_FUNDS, operationId);
        }
        boolean applied;
        // The player is checked again because they may have left during the reserve. A null
        // action, a disconnect or a thrown RuntimeException all count as not applied and lead to a
        // release.
        try { applied = player.isOnline() && action != null && action.getAsBoolean(); } catch (RuntimeException ignored) { applied = false; }
        if (applied) {
            if (amount > 0) {
                // The receipt is written and saved before capture, so if capture fails or the
                // server stops, reconciliation finds the receipt and captures instead of
                // refunding.
                AddonPaidReceipts.recordReceipt(player, operationId);
                player.saveData();
                if (capture(operationId, player.getUniqueId(), amount)) return new PaidActionResult(PaidActionStatus.CAPTURED, operationId);
                // A failed capture is queued with its amount; the receipt already saved tells
                // reconcile that this entry must be captured.
                AddonPaidReceipts.recordPending(player, pendingKey, operationId, amount);
                player.saveData();
                return new PaidActionResult(PaidActionStatus.CAPTURE_DEFERRED, operationId);
            }
            return new PaidActionResult(PaidActionStatus.FREE_APPLIED, operationId);
        }
        if (amount > 0) {
            // No receipt exists on this path, so a later reconcile releases the hold instead of
            // capturing it.
            if (release(operationId, player.getUniqueId(), amount)) return new PaidActionResult(PaidActionStatus.RELEASED, operationId);
            AddonPaidReceipts.recordPending(player, pendingKey, operationId, amount);
            player.saveData();
            return new PaidActionResult(PaidActionStatus.RELEASE_DEFERRED, operationId);
        }
        return new PaidActionResult(PaidActionStatus.REFUSED, operationId);
    }

    /** Reconciles pending paid-action operations using the default pending-settlement key. */
    default int reconcilePaidActions(Player player) {
        return reconcilePaidActions(player, ADDON_PENDING_SETTLEMENTS_KEY);
    }

    /**
     * {@link #reconcilePaidActions(Player)} using a caller-scoped pending-settlement key.
     */
    default int reconcilePaidActions(Player player, NamespacedKey pendingKey) {
        // Without an economy, nothing is attempted and the stored queue is left untouched for a
        // later call.
        if (player == null || !available()) return 0;
        List<AddonPaidReceipts.PendingEntry> pending = AddonPaidReceipts.readPending(player, pendingKey);
        if (pending.isEmpty()) return 0;
        // Receipts are read once for all entries; they live under one key shared by every pending
        // key, so a receipt from any caller counts.
        Set<UUID> receipts = AddonPaidReceipts.readReceipts(player);
        List<AddonPaidReceipts.PendingEntry> remaining = new ArrayList<>();
        int settled = 0;
        for (AddonPaidReceipts.PendingEntry item : pending) {
            // A receipt means the action was applied, so the hold is captured; otherwise it is released.
            boolean done = receipts.contains(item.operationId())
                    ? capture(item.operationId(), player.getUniqueId(), item.amount())
                    : release(item.operationId(), player.getUniqueId(), item.amount());
            // An entry that failed but is no longer held is dropped as settled, and with the
            // default isHeld that is every entry. Example: one entry captured, one failing and not
            // held, and one failing and held gives settled = 2 and writes one entry back.
            if (done || !isHeld(item.operationId())) settled++;
            else remaining.add(item);
        }
        // When nothing settled, the stored queue is left as it was and no save is made.
        if (settled > 0) {
            AddonPaidReceipts.writePending(player, pendingKey, remaining);
            player.saveData();
        }
        return settled;
    }

    /**
     * Per-player paid-action receipt/pending PDC codec: a bounded list of operation ids and a {@code uuid=amount}
     * pending queue per key.
     */
    final class AddonPaidReceipts {
        private AddonPaidReceipts() {}

        record PendingEntry(UUID operationId, double amount) {}

        static void recordReceipt(Player player, UUID operationId) {
            LinkedHashSet<UUID> receipts = readReceipts(player);
            receipts.add(operationId);
            // Insertion order makes the first element the oldest, so each pass removes the
            // earliest receipt; adding an id already present does not move it.
            while (receipts.size() > MAX_ADDON_RECEIPTS) {
                Iterator<UUID> iterator = receipts.iterator();
                iterator.next();
                iterator.remove();
            }
            String joined = String.join(",", receipts.stream().map(UUID::toString).toList());
            player.getPersistentDataContainer().set(ADDON_RECEIPTS_KEY, PersistentDataType.STRING, joined);
        }

        static LinkedHashSet<UUID> readReceipts(Player player) {
            String raw = player.getPersistentDataContainer().get(ADDON_RECEIPTS_KEY, PersistentDataType.STRING);
            LinkedHashSet<UUID> out = new LinkedHashSet<>();
            // A missing or blank value gives an empty, mutable set that recordReceipt can extend.
            if (raw == null || raw.isBlank()) return out;
            for (String token : raw.split(",")) {
                var trimmed = token.trim();
                if (trimmed.isEmpty()) continue;
                // Tokens that are not valid UUIDs are skipped without error.
                try { out.add(UUID.fromString(trimmed)); } catch (IllegalArgumentException ignored) {}
            }
            return out;
        }

        static void recordPending(Player player, NamespacedKey key, UUID operationId, double amount) {
            var list = new ArrayList<>(readPending(player, key));
            // Recording an id again replaces its earlier entry, so each operation appears at most
            // once and the newest amount wins.
            list.removeIf(existing -> existing.operationId().equals(operationId));
            list.add(new PendingEntry(operationId, amount));
            writePending(player, key, list);
        }

        static List<PendingEntry> readPending(Player player, NamespacedKey key) {
            String raw = player.getPersistentDataContainer().get(key, PersistentDataType.STRING);
            // This empty list is immutable; recordPending copies the result before editing it.
            if (raw == null || raw.isBlank()) return List.of();
            var out = new ArrayList<PendingEntry>();
            for (String entry : raw.split(";")) {
                var trimmed = entry.trim();
                if (trimmed.isEmpty()) continue;
                int eq = trimmed.indexOf('=');
                // Entries without '=' or starting with it are skipped, since they have no id part.
                if (eq <= 0) continue;
                try {
                    UUID id = UUID.fromString(trimmed.substring(0, eq));
                    double amount = Double.parseDouble(trimmed.substring(eq + 1));
                    // Only positive, finite amounts are kept. A bad UUID or number throws
                    // IllegalArgumentException (NumberFormatException is a subclass), and that
                    // entry alone is dropped.
                    if (Double.isFinite(amount) && amount > 0) out.add(new PendingEntry(id, amount));
                } catch (IllegalArgumentException ignored) {}
            }
            return out;
        }

        static void writePending(Player player, NamespacedKey key, List<PendingEntry> list) {
            PersistentDataContainer pdc = player.getPersistentDataContainer();
            // An empty list removes the key instead of storing an empty string. Otherwise entries
            // are written as id=amount joined by ';', with the amount from Double.toString, for
            // example 12.5.
            if (list.isEmpty()) pdc.remove(key);
            else pdc.set(key, PersistentDataType.STRING, String.join(";", list.stream()
                    .map(item -> item.operationId() + "=" + item.amount()).toList()));
        }
    }
}
