/*
 * Decides a private message from values the caller already resolved, returning the first matching
 * Outcome of a fixed check order: muted sender, missing or offline recipient, recipient hidden
 * from the sender, self-message, unknown acceptance, ignore state, then refusal. A recipient the
 * sender may not see is reported exactly like one that is not online, so messaging never reveals a
 * vanished player. Permissions are asked only through the sender's predicate, and only where a
 * bypass could change the result. The bypass nodes are the same ones mail honours.
 */
package codes.castled.allium.messaging;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/** The pure layer that decides whether a private message should be delivered. */
public final class MessagePolicy {

    /** Lets a sender message someone who ignores them. */
    public static final String BYPASS_IGNORE = "allium.msg.bypass.ignore";
    /** Lets a sender message someone who has turned private messages off. */
    public static final String BYPASS_TOGGLE = "allium.msg.bypass.toggle";
    /** Lets a sender see, and so message, players hidden from them. */
    public static final String VANISH_SEE = "allium.vanish.see";

    /** Whether the recipient accepts private messages. */
    public enum Acceptance {
        ACCEPTS,
        REFUSES,
        /** The recipient's preference could not be read. */
        UNAVAILABLE
    }

    /** Whether the recipient ignores the sender. */
    public enum Ignore {
        NO,
        YES,
        /** The recipient's ignore list is not loaded, so the answer is unknown. */
        UNKNOWN
    }

    /** The result of considering a message. Only DELIVER sends it. */
    public enum Outcome {
        /** The message should be delivered. */
        DELIVER,
        /** The sender is muted, or their mute state is not yet known. */
        SENDER_MUTED,
        /** No recipient, an offline one, or one hidden from the sender. */
        NOT_FOUND,
        /** The sender addressed themselves. */
        SELF,
        /**
         * The recipient ignores the sender without {@link #BYPASS_IGNORE}, or refuses messages
         * and the sender lacks {@link #BYPASS_TOGGLE}.
         */
        CANNOT_RECEIVE,
        /** The recipient's acceptance or ignore state could not be determined. */
        UNAVAILABLE
    }

    /**
     * The sending side: a null id is a non-player sender such as the console, permission answers
     * the sender's permission checks, and muted says whether the sender is held back.
     */
    public record Sender(@Nullable UUID id, Predicate<String> permission, boolean muted) {
        public Sender {
            Objects.requireNonNull(permission, "permission");
        }
    }

    /**
     * The receiving side as the sender sees it: a null id means nobody was resolved, hidden means
     * hidden from this sender, and ignore is the recipient's view of this sender.
     */
    public record Recipient(@Nullable UUID id, boolean online, boolean hidden,
                            Acceptance acceptance, Ignore ignore) {
        public Recipient {
            Objects.requireNonNull(acceptance, "acceptance");
            Objects.requireNonNull(ignore, "ignore");
        }
    }

    private MessagePolicy() {}

    public static Outcome decide(Sender sender, Recipient recipient) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(recipient, "recipient");
        // Only players can be muted; the flag is ignored for a null sender.
        if (sender.muted() && sender.id() != null) {
            return Outcome.SENDER_MUTED;
        }
        if (recipient.id() == null || !recipient.online()) {
            return Outcome.NOT_FOUND;
        }
        // A hidden recipient looks offline unless the sender may see through vanish, so the
        // answer is the same as for a player who is not there.
        if (recipient.hidden() && !sender.permission().test(VANISH_SEE)) {
            return Outcome.NOT_FOUND;
        }
        // A null sender never equals a resolved recipient, so the console never gets SELF.
        if (recipient.id().equals(sender.id())) {
            return Outcome.SELF;
        }
        // Unknown acceptance ends the decision before any bypass is consulted.
        if (recipient.acceptance() == Acceptance.UNAVAILABLE) {
            return Outcome.UNAVAILABLE;
        }
        // Non-player senders cannot be ignored, so their ignore state is never looked at.
        if (sender.id() != null) {
            switch (recipient.ignore()) {
                // The bypass falls through to the refusal check rather than delivering at once.
                case YES -> {
                    if (!sender.permission().test(BYPASS_IGNORE)) return Outcome.CANNOT_RECEIVE;
                }
                // An unknown ignore list fails closed unless the sender holds the bypass.
                case UNKNOWN -> {
                    if (!sender.permission().test(BYPASS_IGNORE)) return Outcome.UNAVAILABLE;
                }
                case NO -> {}
            }
        }
        if (recipient.acceptance() == Acceptance.REFUSES && !sender.permission().test(BYPASS_TOGGLE)) {
            return Outcome.CANNOT_RECEIVE;
        }
        return Outcome.DELIVER;
    }
}
