package codes.castled.allium.travel;

import java.util.Locale;

/** Validates and normalizes travel destination names. */
public final class TravelNames {
    public static final int MAX_LENGTH = 32;

    private TravelNames() {}

    /**
     * Null or invalid names throw IllegalArgumentException, and valid ones are lowercased, so
     * "Home_1" becomes "home_1"; the regex length of 32 matches MAX_LENGTH.
     */
    public static String normalize(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_-]{1,32}"))
            throw new IllegalArgumentException("name must be 1..32 ASCII letters, digits, underscores or hyphens");
        return name.toLowerCase(Locale.ROOT);
    }
}
