/*
 * Maps time command arguments onto one of four actions: query, set, add or pause. parseTimeCommand
 * branches on the lowercased first token. set and the bare form parse a time of day through
 * DayTimes, add takes a plain tick count that is not wrapped to one day, and pause, freeze and
 * unpause go to parsePause. Each result holds a tick value, an optional world selector and an
 * optional pause toggle, with unused fields left as 0 or null. Parsing is static and shares
 * nothing except the limits taken from DayTimes.
 */
package codes.castled.allium.essentials;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * Parses {@code /time} command arguments.
 *
 * <p>Accepted shapes:
 * query the world, {@code set <time> [world]}, {@code add <ticks>
 * [world]}, a bare {@code <time> [world]}, and the pause/resume forms.
 * A single token that looks like a failed number or clock is rejected,
 * which keeps a bad time from silently becoming a world lookup.
 *
 * <p>Defends against:
 * <ul>
 *   <li>Overflow on add — {@link #MAX_ADD_TICKS} caps additive input.</li>
 *   <li>Ambiguity between bare times and world names.</li>
 *   <li>Named time anchors aliased onto Minecraft tick values.</li>
 * </ul>
 */
public final class WorldTimeParser {
    /** Length of one Minecraft day in ticks. */
    public static final long DAY_TICKS = DayTimes.DAY_TICKS;
    /** Maximum tick value an additive {@code /time add} will allow. */
    public static final long MAX_ADD_TICKS = DayTimes.MAX_ADD_TICKS;

    /** Action selected by the command arguments. */
    public enum Action {
        /** Read the current time of day. */
        QUERY,
        /** Pin the time of day to {@link ParsedTimeCommand#ticks()}. */
        SET,
        /** Add ticks to the current time. */
        ADD,
        /** Freeze/unfreeze the world cycle without touching the clock. */
        PAUSE
    }

    /**
     * Parsed command. {@code ticks} is set for SET / ADD; {@code pauseState}
     * is set for PAUSE when given; {@code worldSelector} is null for default world.
     */
    public record ParsedTimeCommand(
            Action action,
            long ticks,
            String worldSelector,
            Boolean pauseState) {}

    private WorldTimeParser() {}

    /**
     * Parse the args after the literal {@code "time"} token.
     *
     * @param parts Bukkit args with the literal {@code "time"} prefix
     *              already stripped.
     * @return empty when the shape is not a recognized {@code /time}
     *         invocation
     */
    public static Optional<ParsedTimeCommand> parseTimeCommand(String[] parts) {
        if (parts == null || parts.length == 0) {
            // No arguments at all means a query of the default world.
            return Optional.of(new ParsedTimeCommand(Action.QUERY, 0L, null, null));
        }
        // Only the action token is lowercased here; world selectors keep the case they were typed
        // in.
        String action = parts[0].toLowerCase(Locale.ROOT);
        if ("pause".equals(action) || "freeze".equals(action) || "unpause".equals(action)) {
            return parsePause(action, parts);
        }
        if ("set".equals(action)) {
            // set takes a time and an optional world; a fourth token fails the parse rather than
            // being ignored.
            if (parts.length < 2 || parts.length > 3) {
                return Optional.empty();
            }
            // The time wraps into one day, so "set 30000" stores 6000.
            OptionalLong parsed = parseTimeTicks(parts[1]);
            if (parsed.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new ParsedTimeCommand(Action.SET, parsed.getAsLong(),
                    parts.length == 3 ? parts[2] : null, null));
        }
        if ("add".equals(action)) {
            if (parts.length < 2 || parts.length > 3) {
                return Optional.empty();
            }
            // Unlike set, the add amount is not wrapped: "add 30000" keeps 30000, up to a limit of
            // 2,400,000.
            OptionalLong parsed = parseAddTicks(parts[1]);
            if (parsed.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new ParsedTimeCommand(Action.ADD, parsed.getAsLong(),
                    parts.length == 3 ? parts[2] : null, null));
        }

        // Bare form: /time <day|3000|noon|...> [world]
        // Only accepted with at most two tokens.
        if (parts.length > 2) {
            return Optional.empty();
        }
        // Named moments are checked before world names, so a lone "day" always sets the time and
        // is never taken as a world to query.
        OptionalLong parsed = parseTimeTicks(parts[0]);
        if (parsed.isPresent()) {
            return Optional.of(new ParsedTimeCommand(Action.SET, parsed.getAsLong(),
                    parts.length == 2 ? parts[1] : null, null));
        }
        // A single bare token that doesn't look like a time (no colon, no
        // leading minus or digit) is treated as a world selector.
        if (parts.length == 1) {
            // Tokens such as "25:00", "-5" or "7x" are rejected here, while "lobby" falls through
            // to a query of that world.
            if (looksLikeFailedNumberOrClock(parts[0])) {
                return Optional.empty();
            }
            return Optional.of(new ParsedTimeCommand(Action.QUERY, 0L, parts[0], null));
        }
        // Two tokens whose first is not a time, such as "foo bar", fail.
        return Optional.empty();
    }

    private static Optional<ParsedTimeCommand> parsePause(String action, String[] parts) {
        Boolean desired;
        // unpause always sets the toggle to false and takes at most one world token.
        if ("unpause".equals(action)) {
            if (parts.length > 2) {
                return Optional.empty();
            }
            desired = Boolean.FALSE;
            return Optional.of(new ParsedTimeCommand(Action.PAUSE, 0L,
                    parts.length == 2 ? parts[1] : null, desired));
        }
        // pause and freeze both accept the optional on/off toggle.
        if (parts.length == 1) {
            // A bare pause or freeze leaves the toggle null; the result does not record which of
            // the two words was used.
            desired = null;
            return Optional.of(new ParsedTimeCommand(Action.PAUSE, 0L, null, desired));
        }
        if (parts.length == 2) {
            desired = parseOnOff(parts[1]);
            // Two parts where the second does NOT parse as an on/off toggle
            // is the shape `/time freeze <worldName>`; the toggle stays null.
            if (desired == null) {
                return Optional.of(new ParsedTimeCommand(Action.PAUSE, 0L, parts[1], null));
            }
            return Optional.of(new ParsedTimeCommand(Action.PAUSE, 0L, null, desired));
        }
        if (parts.length == 3) {
            // With three tokens the order is toggle then world, as in "freeze off lobby"; an
            // unrecognized toggle fails the parse.
            desired = parseOnOff(parts[1]);
            if (desired == null) {
                return Optional.empty();
            }
            return Optional.of(new ParsedTimeCommand(Action.PAUSE, 0L, parts[2], desired));
        }
        return Optional.empty();
    }

    private static Boolean parseOnOff(String raw) {
        // Matching ignores case; any other word gives null, which the caller treats as a world
        // name or as a failure depending on the token count.
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "on", "true", "enable" -> Boolean.TRUE;
            case "off", "false", "disable" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * Parse a tick / wall-clock anchor: named moments, 12-/24-hour clocks,
     * and raw ticks. Forwards to {@link DayTimes#parseTimeTicks(String)}.
     *
     * @param raw the user-typed token
     * @return empty when the token cannot be interpreted
     */
    public static OptionalLong parseTimeTicks(String raw) {
        return DayTimes.parseTimeTicks(raw);
    }

    /**
     * Parse an additive tick amount. Pure tick counts only; clock values
     * are not accepted as a delta.
     *
     * @param raw the user-typed token
     * @return empty when the token is not a valid integer or exceeds
     *         {@link #MAX_ADD_TICKS}
     */
    public static OptionalLong parseAddTicks(String raw) {
        if (raw == null || raw.isBlank()) {
            return OptionalLong.empty();
        }
        // Only one tick suffix is stripped after trimming and lowercasing, so "500T" gives 500,
        // while "ticks" on its own strips to empty and is rejected.
        String value = stripTicksSuffix(raw.trim().toLowerCase(Locale.ROOT));
        if (value.isEmpty() || !allDigits(value)) {
            return OptionalLong.empty();
        }
        try {
            // A digit run too long for a long throws and is caught below; values above 2,400,000
            // are refused.
            long parsed = Long.parseLong(value);
            if (parsed < 0 || parsed > MAX_ADD_TICKS) {
                return OptionalLong.empty();
            }
            return OptionalLong.of(parsed);
        } catch (NumberFormatException ignored) {
            return OptionalLong.empty();
        }
    }

    private static String stripTicksSuffix(String value) {
        if (value.endsWith("ticks")) {
            return value.substring(0, value.length() - "ticks".length());
        }
        if (value.endsWith("tick")) {
            return value.substring(0, value.length() - "tick".length());
        }
        if (value.endsWith("t")) {
            return value.substring(0, value.length() - 1);
        }
        return value;
    }

    /** Forward to {@link DayTimes#formatTime(long)}. */
    public static String formatTime(long ticks) {
        return DayTimes.formatTime(ticks);
    }

    private static boolean allDigits(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (!Character.isDigit(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private static boolean looksLikeFailedNumberOrClock(String value) {
        // A leading digit is enough to count, so a lone token like "2fort" is refused rather than
        // queried as a world.
        return value.contains(":") || value.startsWith("-")
                || (!value.isEmpty() && Character.isDigit(value.charAt(0)));
    }
}
