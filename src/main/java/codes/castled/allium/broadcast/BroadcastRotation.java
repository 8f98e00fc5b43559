/*
 * Picks the next announcement name from a list on each call, either walking the list in order or
 * drawing at random without repeating the previous pick. The last pick and a cursor persist
 * between calls, so one instance must be reused across turns. `next` is synchronized so callers on
 * different threads share that state consistently. `Order.parse` maps configuration words to a
 * mode.
 */
package codes.castled.allium.broadcast;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

/**
 * Selects announcements from a resolved snapshot without repeating the immediately previous one.
 */
public final class BroadcastRotation {
    private final Order order;
    private final Random random;
    private String last;
    private int position;

    public BroadcastRotation(final Order order, final Random random) {
        this.order = order;
        this.random = random;
    }

    public Order order() {
        return this.order;
    }

    public synchronized Optional<String> next(final List<String> broadcasts) {
        if (broadcasts.isEmpty()) return Optional.empty();
        String selected;
        if (this.order == Order.SEQUENTIAL) {
            // The cursor follows the previous name's index in the current list, so edits to the
            // list continue after the last name shown. For example, last "b" in [a, b, c] is index
            // 1, so "c" is next. If that name is gone, the stored position modulo the size is used
            // instead.
            final int lastIndex = this.last == null ? -1 : broadcasts.indexOf(this.last);
            this.position = lastIndex >= 0
                ? (lastIndex + 1) % broadcasts.size()
                : this.position % broadcasts.size();
            selected = broadcasts.get(this.position);
            this.position++;
        } else if (broadcasts.size() == 1) {
            selected = broadcasts.get(0);
        } else {
            // With two or more entries, this draws again until the pick differs from the previous
            // one.
            do {
                selected = broadcasts.get(this.random.nextInt(broadcasts.size()));
            } while (selected.equals(this.last));
        }
        this.last = selected;
        return Optional.of(selected);
    }

    public enum Order {
        SEQUENTIAL,
        RANDOM;

        public static Optional<Order> parse(final String value) {
            if (value == null) return Optional.empty();
            // Trimming and lower-casing with `Locale.ROOT` make " Shuffle " match. Null or unknown
            // words give empty.
            return switch (value.trim().toLowerCase(Locale.ROOT)) {
                case "sequential", "in-order", "order" -> Optional.of(SEQUENTIAL);
                case "random", "shuffle" -> Optional.of(RANDOM);
                default -> Optional.empty();
            };
        }
    }
}
