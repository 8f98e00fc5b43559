/*
 * Reads the biome a block computes to through a reflectively found `World.getComputedBiome`. The
 * method is resolved once at class load and reused by every call. `computed` returns the key
 * normalized by `RtpSettings.biomeKey`. It returns null when the method is absent, when the call
 * throws, or when the result is not `Keyed`, which leaves the caller to use its own reading.
 */
package codes.castled.allium.rtp;

import java.lang.reflect.Method;

import org.bukkit.Keyed;
import org.bukkit.World;
import org.jetbrains.annotations.Nullable;

/// The biome a position computes to.
///
/// `getComputedBiome` is used where the server offers it; where it does not, the
/// caller falls back to Bukkit's own reading.
final class BiomeProbe {

	/// `World.getComputedBiome(int, int, int)`, or `null` where the server lacks it.
	private static final @Nullable Method COMPUTED = find();

	private BiomeProbe() {
	}

	private static @Nullable Method find() {
		try {
			// Any failure during lookup, not only a missing method, is treated as the method being
			// absent.
			return World.class.getMethod("getComputedBiome", int.class, int.class, int.class);
		} catch (final NoSuchMethodException | RuntimeException exception) {
			return null;
		}
	}

	/// Whether the server computes biomes rather than reporting them raw.
	static boolean available() {
		return COMPUTED != null;
	}

	/// The biome key at the block, or `null` where the server does not compute it.
	static @Nullable String computed(final World world, final int x, final int y, final int z) {
		if (COMPUTED == null) {
			return null;
		}
		try {
			final var biome = COMPUTED.invoke(world, x, y, z);
			// Only the key part of the `NamespacedKey`, without its namespace, is passed to
			// `RtpSettings.biomeKey`.
			return biome instanceof Keyed keyed ? RtpSettings.biomeKey(keyed.getKey().getKey()) : null;
		} catch (final ReflectiveOperationException | RuntimeException exception) {
			return null;
		}
	}
}
