/*
 * Supplies two server-free calculations for random teleport. The first is an (x, z) offset inside
 * a ring around a centre. The second is a wildcard test of block names against configured
 * patterns. Both depend only on their arguments and the random generator passed in, so they give
 * repeatable results for a seeded generator.
 */
package codes.castled.allium.rtp;

import java.util.List;
import java.util.Locale;
import java.util.random.RandomGenerator;

/// Pure random-teleport geometry: ring sampling and block-name patterns. No Bukkit
/// types.
public final class RtpGeometry {

	private RtpGeometry() {
	}

	/// A point in the ring between (`minimum`, `maximum`), for either shape. A circle
	/// takes them as radii and samples the area between uniformly; a square takes
	/// them as half-sides and picks one of four rotated strips that tile the ring.
	public static double[] offset(final RtpSettings.Shape shape, final double minimum,
				final double maximum, final RandomGenerator generator) {
		if (shape == RtpSettings.Shape.CIRCLE) {
			final double angle = generator.nextDouble() * 2 * Math.PI;
			// Taking the square root of a uniform value between minimum² and maximum² spreads
			// points evenly by area. For example, minimum 100 and maximum 200 give sqrt(u·30000 +
			// 10000), which is 100 at u = 0 and 200 at u = 1.
			final var radius = Math.sqrt(generator.nextDouble()
						* (maximum * maximum - minimum * minimum) + minimum * minimum);
			return new double[] { radius * Math.cos(angle), radius * Math.sin(angle) };
		}
		// `span` lies in [minimum, maximum) and `across` in [-minimum, maximum). For minimum 10
		// and maximum 20, strip 0 covers x in [10, 20) and z in [-10, 20).
		final double span = generator.nextDouble() * (maximum - minimum) + minimum;
		final double across = generator.nextDouble() * (maximum + minimum) - minimum;
		// Each case turns (`span`, `across`) a further quarter turn. The four strips have equal
		// area and together cover the square ring, so picking one uniformly keeps the whole ring
		// uniform.
		return switch (generator.nextInt(4)) {
			case 0 -> new double[] { span, across };
			case 1 -> new double[] { -across, span };
			case 2 -> new double[] { -span, -across };
			default -> new double[] { across, -span };
		};
	}

	/// Whether a block name, upper-cased, matches any of the upper-case patterns; a
	/// single `*` in a pattern stands for any run of characters.
	public static boolean matches(final List<String> patterns, final String name) {
		// Only the name is upper-cased. Patterns are compared as given, so a lower-case pattern
		// never matches.
		final var upper = name.toUpperCase(Locale.ROOT);
		for (final var pattern : patterns) {
			final var star = pattern.indexOf('*');
			// The length check stops prefix and suffix from overlapping: `A*A` needs at least two
			// characters, so `A` fails although it starts and ends with A. Only the first `*` is a
			// wildcard; any later one is compared literally. An empty pattern list matches
			// nothing.
			if (star < 0 ? upper.equals(pattern)
						: upper.length() >= pattern.length() - 1
									&& upper.startsWith(pattern.substring(0, star))
									&& upper.endsWith(pattern.substring(star + 1))) {
				return true;
			}
		}
		return false;
	}
}
