/*
 * Reads speed command arguments into an optional movement type, a display speed from 0 to 10 and
 * the index of an optional player argument, and maps display speeds onto movement values between 0
 * and 1. parse accepts an optional type token first, then a speed or reset, then at most one
 * player token. toBukkitSpeed makes display 1 the default speed for the chosen type and display 10
 * equal to 1.0. formatSpeed prints display values without trailing zeros.
 */
package codes.castled.allium.essentials;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Optional;

/**
 * Parses {@code /speed} and {@code /flyspeed} style arguments and converts
 * player-friendly display speeds to Bukkit's movement speed values.
 */
public final class SpeedSpecParser {
    public static final float DEFAULT_DISPLAY_SPEED = 1.0f;
    public static final float MAX_DISPLAY_SPEED = 10.0f;
    public static final float DEFAULT_BUKKIT_WALK_SPEED = 0.2f;
    public static final float DEFAULT_BUKKIT_FLY_SPEED = 0.1f;

    /** Movement type selected by the command argument. */
    public enum SpeedType {
        WALK("Walk"),
        FLY("Fly");

        private final String displayName;

        SpeedType(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    /** Parsed speed command. A null {@code explicitType} means no type was given. */
    public record ParsedSpeed(SpeedType explicitType, float displaySpeed, boolean reset, int targetArgIdx) {}

    private SpeedSpecParser() {
    }

    /**
     * Parse the supported shapes:
     * {@code [walk|fly] <speed|reset> [player]}.
     * A one-argument form always treats that argument as the speed.
     */
    public static Optional<ParsedSpeed> parse(String[] parts) {
        if (parts == null || parts.length == 0 || parts.length > 3) {
            return Optional.empty();
        }
        SpeedType explicitType = parseType(parts[0]);
        // When the first token is not a type it is read as the speed, so "2 Steve" gives speed 2
        // with target index 1, while "walk" on its own fails because no speed token follows.
        int speedPartIdx = explicitType == null ? 0 : 1;
        if (parts.length <= speedPartIdx) {
            return Optional.empty();
        }

        String speedPart = parts[speedPartIdx];
        boolean reset = "reset".equalsIgnoreCase(speedPart);
        // reset stores display speed 1 and also sets the reset flag in the result.
        Float parsedSpeed = reset ? Float.valueOf(DEFAULT_DISPLAY_SPEED) : parseDisplaySpeed(speedPart);
        if (parsedSpeed == null) {
            return Optional.empty();
        }

        int playerPartIdx = speedPartIdx + 1;
        int remaining = parts.length - playerPartIdx;
        if (remaining > 1) {
            return Optional.empty();
        }
        // The target comes back as an index into parts rather than as a name; -1 means no player
        // was given.
        int targetArgIdx = remaining == 1 ? playerPartIdx : -1;
        return Optional.of(new ParsedSpeed(explicitType, parsedSpeed, reset, targetArgIdx));
    }

    public static SpeedType parseType(String raw) {
        if (raw == null) {
            return null;
        }
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "walk", "walking" -> SpeedType.WALK;
            case "fly", "flying" -> SpeedType.FLY;
            default -> null;
        };
    }

    /** Parse a finite display speed in {@code [0, 10]}. */
    public static Float parseDisplaySpeed(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            float value = Float.parseFloat(raw.trim());
            // Float.parseFloat accepts "NaN" and "Infinity", and the finiteness check rejects
            // both.
            if (!Float.isFinite(value) || value < 0.0f || value > MAX_DISPLAY_SPEED) {
                return null;
            }
            // The string "-0" parses to negative zero, which passes the range check because -0.0f
            // < 0.0f is false; it is returned as positive zero.
            return value == -0.0f ? 0.0f : value;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Convert {@code /speed 1} to Bukkit's default movement speed, {@code 10}
     * to Bukkit's max speed, and keep values outside the display
     * range clamped for tolerant callers.
     */
    public static float toBukkitSpeed(SpeedType type, float displaySpeed) {
        float clamped = Math.max(0.0f, Math.min(MAX_DISPLAY_SPEED, displaySpeed));
        float base = type == SpeedType.FLY ? DEFAULT_BUKKIT_FLY_SPEED : DEFAULT_BUKKIT_WALK_SPEED;
        float converted;
        // Below display 1 the base is scaled, so walk 0.5 gives 0.1. Above 1 the value rises
        // linearly from the base to 1.0 over nine display steps: walk 5.5 gives 0.2 + 0.5 * 0.8 =
        // 0.6, and walk 10 gives 1.0.
        if (clamped < DEFAULT_DISPLAY_SPEED) {
            converted = base * clamped;
        } else {
            converted = base + ((clamped - DEFAULT_DISPLAY_SPEED) / 9.0f) * (1.0f - base);
        }
        return Math.max(0.0f, Math.min(1.0f, converted));
    }

    public static String formatSpeed(float value) {
        if (Math.abs(value - Math.rint(value)) < 1.0e-5) {
            // Values within 1e-5 of a whole number print as integers, so 2.0 prints as "2".
            return Long.toString(Math.round(value));
        }
        // BigDecimal.valueOf widens the float to a double, so 0.1f starts as 0.10000000149011612;
        // rounding to two places and stripping zeros gives "0.1".
        return BigDecimal.valueOf(value)
                .setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }
}
