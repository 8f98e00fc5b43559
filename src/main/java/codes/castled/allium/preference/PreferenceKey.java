/*
 * Lists every per-player preference with its config name, storage column and value kind. fromName
 * looks a key up from user or config text. validate is the single type and range check that every
 * PreferenceChange entry passes through.
 */
package codes.castled.allium.preference;

import java.util.Locale;
import java.util.Optional;

/**
 * Each stored preference, with its config name, its storage {@link #column}
 * and the kind of value it holds.
 */
public enum PreferenceKey {
	SOCIAL_SPY("social-spy", "social_spy", Kind.BOOLEAN),
	ACCEPT_MESSAGES("accept-messages", "accept_messages", Kind.BOOLEAN),
	ACCEPT_PAYMENTS("accept-payments", "accept_payments", Kind.BOOLEAN),
	ACCEPT_TELEPORT_REQUESTS("accept-teleport-requests", "accept_teleport_requests", Kind.BOOLEAN),
	PAY_CONFIRM("pay-confirm", "pay_confirm", Kind.BOOLEAN),
	TP_AUTO("tp-auto", "tp_auto", Kind.BOOLEAN),
	PVP_ENABLED("pvp-enabled", "pvp_enabled", Kind.BOOLEAN),
	MESSAGE_SOUND_VOLUME("message-sound-volume", "message_sound_volume", Kind.VOLUME),
	MESSAGE_SOUND_RESTORE("message-sound-restore", "message_sound_restore", Kind.VOLUME);

	public enum Kind {
		BOOLEAN,
		VOLUME
	}

	private final String configName;
	private final String column;
	private final Kind kind;

	PreferenceKey(String configName, String column, Kind kind) {
		this.configName = configName;
		this.column = column;
		this.kind = kind;
	}

	public String configName() {
		return configName;
	}

	public String column() {
		return column;
	}

	public Kind kind() {
		return kind;
	}

	public static Optional<PreferenceKey> fromName(String raw) {
		// Lower-cases the input and turns underscores into hyphens, so both "Social_Spy" and the
		// column name "social_spy" resolve to SOCIAL_SPY. Null and unknown names give an empty
		// result.
		String wanted = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
		for (PreferenceKey key : values()) {
			if (key.configName.equals(wanted)) {
				return Optional.of(key);
			}
		}
		return Optional.empty();
	}

	/** Checks the value's type and range; {@code null} passes through as a deletion. */
	public Object validate(Object value) {
		if (value == null) {
			return null;
		}
		return switch (kind) {
			case BOOLEAN -> {
				if (!(value instanceof Boolean)) {
					throw new IllegalArgumentException(configName + " is true or false");
				}
				yield value;
			}
			case VOLUME -> {
				// Any Number is accepted for a volume, including integer types.
				if (!(value instanceof Number number)) {
					throw new IllegalArgumentException(configName + " is a number from 0 to 1");
				}
				double volume = number.doubleValue();
				if (!Double.isFinite(volume) || volume < 0 || volume > 1) {
					throw new IllegalArgumentException(configName
						+ " must be a finite number from 0 to 1, not " + volume);
				}
				// Yields the value as a double, so an Integer 1 is returned as 1.0 and stored
				// volumes share one boxed type.
				yield volume;
			}
		};
	}
}
