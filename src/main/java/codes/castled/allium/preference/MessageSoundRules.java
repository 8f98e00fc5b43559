/*
 * Builds the preference changes for setting, muting, unmuting and resetting the message sound. It
 * keeps MESSAGE_SOUND_RESTORE as the volume to return to after a mute. Every method returns a
 * PreferenceChange for the caller to apply and writes nothing itself. parseVolume turns user text
 * into a volume from 0 to 1 for setVolume.
 */
package codes.castled.allium.preference;

import java.util.OptionalDouble;
import java.util.regex.Pattern;

public final class MessageSoundRules {

	public enum Outcome {
		MUTED, RESTORED, FALLBACK, FALLBACK_SILENT
	}

	/**
	 * volume is the level the player hears after the change. stillMuted is true only when unmuting
	 * fell back to a default of 0.
	 */
	public record Toggle(PreferenceChange change, double volume, Outcome outcome) {
		public boolean stillMuted() {
			return outcome == Outcome.FALLBACK_SILENT;
		}
	}

	private MessageSoundRules() {
	}

	/**
	 * A positive volume is stored and the restore slot cleared. Zero mutes and saves the previous
	 * stored volume for restoring, when that volume was positive. Otherwise the existing restore
	 * value is left as it is.
	 */
	public static PreferenceChange setVolume(StoredPreferences current, double requested) {
		double volume = (double) PreferenceKey.MESSAGE_SOUND_VOLUME.validate(requested);
		if (volume > 0D) {
			return PreferenceChange.set(PreferenceKey.MESSAGE_SOUND_VOLUME, volume)
				.andUnset(PreferenceKey.MESSAGE_SOUND_RESTORE);
		}
		PreferenceChange change = PreferenceChange.set(PreferenceKey.MESSAGE_SOUND_VOLUME, 0D);
		Double previous = current.messageSoundVolume();
		return previous != null && previous > 0D
			? change.andSet(PreferenceKey.MESSAGE_SOUND_RESTORE, previous)
			: change;
	}

	/**
	 * Mutes when the effective volume, which includes the default, is audible. If only the default
	 * was audible, nothing is stored to restore, so the restore slot is cleared and the next
	 * toggle falls back to the default.
	 */
	public static Toggle toggle(StoredPreferences current, PreferenceDefaults defaults) {
		if (current.effective(defaults).messageSoundVolume() > 0D) {
			PreferenceChange change = PreferenceChange.set(PreferenceKey.MESSAGE_SOUND_VOLUME, 0D);
			Double previous = current.messageSoundVolume();
			change = previous != null && previous > 0D
				? change.andSet(PreferenceKey.MESSAGE_SOUND_RESTORE, previous)
				: change.andUnset(PreferenceKey.MESSAGE_SOUND_RESTORE);
			return new Toggle(change, 0D, Outcome.MUTED);
		}

		// Unmuting first prefers a saved positive restore volume and clears it once used.
		Double restore = current.messageSoundRestore();
		if (restore != null && restore > 0D) {
			PreferenceChange change = PreferenceChange.set(PreferenceKey.MESSAGE_SOUND_VOLUME, restore)
				.andUnset(PreferenceKey.MESSAGE_SOUND_RESTORE);
			return new Toggle(change, restore, Outcome.RESTORED);
		}

		// With nothing to restore, both keys are removed so the config default applies. Its value
		// decides between FALLBACK and FALLBACK_SILENT.
		PreferenceChange change = PreferenceChange.unset(PreferenceKey.MESSAGE_SOUND_VOLUME)
			.andUnset(PreferenceKey.MESSAGE_SOUND_RESTORE);
		return new Toggle(change, defaults.messageSoundVolume(),
			defaults.messageSoundVolume() > 0D ? Outcome.FALLBACK : Outcome.FALLBACK_SILENT);
	}

	/**
	 * Accepts up to nine integer digits with an optional fraction, or a bare fraction such as
	 * ".5". Signs, exponents, "1." and text forms are rejected before parsing.
	 */
	private static final Pattern PLAIN_DECIMAL = Pattern.compile(
		"(?:\\d{1,9}(?:\\.\\d{1,9})?|\\.\\d{1,9})");

	/** Parses one plain non-negative decimal without Java's Infinity/NaN/hex forms. */
	public static OptionalDouble parseVolume(String raw) {
		if (raw == null) {
			return OptionalDouble.empty();
		}
		String trimmed = raw.trim();
		if (!PLAIN_DECIMAL.matcher(trimmed).matches()) {
			return OptionalDouble.empty();
		}
		double value = Double.parseDouble(trimmed);
		// "0.25" gives 0.25, while "2" passes the pattern and is then rejected for being above 1.
		return Double.isFinite(value) && value >= 0D && value <= 1D
			? OptionalDouble.of(value)
			: OptionalDouble.empty();
	}

	public static PreferenceChange reset() {
		return PreferenceChange.unset(PreferenceKey.MESSAGE_SOUND_VOLUME)
			.andUnset(PreferenceKey.MESSAGE_SOUND_RESTORE);
	}
}
