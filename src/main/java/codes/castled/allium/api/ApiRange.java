/*
 * A range of API versions as an addon declares it in plugin.yml's allium-api. Forms:
 * "^1.2" (same major, at least 1.2.0; for major 0, the same minor), "~1.2" (same major and minor,
 * at least 1.2.0), comparators ">=1.0", ">1.0", "<=1.4", "<2.0", "=1.2.3", and a bare version
 * "1.2" (read as "^1.2"). Several space-separated parts must all hold: ">=1.0 <2.0". The range is
 * kept as a lower and an upper bound; describe prints them.
 */
package codes.castled.allium.api;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the allowed versions as one lower and one upper bound, each nullable with its own
 * inclusive flag, rather than as a list of parts. parse starts unbounded and narrows the range by
 * intersecting the bounds of each part that single reads, then rejects a result that no version
 * can satisfy. contains checks a version against both bounds, and describe prints them back, so a
 * declared "~1.2" reads as ">=1.2.0 <1.3.0".
 */
public final class ApiRange {

    /** Inclusive lower bound, or null for none. */
    private final @Nullable ApiVersion lower;
    private final boolean lowerInclusive;
    /** Upper bound, or null for none. */
    private final @Nullable ApiVersion upper;
    /**
     * True only after a "<=" or "=" part, so caret and tilde upper bounds are exclusive.
     */
    private final boolean upperInclusive;

    private ApiRange(@Nullable ApiVersion lower, boolean lowerInclusive,
                     @Nullable ApiVersion upper, boolean upperInclusive) {
        this.lower = lower;
        this.lowerInclusive = lowerInclusive;
        this.upper = upper;
        this.upperInclusive = upperInclusive;
    }

    /**
     * @throws IllegalArgumentException when the text is not a range, or an empty one
     */
    public static ApiRange parse(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("empty range");
        // No bounds yet, so the first part's bounds and flags replace these as they stand.
        ApiRange range = new ApiRange(null, true, null, false);
        for (String part : text.trim().split("\\s+")) {
            range = range.intersect(single(part));
        }
        if (range.lower != null && range.upper != null) {
            int order = range.lower.compareTo(range.upper);
            // Empty when the lower bound passes the upper, or they meet but one is exclusive:
            // ">=2.0 <1.0" and ">1.0 <=1.0" throw, while "=1.2.3" passes.
            if (order > 0 || order == 0 && !(range.lowerInclusive && range.upperInclusive)) {
                throw new IllegalArgumentException("the range " + text.trim() + " contains no version");
            }
        }
        return range;
    }

    private static ApiRange single(String part) {
        if (part.startsWith("^")) {
            ApiVersion from = ApiVersion.parse(part.substring(1));
            // Caret caps at the next major, so "^1.2" gives [1.2.0, 2.0.0); under major 0 it caps
            // at the next minor, so "^0.3" gives [0.3.0, 0.4.0).
            ApiVersion to = from.major() > 0
                    ? new ApiVersion(from.major() + 1, 0, 0)
                    : new ApiVersion(0, from.minor() + 1, 0);
            return new ApiRange(from, true, to, false);
        }
        if (part.startsWith("~")) {
            ApiVersion from = ApiVersion.parse(part.substring(1));
            return new ApiRange(from, true, new ApiVersion(from.major(), from.minor() + 1, 0), false);
        }
        // Two-character comparators are tried before ">" and "<", or ">=1.0" would pass "=1.0" to
        // ApiVersion.parse and be rejected.
        if (part.startsWith(">=")) return new ApiRange(ApiVersion.parse(part.substring(2)), true, null, false);
        if (part.startsWith("<=")) return new ApiRange(null, true, ApiVersion.parse(part.substring(2)), true);
        if (part.startsWith(">")) return new ApiRange(ApiVersion.parse(part.substring(1)), false, null, false);
        if (part.startsWith("<")) return new ApiRange(null, true, ApiVersion.parse(part.substring(1)), false);
        if (part.startsWith("=")) {
            ApiVersion exact = ApiVersion.parse(part.substring(1));
            return new ApiRange(exact, true, exact, true);
        }
        // A part starting with a digit is a bare version and becomes a caret part; anything else,
        // such as "v1.2", throws.
        if (!part.isEmpty() && Character.isDigit(part.charAt(0))) return single("^" + part);
        throw new IllegalArgumentException("'" + part + "' is not a version or comparator");
    }

    private ApiRange intersect(ApiRange other) {
        ApiVersion low = lower;
        boolean lowIn = lowerInclusive;
        if (other.lower != null) {
            // Keeps the higher lower bound; on equal versions the exclusive one wins, so ">=1.0
            // >1.0" narrows to ">1.0.0".
            int order = low == null ? -1 : low.compareTo(other.lower);
            if (order < 0 || order == 0 && !other.lowerInclusive) {
                low = other.lower;
                lowIn = other.lowerInclusive;
            }
        }
        ApiVersion high = upper;
        boolean highIn = upperInclusive;
        if (other.upper != null) {
            // Likewise keeps the lower upper bound, exclusive on a tie: "<=2.0 <2.0" gives
            // "<2.0.0".
            int order = high == null ? 1 : high.compareTo(other.upper);
            if (order > 0 || order == 0 && !other.upperInclusive) {
                high = other.upper;
                highIn = other.upperInclusive;
            }
        }
        return new ApiRange(low, lowIn, high, highIn);
    }

    /**
     * A version on a bound counts only when that bound is inclusive: with ">=1.0 <2.0", 1.0.0 and
     * 1.9.0 are inside, 2.0.0 is not.
     */
    public boolean contains(ApiVersion version) {
        if (lower != null) {
            int order = version.compareTo(lower);
            if (order < 0 || order == 0 && !lowerInclusive) return false;
        }
        if (upper != null) {
            int order = version.compareTo(upper);
            if (order > 0 || order == 0 && !upperInclusive) return false;
        }
        return true;
    }

    /** The bounds in comparator form, e.g. "&gt;=1.0.0 &lt;2.0.0", or "any version". */
    public String describe() {
        // Equal bounds only come out of parse with both inclusive, so they print as a single "="
        // comparator.
        if (lower != null && upper != null && lower.equals(upper)) return "=" + lower;
        StringBuilder out = new StringBuilder();
        if (lower != null) out.append(lowerInclusive ? ">=" : ">").append(lower);
        if (upper != null) {
            if (out.length() > 0) out.append(' ');
            out.append(upperInclusive ? "<=" : "<").append(upper);
        }
        return out.length() == 0 ? "any version" : out.toString();
    }

    @Override
    public String toString() {
        return describe();
    }
}
