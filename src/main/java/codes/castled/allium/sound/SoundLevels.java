/*
 * Validates configured sound volumes and pitches and turns them into the float level the platform
 * plays, scaling volume by the recipient's own volume. message and notification both feed level,
 * which swaps any missing or out-of-range value for the Defaults and returns empty for a silent
 * result, while problem reports the same validity rules as text for configuration checks.
 */
package codes.castled.allium.sound;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Sound-level resolution: validating configured levels and resolving them
 * against the recipient's volume and the configured defaults.
 */
public final class SoundLevels {

    /** Sound pitches outside this range are rejected. */
    public static final double MIN_PITCH = 0.5;
    public static final double MAX_PITCH = 2.0;

    private SoundLevels() {
    }

    /**
     * The configured defaults: the default volume and pitch, plus the
     * message fallback volume (0 to 1).
     */
    public record Defaults(double volume, double pitch, double messageFallbackVolume) {
        /** Defaults of {@code volume: 1.0, pitch: 1.0} and a fallback volume of 1.0. */
        public static final Defaults STANDARD = new Defaults(1.0, 1.0, 1.0);

        /**
         * A default must itself be valid because level falls back to it without rechecking; a zero
         * default volume is allowed and silences every sound configured without a volume.
         */
        public Defaults {
            if (!validVolume(volume)) {
                throw new IllegalArgumentException(
                        "sounds.defaults.volume must be a finite number of 0 or more, not " + volume);
            }
            if (!validPitch(pitch)) {
                throw new IllegalArgumentException(
                        "sounds.defaults.pitch must be from " + MIN_PITCH + " to " + MAX_PITCH + ", not " + pitch);
            }
            if (!Double.isFinite(messageFallbackVolume) || messageFallbackVolume < 0 || messageFallbackVolume > 1) {
                throw new IllegalArgumentException(
                        "sounds.messages.fallback-volume must be from 0 to 1, not " + messageFallbackVolume);
            }
        }
    }

    /** A resolved sound level, ready for the platform to play. */
    public record Level(float volume, float pitch) {
    }

    /**
     * Resolves a message sound at full recipient volume; empty when the
     * resulting volume is zero.
     */
    public static Optional<Level> message(@Nullable Double volume, @Nullable Double pitch, Defaults defaults) {
        return level(1.0, volume, pitch, defaults);
    }

    /**
     * Resolves a notification sound scaled by the recipient's volume;
     * empty when the resulting volume is zero.
     *
     * @param recipientVolume the recipient's effective sound volume; must
     *                        be finite and from 0 to 1
     */
    public static Optional<Level> notification(
            double recipientVolume, @Nullable Double volume, @Nullable Double pitch, Defaults defaults) {
        // Only the recipient volume is strict; the configured volume and pitch never throw and
        // instead fall back to the defaults.
        if (!Double.isFinite(recipientVolume) || recipientVolume < 0 || recipientVolume > 1) {
            throw new IllegalArgumentException("recipient volume must be from 0 to 1, not " + recipientVolume);
        }
        return level(recipientVolume, volume, pitch, defaults);
    }

    // Missing or invalid volume and pitch fall back to the defaults.
    private static Optional<Level> level(
            double recipientVolume, @Nullable Double volume, @Nullable Double pitch, Defaults defaults) {
        // Example: recipient 0.5 with volume 2.0 gives 1.0; with volume -1 or NaN the default of
        // 1.0 is used instead, giving 0.5. Volume has no upper bound, so levels above 1 pass
        // through.
        double level = recipientVolume
                * (volume != null && validVolume(volume) ? volume : defaults.volume());
        // A zero recipient volume or a zero configured volume both end here as empty, so callers
        // have nothing to play.
        if (level <= 0) {
            return Optional.empty();
        }
        double finalPitch = pitch != null && validPitch(pitch) ? pitch : defaults.pitch();
        return Optional.of(new Level((float) level, (float) finalPitch));
    }

    /**
     * Validates a configured sound's volume and pitch, returning
     * {@code null} when both are valid (or absent) and a reason otherwise.
     */
    public static @Nullable String problem(@Nullable Double volume, @Nullable Double pitch) {
        // Volume is checked first, so when both values are bad only the volume reason is returned.
        if (volume != null && !validVolume(volume)) {
            return "volume " + volume + " is not a finite number of 0 or more";
        }
        if (pitch != null && !validPitch(pitch)) {
            return "pitch " + pitch + " is not from " + MIN_PITCH + " to " + MAX_PITCH;
        }
        return null;
    }

    /**
     * Shared by Defaults, level and problem so validation and fallback follow one rule; 0 is
     * valid, while NaN and infinities are not.
     */
    static boolean validVolume(double value) {
        return Double.isFinite(value) && value >= 0;
    }

    static boolean validPitch(double value) {
        return Double.isFinite(value) && value >= MIN_PITCH && value <= MAX_PITCH;
    }
}
