/*
 * Builds a sale from an inventory snapshot without changing the inventory. plan groups similar
 * stacks and asks the two callbacks whether each group may be sold and at what unit price. It
 * resolves the wanted amount through SaleQuantity and records how many items each slot gives up.
 * The result is one Outcome, and only Planned carries a SalePlan. Its before and after maps hold
 * each touched slot's old and new stack (null when emptied), and removed holds the sold portions.
 * HAND and ITEM sell one kind and stop at the first problem, while INVENTORY and BLOCKS skip any
 * group that cannot be sold.
 */
package codes.castled.allium.worth;

import codes.castled.allium.economy.Money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** A planned sale and the inventory changes it makes. */
public record SalePlan(
        List<Line> lines,
        Map<Integer, ItemStack> before,
        Map<Integer, ItemStack> after,
        List<ItemStack> removed,
        Money total,
        int count) {
    public enum Scope { HAND, ITEM, INVENTORY, BLOCKS }
    public enum Refusal { NOT_SELLABLE, WORTHLESS, NAMED, CUSTOM, CREATIVE, CONTAINER }

    /**
     * sample is the one-item group key, amount is the number of items sold, each is the multiplied
     * per-item price and total is each times amount.
     */
    public record Line(ItemStack sample, int amount, Money each, Money total) {
        public Material material() { return sample.getType(); }
    }

    public sealed interface Outcome permits Planned, Refused, Short, Stacks, Nothing { }
    public record Planned(SalePlan plan) implements Outcome { }
    public record Refused(ItemStack item, Refusal refusal) implements Outcome { }
    /**
     * available is how many matching items were found, which is zero when nothing matched the
     * hand.
     */
    public record Short(ItemStack item, int available) implements Outcome { }
    /**
     * stack is the stack size that this kind must be sold in multiples of.
     */
    public record Stacks(ItemStack item, int stack) implements Outcome { }
    public record Nothing() implements Outcome { }

    public static Outcome plan(ItemStack[] contents, int handSlot, Scope scope, @Nullable ItemStack hand,
                               SaleQuantity quantity, WorthSettings settings, BigDecimal multiplier,
                               Function<ItemStack, SalePlan.Refusal> refused, Function<ItemStack, Optional<BigDecimal>> priced) {
        boolean all = scope == Scope.INVENTORY || scope == Scope.BLOCKS;
        Map<ItemStack, List<Integer>> groups = new LinkedHashMap<>();
        List<Integer> order = new ArrayList<>();
        // For HAND the held slot is visited first, so its stack is drawn from before other
        // matching slots. The next loop skips that slot only for HAND, so no slot is listed twice.
        // An out-of-range handSlot is simply never put first.
        if (scope == Scope.HAND && handSlot >= 0 && handSlot < contents.length) order.add(handSlot);
        for (int i = 0; i < contents.length; i++) if (i != handSlot || scope != Scope.HAND) order.add(i);
        for (int i : order) {
            ItemStack cursor = contents[i];
            if (cursor == null || cursor.getType().isAir() || cursor.getAmount() < 1) continue;
            // HAND and ITEM keep only stacks similar to hand. A null hand matches nothing and ends
            // in Short(hand, 0).
            if (!all && !cursor.isSimilar(hand)) continue;
            if (scope == Scope.BLOCKS && !cursor.getType().isBlock()) continue;
            ItemStack key = null;
            // Keys have amount one, so a group is found by isSimilar over every key, which ignores
            // amount. The key is a clone, so it is not the live slot stack.
            for (ItemStack existing : groups.keySet()) if (existing.isSimilar(cursor)) { key = existing; break; }
            if (key == null) { key = cursor.clone(); key.setAmount(1); groups.put(key, new ArrayList<>()); }
            groups.get(key).add(i);
        }
        // Only the single-kind scopes report an empty match. The whole-inventory scopes fall
        // through to Nothing.
        if (!all && groups.isEmpty()) return new Short(hand, 0);
        List<Line> lines = new ArrayList<>();
        Map<Integer, ItemStack> before = new LinkedHashMap<>();
        Map<Integer, ItemStack> after = new LinkedHashMap<>();
        List<ItemStack> removed = new ArrayList<>();
        Money total = new Money(0);
        int count = 0;
        for (var group : groups.entrySet()) {
            ItemStack item = group.getKey();
            Refusal refusal = refused.apply(item);
            BigDecimal unit = priced.apply(item).orElse(null);
            // A sale needs both permission to sell the item and a configured positive price.
            if (refusal == null && unit == null) refusal = Refusal.NOT_SELLABLE;
            if (refusal == null && unit.signum() == 0) refusal = Refusal.WORTHLESS;
            if (refusal != null) {
                if (all) continue;
                return new Refused(item, refusal);
            }
            int available = 0;
            for (int slot : group.getValue()) available += contents[slot].getAmount();
            // Whole-inventory scopes always sell everything of each kind, so the parsed quantity
            // only matters for HAND and ITEM.
            SaleQuantity requested = all ? SaleQuantity.ALL : quantity;
            SaleQuantity.Result resolved = requested.resolve(available, item.getMaxStackSize(), settings.stacksOnly(item.getType()));
            if (!(resolved instanceof SaleQuantity.Sell sell)) {
                if (all) continue;
                return resolved instanceof SaleQuantity.MustStack stack ? new Stacks(item, stack.stack()) : new Short(item, available);
            }
            // The per-item price is the unit times the multiplier, rounded half-up to cents: unit
            // 0.333 times 1.5 is 0.4995, which becomes 0.50.
            Money each = Money.exact(unit.multiply(multiplier).setScale(2, RoundingMode.HALF_UP));
            // A positive unit can still round to nothing after the multiplier, for example 0.004
            // times 1 becomes 0.00, so the group counts as worthless.
            if (each.minor() < 1) {
                if (all) continue;
                return new Refused(item, Refusal.WORTHLESS);
            }
            // Overflow throws ArithmeticException out of plan rather than wrapping to a wrong
            // total.
            Money lineTotal = new Money(Math.multiplyExact(each.minor(), sell.amount()));
            int remaining = sell.amount();
            // Slots are drained in group order. Selling 40 from slots holding 32 and 16 takes all
            // 32 (after entry null) and 8 of the 16 (after entry of 8). Untouched slots get no
            // entries.
            for (int slot : group.getValue()) {
                if (remaining == 0) break;
                ItemStack part = contents[slot];
                int take = Math.min(remaining, part.getAmount());
                remaining -= take;
                before.put(slot, part.clone());
                ItemStack left = null;
                if (take < part.getAmount()) { left = part.clone(); left.setAmount(part.getAmount() - take); }
                after.put(slot, left);
                ItemStack sold = part.clone(); sold.setAmount(take); removed.add(sold);
            }
            lines.add(new Line(item, sell.amount(), each, lineTotal));
            total = total.plus(lineTotal); count += sell.amount();
        }
        if (lines.isEmpty()) return new Nothing();
        // lines and removed are copied as immutable lists, while the before and after maps are
        // passed on as built.
        return new Planned(new SalePlan(List.copyOf(lines), before, after, List.copyOf(removed), total, count));
    }
}
