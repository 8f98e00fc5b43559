/*
 * Reads three sound numbers from config.yml (default volume, default pitch and the message
 * fallback volume) and packs them into SoundLevels.Defaults. Any absent or out-of-range value is
 * replaced by 1.0. Warnings go through the caller's consumer, which MessageManager de-duplicates.
 */
package codes.castled.allium.message;

import codes.castled.allium.sound.SoundLevels;

import java.util.function.Consumer;
import java.util.function.DoublePredicate;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/** Reads the advanced sound controls from the resolved plugin configuration. */
public final class SoundSettings {

    private SoundSettings() {
    }

    /**
     * Reads and validates sound defaults from {@code config.yml}. A missing value is
     * 1.0; a malformed value is reported through {@code warning} and also falls back
     * to 1.0.
     */
    public static SoundLevels.Defaults read(@Nullable ConfigurationSection section,
                                            Consumer<String> warning) {
        double defaultVolume = value(section, "sounds.defaults.volume",
                number -> Double.isFinite(number) && number >= 0.0,
                "a finite number of 0 or more", warning);
        double defaultPitch = value(section, "sounds.defaults.pitch",
                number -> Double.isFinite(number) && number >= 0.5 && number <= 2.0,
                "from 0.5 to 2.0", warning);
        double fallbackVolume = value(section, "sounds.messages.fallback-volume",
                number -> Double.isFinite(number) && number >= 0.0 && number <= 1.0,
                "from 0 to 1", warning);
        return new SoundLevels.Defaults(defaultVolume, defaultPitch, fallbackVolume);
    }

    private static double value(@Nullable ConfigurationSection section, String path,
                                DoublePredicate valid, String requirement,
                                Consumer<String> warning) {
        // A null section gives 1.0 silently, the same as an absent path.
        if (section == null || !section.contains(path)) return 1.0;
        // NaN serves as the read default because no predicate accepts it, so a non-numeric value
        // is reported. Example: "loud" reads as NaN, fails the test, logs "found 'loud'" and
        // returns 1.0.
        double value = section.getDouble(path, Double.NaN);
        if (!valid.test(value)) {
            warning.accept(path + " must be " + requirement + " (found '"
                    + section.get(path) + "'); using 1.0.");
            return 1.0;
        }
        return value;
    }
}
