/*
 * Server-wide fallback values used when a player has stored nothing. The shorter constructor sets
 * pvpEnabled to true.
 */
package codes.castled.allium.preference;

public record PreferenceDefaults(boolean acceptMessages, boolean acceptPayments,
								 boolean acceptTeleportRequests, double messageSoundVolume,
								 boolean pvpEnabled) {

	public PreferenceDefaults(boolean acceptMessages, boolean acceptPayments,
							  boolean acceptTeleportRequests, double messageSoundVolume) {
		this(acceptMessages, acceptPayments, acceptTeleportRequests, messageSoundVolume, true);
	}

	/**
	 * Rejects a default volume that is NaN, infinite or outside 0 to 1, so every stored default is
	 * a valid volume.
	 */
	public PreferenceDefaults {
		if (!Double.isFinite(messageSoundVolume) || messageSoundVolume < 0 || messageSoundVolume > 1) {
			throw new IllegalArgumentException("the default message sound volume must be from 0 to 1");
		}
	}
}
