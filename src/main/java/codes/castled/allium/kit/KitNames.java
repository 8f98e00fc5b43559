/*
 * Holds the kit-name pattern and checks names against it, either as a boolean test or as a
 * throwing validate that returns the name for use in constructors.
 */
package codes.castled.allium.kit;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The kit-name contract: {@code ^[a-z0-9_-]{1,32}$} — lowercase letters,
 * digits, {@code _} and {@code -}, no whitespace, 32-character cap.
 */
public final class KitNames {

    public static final Pattern VALID_NAME = Pattern.compile("^[a-z0-9_-]{1,32}$");

    private KitNames() {}

    public static boolean isValid(@Nullable String name) {
        // Null is invalid rather than an error; matches() needs the whole string to fit, e.g.
        // Kit-1 fails on its capital K.
        return name != null && VALID_NAME.matcher(name).matches();
    }

    /** @throws IllegalArgumentException naming the contract violation when {@code name} is not a valid kit name */
    public static String validate(@Nullable String name) {
        if (!isValid(name)) {
            throw new IllegalArgumentException("Invalid kit name '" + name + "': must match ^[a-z0-9_-]{1,32}$");
        }
        return name;
    }
}
