/*
 * Turns weather command arguments into a target condition, an optional duration in seconds and an
 * optional world name, and leaves the actual world change to the caller. parse reads the condition
 * from the first token. With two tokens it uses looksLikeNumeric to choose between a duration and
 * a world name; with three tokens the middle one must be a valid duration. Each Condition carries
 * the storm and thunder flags that match it.
 */
package codes.castled.allium.essentials;

import java.util.Locale;
import java.util.Optional;

/**
 * Parses {@code /sun}, {@code /rain}, and {@code /thunder} style command
 * arguments before the live world state is applied.
 */
public final class WeatherState {
    public static final int DEFAULT_DURATION_SECONDS = 5 * 60;
    public static final int MAX_DURATION_SECONDS = 1_000_000;

    /** Weather state targeted by the command. */
    public enum Condition {
        CLEAR(false, false, "clear"),
        RAIN(true, false, "rain"),
        /**
         * Thunder sets both flags, so it counts as a storm as well.
         */
        THUNDER(true, true, "thunder");

        private final boolean storm;
        private final boolean thunder;
        private final String displayName;

        Condition(boolean storm, boolean thunder, String displayName) {
            this.storm = storm;
            this.thunder = thunder;
            this.displayName = displayName;
        }

        public boolean storm() {
            return storm;
        }

        public boolean thunder() {
            return thunder;
        }

        public String displayName() {
            return displayName;
        }
    }

    /** Parsed command. Duration and world selector are null when omitted. */
    public record ParsedWeather(Condition condition, Integer durationSeconds, String worldSelector) {}

    private WeatherState() {
    }

    /**
     * Accepted shapes:
     * {@code <weather>}, {@code <weather> <duration>},
     * {@code <weather> <worldName>}, and
     * {@code <weather> <duration> <worldName>}.
     * A second token that starts like a number is parsed as a duration and
     * rejected when invalid, instead of being taken as a world name.
     */
    public static Optional<ParsedWeather> parse(String[] parts) {
        if (parts == null || parts.length == 0 || parts.length > 3) {
            return Optional.empty();
        }
        Condition condition = parseCondition(parts[0]);
        if (condition == null) {
            return Optional.empty();
        }
        if (parts.length == 1) {
            return Optional.of(new ParsedWeather(condition, null, null));
        }
        if (parts.length == 2) {
            String second = parts[1];
            if (looksLikeNumeric(second)) {
                Integer duration = parseDurationSeconds(second);
                // A second token that looks numeric but is invalid, such as "-5", "0" or
                // "2000000", fails the whole parse rather than becoming a world name.
                return duration == null ? Optional.empty() : Optional.of(new ParsedWeather(condition, duration, null));
            }
            // Any other token, such as "world_nether", is kept as the world selector with no
            // duration.
            return Optional.of(new ParsedWeather(condition, null, second));
        }
        // With three tokens the middle one is parsed as a duration without the numeric check, so a
        // world name in that position fails the parse.
        Integer duration = parseDurationSeconds(parts[1]);
        if (duration == null) {
            return Optional.empty();
        }
        return Optional.of(new ParsedWeather(condition, duration, parts[2]));
    }

    public static Condition parseCondition(String raw) {
        if (raw == null) {
            return null;
        }
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "clear", "sun", "sunny" -> Condition.CLEAR;
            // The alias "storm" maps to rain, not to thunder.
            case "rain", "storm", "rainy" -> Condition.RAIN;
            case "thunder", "thunderstorm" -> Condition.THUNDER;
            default -> null;
        };
    }

    public static Integer parseDurationSeconds(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            int value = Integer.parseInt(raw.trim());
            // Valid durations run from 1 to 1,000,000 seconds; zero is rejected.
            if (value < 1 || value > MAX_DURATION_SECONDS) {
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static boolean looksLikeNumeric(String raw) {
        if (raw == null || raw.isEmpty()) {
            return false;
        }
        // One leading sign is skipped, so "+30" and "-5" look numeric while a lone "+" or "-" does
        // not.
        int idx = raw.charAt(0) == '-' || raw.charAt(0) == '+' ? 1 : 0;
        return idx < raw.length() && Character.isDigit(raw.charAt(idx));
    }
}
