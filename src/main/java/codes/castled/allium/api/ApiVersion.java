/*
 * A major.minor.patch API version, ordered by its three numbers and printed as "1.9.0". parse
 * accepts one to three dot-separated non-negative numbers, the missing ones reading as zero.
 */
package codes.castled.allium.api;

/**
 * The compact constructor rejects negative numbers, so every instance, including the caret and
 * tilde caps ApiRange builds, holds three non-negative numbers; compareTo orders by major, then
 * minor, then patch.
 */
public record ApiVersion(int major, int minor, int patch) implements Comparable<ApiVersion> {

    public ApiVersion {
        if (major < 0 || minor < 0 || patch < 0) {
            throw new IllegalArgumentException("version numbers must not be negative");
        }
    }

    /** Parses "1", "1.2" or "1.2.3". */
    public static ApiVersion parse(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("empty version");
        // The -1 limit keeps an empty trailing part, so "1." fails the digit check rather than
        // reading as 1.0.0.
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length > 3) throw new IllegalArgumentException("too many parts in version " + text.trim());
        int[] numbers = new int[3];
        for (int i = 0; i < parts.length; i++) {
            // At most nine digits keeps parseInt clear of int overflow, and a sign or space is
            // refused.
            if (!parts[i].matches("\\d{1,9}")) {
                throw new IllegalArgumentException("'" + parts[i] + "' is not a version number");
            }
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return new ApiVersion(numbers[0], numbers[1], numbers[2]);
    }

    @Override
    public int compareTo(ApiVersion other) {
        if (major != other.major) return Integer.compare(major, other.major);
        if (minor != other.minor) return Integer.compare(minor, other.minor);
        return Integer.compare(patch, other.patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
