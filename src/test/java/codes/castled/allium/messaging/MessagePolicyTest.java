/*
 * Tests the private-message decision function directly, with no server: each case builds a sender
 * and a recipient record and checks the outcome returned. The cases follow the order the checks
 * run in, so an earlier rule wins over a later one. Senders carry a permission test built from a
 * set of permission strings; recipients carry online and hidden flags, an acceptance setting and
 * an ignore answer that may be unknown.
 */
package codes.castled.allium.messaging;

import static codes.castled.allium.messaging.MessagePolicy.Acceptance.ACCEPTS;
import static codes.castled.allium.messaging.MessagePolicy.Acceptance.REFUSES;
import static codes.castled.allium.messaging.MessagePolicy.Ignore.NO;
import static codes.castled.allium.messaging.MessagePolicy.Ignore.UNKNOWN;
import static codes.castled.allium.messaging.MessagePolicy.Ignore.YES;
import static org.junit.jupiter.api.Assertions.assertEquals;

import codes.castled.allium.messaging.MessagePolicy.Acceptance;
import codes.castled.allium.messaging.MessagePolicy.Ignore;
import codes.castled.allium.messaging.MessagePolicy.Outcome;
import codes.castled.allium.messaging.MessagePolicy.Recipient;
import codes.castled.allium.messaging.MessagePolicy.Sender;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Each rule of the private-message decision, in its check order. */
class MessagePolicyTest {
    /**
     * Random identities fixed for the class; the self check compares them.
     */
    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();

    /**
     * The sender's permission test is set membership, and the sender is not muted.
     */
    private static Sender alice(String... permissions) {
        return new Sender(ALICE, Set.of(permissions)::contains, false);
    }

    /**
     * Bob is online and not hidden; only acceptance and ignore vary.
     */
    private static Recipient bob(Acceptance acceptance, Ignore ignore) {
        return new Recipient(BOB, true, false, acceptance, ignore);
    }

    @Test
    void mutedAbsentHiddenAndSelfComeFirst() {
        // A muted sender is refused before any recipient rule is looked at.
        assertEquals(Outcome.SENDER_MUTED, MessagePolicy.decide(new Sender(ALICE, p -> true, true), bob(ACCEPTS, NO)));
        // A sender with no UUID gets through even while marked muted and ignored, so the mute and
        // ignore rules apply only to a sender with an identity.
        assertEquals(Outcome.DELIVER, MessagePolicy.decide(new Sender(null, p -> false, true), bob(ACCEPTS, YES)));
        // An offline recipient and one with no UUID are both reported as not found.
        assertEquals(Outcome.NOT_FOUND, MessagePolicy.decide(alice(), new Recipient(BOB, false, false, ACCEPTS, NO)));
        assertEquals(Outcome.NOT_FOUND, MessagePolicy.decide(alice(), new Recipient(null, true, false, ACCEPTS, NO)));
        Recipient hidden = new Recipient(BOB, true, true, ACCEPTS, NO);
        // A hidden recipient looks not found, unless the sender has the vanish-see permission.
        assertEquals(Outcome.NOT_FOUND, MessagePolicy.decide(alice(), hidden));
        assertEquals(Outcome.DELIVER, MessagePolicy.decide(alice(MessagePolicy.VANISH_SEE), hidden));
        assertEquals(Outcome.SELF, MessagePolicy.decide(alice(), new Recipient(ALICE, true, false, ACCEPTS, NO)));
    }

    @Test
    void acceptanceAndIgnoreDecideWithTheirBypasses() {
        // An unavailable recipient stays unavailable even with the toggle bypass.
        assertEquals(Outcome.UNAVAILABLE, MessagePolicy.decide(alice(MessagePolicy.BYPASS_TOGGLE),
                bob(Acceptance.UNAVAILABLE, NO)));
        // A recipient who ignores the sender cannot receive; when the ignore answer is unknown the
        // outcome is unavailable, and the ignore bypass lets the message through.
        assertEquals(Outcome.CANNOT_RECEIVE, MessagePolicy.decide(alice(), bob(ACCEPTS, YES)));
        assertEquals(Outcome.UNAVAILABLE, MessagePolicy.decide(alice(), bob(ACCEPTS, UNKNOWN)));
        assertEquals(Outcome.DELIVER, MessagePolicy.decide(alice(MessagePolicy.BYPASS_IGNORE), bob(ACCEPTS, UNKNOWN)));
        // The ignore bypass still leaves the refusal to decide.
        assertEquals(Outcome.CANNOT_RECEIVE, MessagePolicy.decide(alice(MessagePolicy.BYPASS_IGNORE), bob(REFUSES, YES)));
        // Both bypasses together get past the refusal and the ignore.
        assertEquals(Outcome.DELIVER, MessagePolicy.decide(alice(MessagePolicy.BYPASS_IGNORE,
                MessagePolicy.BYPASS_TOGGLE), bob(REFUSES, YES)));
    }
}
