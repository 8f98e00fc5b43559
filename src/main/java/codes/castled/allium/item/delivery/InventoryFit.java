/*
 * Simulates how a batch of stacks would land in a slotted inventory without touching it, so
 * delivery can decide on overflow before inserting anything. Keys are generic and compared only
 * through the supplied merge predicate. plan copies the slots into local arrays, places each
 * incoming stack in list order, and returns per-stack inserted and leftover counts in a Plan.
 * Earlier incoming stacks therefore use up room that later ones would otherwise get.
 */
package codes.castled.allium.item.delivery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * Bukkit-free batch fitting. A batch is fitted by merging into existing matching stacks
 * first, then filling empty slots, slot by slot.
 *
 * <p>Each landed stack is capped by both the slot's remaining room and the smaller of the
 * slot's and the incoming stack's max.
 */
public final class InventoryFit {

    private InventoryFit() {}

    /** One stack; {@code null} in a list means an empty slot. */
    public record Stack<K>(K key, int count, int maxStack) {
        public Stack {
            Objects.requireNonNull(key, "key");
            if (count < 0 || maxStack < 1) {
                throw new IllegalArgumentException("count must be 0+ and maxStack 1+");
            }
        }
    }

    /**
     * @param inserted per incoming stack: how much went into the inventory.
     * @param leftovers per incoming stack: how much did not fit.
     */
    public record Plan(int[] inserted, int[] leftovers) {

        public int totalInserted() {
            return Arrays.stream(inserted).sum();
        }

        public int totalLeftover() {
            return Arrays.stream(leftovers).sum();
        }

        /**
         * An empty incoming list sums to zero leftovers and so always fits.
         */
        public boolean fitsAll() {
            return totalLeftover() == 0;
        }
    }

    /**
     * Plans {@code incoming} into {@code inventory} slots ({@code null} = empty slot).
     * Nothing is mutated here; the result only reports the amounts.
     */
    public static <K> Plan plan(List<Stack<K>> inventory, List<Stack<K>> incoming,
                                BiPredicate<K, K> merges) {
        List<K> slotKey = new ArrayList<>(inventory.size());
        int[] slotCount = new int[inventory.size()];
        int[] slotMax = new int[inventory.size()];
        for (int i = 0; i < inventory.size(); i++) {
            Stack<K> slot = inventory.get(i);
            // A zero-count stack is treated as an empty slot, so Phase 2 can reuse it.
            slotKey.add(slot == null || slot.count() == 0 ? null : slot.key());
            slotCount[i] = slot == null ? 0 : slot.count();
            slotMax[i] = slot == null ? 0 : slot.maxStack();
        }

        int[] inserted = new int[incoming.size()];
        int[] leftovers = new int[incoming.size()];

        for (int i = 0; i < incoming.size(); i++) {
            Stack<K> stack = incoming.get(i);
            int remaining = stack.count();

            // Phase 1: top up existing matching stacks.
            for (int slot = 0; slot < slotKey.size() && remaining > 0; slot++) {
                if (slotKey.get(slot) == null || !merges.test(slotKey.get(slot), stack.key())) {
                    continue;
                }
                // Room can be negative when a slot already holds more than the smaller max, e.g.
                // max 16 with count 20; the next line clamps it to zero.
                int room = Math.min(slotMax[slot], stack.maxStack()) - slotCount[slot];
                int take = Math.min(Math.max(0, room), remaining);
                slotCount[slot] += take;
                remaining -= take;
            }
            // Phase 2: fill empty slots. A slot adopts this stack's key and capacity.
            for (int slot = 0; slot < slotKey.size() && remaining > 0; slot++) {
                if (slotKey.get(slot) != null) {
                    continue;
                }
                // Example: 70 remaining with max 64 fills one empty slot with 64 and the next with
                // 6.
                int take = Math.min(stack.maxStack(), remaining);
                // Recording the key lets later incoming stacks in the same batch merge into this
                // slot during their own Phase 1.
                slotKey.set(slot, stack.key());
                slotCount[slot] = take;
                slotMax[slot] = stack.maxStack();
                remaining -= take;
            }

            inserted[i] = stack.count() - remaining;
            leftovers[i] = remaining;
        }
        return new Plan(inserted, leftovers);
    }
}
