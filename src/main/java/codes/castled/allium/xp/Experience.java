/*
 * Converts between a total count of experience points and a level plus the points into that level,
 * using three linear cost steps per level and their closed-form sums. fromTotal searches for the
 * level whose total fits, while fromBar and withLevel build a state from a level and a bar
 * fraction. add and set apply a parsed Amount through one path or the other: points work on the
 * total, and levels work on the level with the bar proportion kept. Every factory method clamps
 * its input into 0 to MAX_LEVEL or 0 to MAX_POINTS, so the states it returns keep points below the
 * level's cost.
 */
package codes.castled.allium.xp;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Arithmetic of the experience points behind a level.
 *
 * <p>
 * The points needed for the next level grow with every level. A state
 * is the level and the points into it, {@code points} below
 * {@link #pointsToNextLevel(int)}; values from outside are clamped into
 * the valid range.
 */
public final class Experience {

    /** The level of the experience cap. */
    public static final int MAX_LEVEL = 21863;

    /** {@link #totalForLevel(int)} of the level cap. */
    public static final long MAX_POINTS = totalForLevel(MAX_LEVEL);

    /**
     * Group 1 is the sign, group 2 the digits and group 3 the level suffix; ten digits always fit
     * a long but may exceed an int, which parse rejects afterwards.
     */
    private static final Pattern AMOUNT = Pattern.compile("([+-]?)(\\d{1,10})([lL]?)");

    private Experience() {
    }

    /**
     * The amount of points a given level needs for the next level.
     *
     * <p>
     * Three steps: levels below 15 cost {@code 2 * level + 7}, levels
     * 15 to 29 cost {@code 5 * level - 38}, level 30 and above
     * {@code 9 * level - 158}.
     *
     * @param level the level to start from
     * @return the points needed for the next level
     */
    public static int pointsToNextLevel(int level) {
        // Each branch is written from its step's first level: level 15 costs 37 and level 30 costs
        // 112, and any level below zero is costed like level 0, at 7 points. Example: level 20
        // costs 37 + 5 * 5 = 62.
        return level >= 30 ? 112 + (level - 30) * 9
                : level >= 15 ? 37 + (level - 15) * 5
                : 7 + Math.max(0, level) * 2;
    }

    /**
     * The total points a level is worth - the sum it takes to reach it.
     *
     * <p>
     * The sum has a closed form per step, built so integers suffice:
     * {@code level^2 + 6 * level} for the first step,
     * {@code (5 * level^2 - 81 * level + 720) / 2} for the second,
     * {@code (9 * level^2 - 325 * level + 4440) / 2} for the third.
     *
     * @param level the level, clamped at zero
     * @return the total points a player reached it with
     */
    public static long totalForLevel(int level) {
        // The branch limits are 16 and 31, not 15 and 30, because a level's total sums the costs
        // of the levels below it; at each limit the neighbouring formulas agree, level 16 giving
        // 352 and level 31 giving 1507 either way. long arithmetic is needed because 9 * l * l
        // passes the int range near MAX_LEVEL, and every numerator is even, so the division by 2
        // is exact.
        long l = Math.max(0, level);
        if(l <= 16) {
            return l * l + 6 * l;
        }
        if(l <= 31) {
            // Example: level 17 gives (1445 - 1377 + 720) / 2 = 394, which is 352 plus the 42
            // points level 16 costs.
            return (5 * l * l - 81 * l + 720) / 2;
        }
        return (9 * l * l - 325 * l + 4440) / 2;
    }

    /**
     * The shown state of a player: the level and the points already in
     * it.
     */
    public static final class State {
        private final int level;
        private final int points;

        /**
         * @param level  the level
         * @param points the points already in it, below
         *               {@link #pointsToNextLevel(int)}
         */
        public State(int level, int points) {
            // Nothing is checked here; only the factory methods below guarantee points between 0
            // and pointsToNextLevel(level) - 1.
            this.level = level;
            this.points = points;
        }

        public int level() {
            return level;
        }

        public int points() {
            return points;
        }

        /**
         * @return the bar from 0 to 1
         */
        public float progress() {
            // For a valid state the result stays below 1, which lets fromBar and withLevel carry
            // the bar across levels.
            return (float) points / pointsToNextLevel(level);
        }

        /**
         * @return the total points the state is worth
         */
        public long total() {
            // For a valid state this is the inverse of fromTotal: fromTotal(total()) gives back
            // the same level and points.
            return totalForLevel(level) + points;
        }

        /**
         * @return the points still needed for the next level
         */
        public int toNextLevel() {
            return pointsToNextLevel(level) - points;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof State state && level == state.level && points == state.points;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal states hash alike.
            return 31 * level + points;
        }

        @Override
        public String toString() {
            return "State[level=" + level + ", points=" + points + "]";
        }
    }

    /**
     * The state a total amount of points leads to.
     *
     * @param total the points a player has, clamped to 0 to {@link #MAX_POINTS}
     * @return the state
     */
    public static State fromTotal(long total) {
        // Clamping first keeps the search within the level cap and makes the final int cast hold,
        // because the points left inside a level stay below that level's cost.
        long points = Math.max(0, Math.min(MAX_POINTS, total));
        int level = 0;
        int max = MAX_LEVEL;
        // binary search for the highest level whose total fits
        while(level < max) {
            // Rounding mid up keeps the loop moving when level = mid is taken. The search keeps
            // totalForLevel(level) <= points and relies on totals only growing with the level.
            // Example: 400 points settle on level 17 (total 394, while level 18 needs 441),
            // leaving State(17, 6).
            int mid = (level + max + 1) >>> 1;
            if(totalForLevel(mid) <= points) {
                level = mid;
            }
            else {
                max = mid - 1;
            }
        }
        return new State(level, (int) (points - totalForLevel(level)));
    }

    /**
     * The state of a level and the bar's fraction into its next level.
     *
     * <p>
     * The fraction rounds to a value below a full bar, because a full
     * bar is the next level. The level is clamped to 0 to
     * {@link #MAX_LEVEL}; at the maximum the bar is empty.
     *
     * @param level    the level
     * @param progress the bar, 0 to 1
     * @return the consistent state
     */
    public static State fromBar(int level, float progress) {
        level = Math.max(0, Math.min(MAX_LEVEL, level));
        int needed = pointsToNextLevel(level);
        // NaN and infinities count as an empty bar.
        float fraction = Float.isFinite(progress) ? Math.max(0, Math.min(1, progress)) : 0;
        // Example: level 5 needs 17 points; progress 0.99 rounds to 17, a full bar, which is cut
        // to 16 so the state stays on level 5.
        int points = Math.min(needed - 1, Math.round(fraction * needed));
        // At MAX_LEVEL the bar is forced empty, so no state built here goes past MAX_POINTS.
        return level == MAX_LEVEL ? new State(level, 0) : new State(level, Math.max(0, points));
    }

    /**
     * The given state with another level, the bar proportion preserved.
     *
     * @param state the state to copy from
     * @param level the new level, clamped into the valid range
     * @return the new state
     */
    public static State withLevel(State state, long level) {
        // The long level is clamped before the int cast, so a large sum from add cannot wrap
        // around. Example: 13 of 27 points on level 10 is a bar of about 0.48; at level 40 that
        // becomes round(0.48 * 202) = 97 points.
        return fromBar((int) Math.max(0, Math.min(MAX_LEVEL, level)), state.progress());
    }

    /** A parsed experience amount - points or, with suffix, levels. */
    public static final class Amount {
        private final long value;
        private final boolean levels;

        /**
         * @param value the signed amount
         * @param levels true for levels, false for points
         */
        public Amount(long value, boolean levels) {
            this.value = value;
            this.levels = levels;
        }

        public long value() {
            return value;
        }

        public boolean levels() {
            return levels;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Amount amount && value == amount.value && levels == amount.levels;
        }

        @Override
        public int hashCode() {
            return 31 * Long.hashCode(value) + Boolean.hashCode(levels);
        }

        @Override
        public String toString() {
            return "Amount[value=" + value + ", levels=" + levels + "]";
        }
    }

    /**
     * Reads an amount: an optional sign, up to ten digits and an
     * optional "L" for levels; fractions are never accepted.
     *
     * @param input the argument
     * @param label the unit, may be null: "levels"/"level"/"l" takes
     *              levels, "points"/"point" takes points and refuses an
     *              "L", anything else gives up
     * @return the amount, empty if the input is no amount
     */
    public static Optional<Amount> parse(String input, String label) {
        if(input == null) {
            return Optional.empty();
        }
        Matcher matcher = AMOUNT.matcher(input.trim());
        if(!matcher.matches()) {
            return Optional.empty();
        }
        // Refusing values above Integer.MAX_VALUE bounds the signed result to plus or minus
        // 2147483647.
        long value = Long.parseLong(matcher.group(2));
        if(value > Integer.MAX_VALUE) {
            return Optional.empty();
        }
        boolean levels = !matcher.group(3).isEmpty();
        if(label != null) {
            // The label overrides the suffix: "5" labelled levels is five levels, "5L" labelled
            // points is refused, and any other label refuses the input. Example: parse("-5L",
            // null) gives Amount(-5, true).
            switch(label.toLowerCase(Locale.ROOT)) {
                case "levels", "level", "l" -> levels = true;
                case "points", "point" -> {
                    if(levels) {
                        return Optional.empty();
                    }
                }
                default -> {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(new Amount(matcher.group(1).equals("-") ? -value : value, levels));
    }

    /**
     * The state with the amount added or taken away - points are added
     * to the total, levels add to the level.
     *
     * @param state  the player's state
     * @param amount the amount, levels or points as it is
     * @return the new state
     */
    public static State add(State state, Amount amount) {
        // The sums are taken in long, so even a large amount cannot overflow before fromTotal or
        // withLevel clamps it. Example: taking 500 points from State(17, 6), whose total is 400,
        // gives -100, clamped to State(0, 0).
        return amount.levels()
                ? withLevel(state, state.level() + amount.value())
                : fromTotal(state.total() + amount.value());
    }

    /**
     * The state with the amount set - levels are set, points replace
     * the total.
     *
     * @param state  the player's state
     * @param amount the amount, levels or points as it is
     * @return the new state
     */
    public static State set(State state, Amount amount) {
        // A negative amount sets level 0 or zero points instead of being refused; setting levels
        // keeps the current bar proportion.
        return amount.levels()
                ? withLevel(state, Math.max(0, amount.value()))
                : fromTotal(Math.max(0, amount.value()));
    }

}
