/*
 * Turns typed amounts such as 10, -10 or 2s into a count with an optional stack unit, then checks
 * it against what is available. resolve answers Sell with a positive amount, NotEnough, or
 * MustStack when a kind may only be sold in whole stacks.
 */
package codes.castled.allium.worth;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Parsed amount before it is compared with an actual selected item stack. */
public record SaleQuantity(int count, boolean stacks) {
    /**
     * A count of zero means everything available, and negative counts are relative to that total.
     */
    public static final SaleQuantity ALL = new SaleQuantity(0, false);
    public sealed interface Result permits Sell, NotEnough, MustStack { }
    public record Sell(int amount) implements Result { }
    public record NotEnough(int available) implements Result { }
    public record MustStack(int stack) implements Result { }

    public static SaleQuantity parse(@Nullable String input) {
        if (input == null) return ALL;
        String value = input.trim().toLowerCase(Locale.ROOT);
        // A trailing s counts stacks. The minus sign goes before the digits, so -2s means two
        // stacks fewer than everything.
        boolean stackUnit = value.endsWith("s");
        if (stackUnit) value = value.substring(0, value.length() - 1);
        boolean negative = value.startsWith("-");
        if (negative) value = value.substring(1);
        // Seven digits at most keeps the number within int and keeps the stack multiplication in
        // resolve small. A bare s or minus leaves nothing and is rejected.
        if (value.isEmpty() || value.length() > 7 || value.chars().anyMatch(character -> character < '0' || character > '9')) {
            throw new IllegalArgumentException("amount must be a whole number, such as 10, -10 or 2s");
        }
        int parsed = Integer.parseInt(value);
        return new SaleQuantity(negative ? -parsed : parsed, stackUnit);
    }

    public boolean all() { return count == 0; }

    public Result resolve(int available, int stackSize, boolean stacksOnly) {
        int stack = Math.max(1, stackSize);
        // When only whole stacks are allowed, a plain non-zero count is refused with the stack
        // size, while zero (all) still passes.
        if (stacksOnly && !this.stacks && count != 0) return new MustStack(stack);
        long requested = this.stacks ? (long) count * stack : count;
        // Zero or negative counts are taken from the available total: with 50 available, 0 sells
        // 50, -10 sells 40, and -60 stays negative and gives NotEnough.
        if (requested < 1) requested += available;
        // Rounds down to whole stacks: selling all of 50 with a stack of 16 sells 48.
        if (stacksOnly) requested -= requested % stack;
        if (requested < 1 || requested > available) return new NotEnough(available);
        return new Sell((int) requested);
    }
}
