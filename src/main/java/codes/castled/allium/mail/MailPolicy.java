/*
 * Decides a mail send from values the caller already resolved, returning the first matching
 * Outcome of a fixed check order. Permissions are asked only through the supplied predicate, and
 * only where a bypass could change the result. The five-argument form is the six-argument one with
 * the recipient assumed to accept mail.
 */
package codes.castled.allium.mail;

import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * The pure layer that decides whether a mail send should go ahead, from the
 * already-resolved sender and recipient, their ignore state, the recipient's
 * acceptance and the sender's bypass permissions.
 */
public final class MailPolicy {

    /** Bypass for the recipient's ignore list. */
    public static final String BYPASS_IGNORE = "allium.msg.bypass.ignore";

    /** Bypass for a recipient who refuses mail. */
    public static final String BYPASS_TOGGLE = "allium.msg.bypass.toggle";

    /** Whether the recipient accepts mail. */
    public enum Acceptance {

        /** The recipient accepts mail. */
        ACCEPTS,

        /** The recipient refuses mail. */
        REFUSES,

        /** The recipient's acceptance is not known. */
        UNAVAILABLE
    }

    /**
     * The outcome of considering a mail send. {@link #DELIVER} means a row should
     * be written; every other value aborts.
     */
    public enum Outcome {

        /** The message should be written to the target's mailbox. */
        DELIVER,

        /** The sender is muted. */
        SENDER_MUTED,

        /** The target player could not be resolved. */
        NOT_FOUND,

        /** The sender targeted themselves. */
        SELF,

        /**
         * The recipient ignores the sender, or refuses mail and the sender lacks
         * {@link #BYPASS_TOGGLE}.
         */
        CANNOT_RECEIVE,

        /** The recipient's acceptance or ignore state could not be determined. */
        UNAVAILABLE
    }

    /** Whether the recipient ignores the sender. */
    public enum Ignore { NO, YES, UNKNOWN }

    private MailPolicy() {}

    /**
     * Decides the outcome with the recipient assumed to accept mail.
     *
     * @see #decide(UUID, Predicate, boolean, UUID, Ignore, Acceptance)
     */
    public static Outcome decide(@Nullable UUID senderId, Predicate<String> permission, boolean muted,
                                 @Nullable UUID recipientId, Ignore ignore) {
        // Passing ACCEPTS means refusal never blocks on this path and the unknown-acceptance check
        // cannot trigger.
        return decide(senderId, permission, muted, recipientId, ignore, Acceptance.ACCEPTS);
    }

    /**
     * Decides the outcome for {@code senderId} mailing {@code recipientId}.
     * Checks run in this order: muted sender, unresolved recipient, self-mail,
     * unknown acceptance, ignore state (only for a real sender, where
     * {@link #BYPASS_IGNORE} lifts it), then refusal (lifted by
     * {@link #BYPASS_TOGGLE}). A {@code null} sender is a non-player sender.
     */
    public static Outcome decide(@Nullable UUID senderId, Predicate<String> permission, boolean muted,
                                 @Nullable UUID recipientId, Ignore ignore, Acceptance acceptance) {
        // A muted flag only blocks player senders; with a null sender the flag is ignored and the
        // checks continue.
        if (muted && senderId != null) {
            return Outcome.SENDER_MUTED;
        }
        if (recipientId == null) {
            return Outcome.NOT_FOUND;
        }
        // A null sender never equals a real recipient id, so a non-player sender never gets SELF.
        if (recipientId.equals(senderId)) {
            return Outcome.SELF;
        }
        // Unknown acceptance ends the decision before any ignore or bypass check, so no permission
        // can lift it.
        if (acceptance == Acceptance.UNAVAILABLE) {
            return Outcome.UNAVAILABLE;
        }
        // Non-player senders skip the ignore state entirely; for them ignore is never looked at.
        if (senderId != null) {
            switch (ignore) {
                // A sender holding BYPASS_IGNORE falls through to the refusal check instead of
                // returning. For example, an ignored sender with that bypass, mailing someone who
                // refuses mail, still gets CANNOT_RECEIVE unless they also hold BYPASS_TOGGLE.
                case YES -> {
                    if (!permission.test(BYPASS_IGNORE)) {
                        return Outcome.CANNOT_RECEIVE;
                    }
                }
                // An unknown ignore state fails closed unless the sender holds the bypass.
                case UNKNOWN -> {
                    if (!permission.test(BYPASS_IGNORE)) {
                        return Outcome.UNAVAILABLE;
                    }
                }
                default -> {}
            }
        }
        // Refusal applies to null senders too: a non-player sender mailing a refusing recipient is
        // blocked unless the predicate grants BYPASS_TOGGLE.
        if (acceptance == Acceptance.REFUSES && !permission.test(BYPASS_TOGGLE)) {
            return Outcome.CANNOT_RECEIVE;
        }
        return Outcome.DELIVER;
    }
}
