/*
 * Immutable view of one player's preferences after stored values and defaults are combined. The
 * shorter constructors let callers leave out the later flags: pvpEnabled defaults to true, and
 * socialSpy, payConfirm and tpAuto default to false.
 */
package codes.castled.allium.preference;

/**
 * Each preference resolved to one value. {@code messageSoundVolume} is the
 * volume a message sound plays at ({@code 0} when muted), and
 * {@code volumeOverridden} tells whether that volume is a per-player choice
 * rather than a config default.
 */
public record EffectivePreferences(boolean acceptMessages, boolean acceptPayments,
								   boolean acceptTeleportRequests, double messageSoundVolume,
								   boolean volumeOverridden, boolean socialSpy,
								   boolean payConfirm, boolean tpAuto, boolean pvpEnabled) {

	/**
	 * Leaves out only pvpEnabled, which is set to true.
	 */
	public EffectivePreferences(boolean acceptMessages, boolean acceptPayments,
								boolean acceptTeleportRequests, double messageSoundVolume,
								boolean volumeOverridden, boolean socialSpy,
								boolean payConfirm, boolean tpAuto) {
		this(acceptMessages, acceptPayments, acceptTeleportRequests, messageSoundVolume,
			volumeOverridden, socialSpy, payConfirm, tpAuto, true);
	}

	/**
	 * Also leaves out payConfirm and tpAuto, which are set to false, while pvpEnabled stays true.
	 */
	public EffectivePreferences(boolean acceptMessages, boolean acceptPayments,
								boolean acceptTeleportRequests, double messageSoundVolume,
								boolean volumeOverridden, boolean socialSpy) {
		this(acceptMessages, acceptPayments, acceptTeleportRequests, messageSoundVolume,
			volumeOverridden, socialSpy, false, false, true);
	}

	/**
	 * Leaves out every flag after volumeOverridden. socialSpy, payConfirm and tpAuto become false
	 * and pvpEnabled becomes true.
	 */
	public EffectivePreferences(boolean acceptMessages, boolean acceptPayments,
								boolean acceptTeleportRequests, double messageSoundVolume,
								boolean volumeOverridden) {
		this(acceptMessages, acceptPayments, acceptTeleportRequests, messageSoundVolume, volumeOverridden, false,
			false, false, true);
	}
}
