/*
 * Turns command arguments into a teleport position. startsWithPosition and isCoordinate test
 * whether tokens are absolute numbers or ~-relative offsets. parse then resolves x, y, z, yaw and
 * pitch against a caller-supplied origin and facing, bounds the result, and keeps an optional
 * sixth token verbatim as a world name. Every failure is an IllegalArgumentException whose message
 * is meant for the player.
 */
package codes.castled.allium.teleport;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/** Parses command coordinates, optional yaw, pitch and world name. */
public final class CoordinateArgs {
    /**
     * Accepts an optional sign, then digits with an optional fraction, or a dot and digits: 12,
     * -3., +0.5 and .25 match, while exponents, hex, NaN and Infinity never do, so
     * Double.parseDouble in resolve only sees plain decimals.
     */
    private static final Pattern NUMBER =
            Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    public static final double HORIZONTAL_LIMIT = 30_000_000.0D;
    public static final double VERTICAL_LIMIT = 20_000_000.0D;

    public record Position(
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            Optional<String> world) {}

    private CoordinateArgs() {}

    public static boolean isCoordinate(String value) {
        if (value == null || value.isEmpty()) return false;
        // A lone ~ means the origin itself; anything after ~ must be a plain number, so ~~ and
        // ~abc are rejected.
        return value.startsWith("~")
                ? value.length() == 1 || NUMBER.matcher(value.substring(1)).matches()
                : NUMBER.matcher(value).matches();
    }

    public static boolean startsWithPosition(List<String> args) {
        return args.size() >= 3 && isCoordinate(args.get(0)) && isCoordinate(args.get(1)) && isCoordinate(args.get(2));
    }

    public static Position parse(
            List<String> args,
            double originX,
            double originY,
            double originZ,
            float yaw,
            float pitch) {
        // Tokens are positional, so a pitch can only be given after a yaw, and a world only after
        // both.
        if (args.size() < 3 || args.size() > 6) {
            throw new IllegalArgumentException("Give x y z, then optionally yaw, pitch and a world.");
        }

        // Only x and z get block centring; y keeps the typed value.
        double x = resolve(args.get(0), originX, true, "x");
        double y = resolve(args.get(1), originY, false, "y");
        double z = resolve(args.get(2), originZ, true, "z");
        if (Math.abs(x) > HORIZONTAL_LIMIT || Math.abs(z) > HORIZONTAL_LIMIT || Math.abs(y) > VERTICAL_LIMIT) {
            throw new IllegalArgumentException("Those coordinates are outside the world.");
        }

        // Yaw and pitch are relative to the current facing and never centred; for example ~90 from
        // yaw 200 gives 290, which wrapYaw turns into -70.
        float resolvedYaw = args.size() > 3
                ? (float) resolve(args.get(3), yaw, false, "yaw")
                : yaw;
        float resolvedPitch = args.size() > 4
                ? (float) resolve(args.get(4), pitch, false, "pitch")
                : pitch;
        // Pitch is range-checked after resolving, so ~30 from pitch 70 gives 100 and is rejected
        // rather than wrapped.
        if (resolvedPitch < -90.0F || resolvedPitch > 90.0F) {
            throw new IllegalArgumentException("Pitch must be between -90 and 90.");
        }

        Optional<String> world = args.size() > 5 ? Optional.of(args.get(5)) : Optional.empty();
        return new Position(x, y, z, wrapYaw(resolvedYaw), resolvedPitch, world);
    }

    /**
     * For example, with centring "5" gives 5.5, "5.0" stays 5.0, and "~-2" with origin 10.3 gives
     * 8.3; a literal too large for a double parses to Infinity and fails the finite check.
     */
    static double resolve(String value, double origin, boolean centerBlock, String axis) {
        if (!isCoordinate(value)) {
            throw new IllegalArgumentException("'" + value + "' is not a number for " + axis + " (use a number, ~ or ~<offset>).");
        }
        double result;
        if (value.startsWith("~")) {
            result = origin + (value.length() == 1 ? 0.0D : Double.parseDouble(value.substring(1)));
        } else {
            result = Double.parseDouble(value);
            if (centerBlock && !value.contains(".")) result += 0.5D;
        }
        if (!Double.isFinite(result)) {
            throw new IllegalArgumentException("'" + value + "' is not a number for " + axis + ".");
        }
        return result;
    }

    private static float wrapYaw(float value) {
        // Java's % keeps the dividend's sign, so -190 becomes 170 after adding 360, and 540 gives
        // 180, which drops to -180, keeping yaw in [-180, 180).
        float result = value % 360.0F;
        if (result >= 180.0F) result -= 360.0F;
        if (result < -180.0F) result += 360.0F;
        return result;
    }

    /**
     * Uses Locale.ROOT so the match does not depend on the default locale's case rules.
     */
    public static boolean startsWithIgnoreCase(String value, String prefix) {
        return value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }
}
