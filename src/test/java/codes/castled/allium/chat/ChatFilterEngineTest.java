/*
 * Drives ChatFilterEngine directly with a controllable clock. The engine reads time through the
 * supplier passed in, so each test advances the AtomicLong to place messages exactly inside or
 * outside the repeat and rate windows. Every message comes from one player id, so history builds
 * up across the calls within a test. JUnit makes a fresh test instance, and with it a fresh engine
 * and clock, for each test.
 */
package codes.castled.allium.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.chat.ChatFilterEngine.Config;
import codes.castled.allium.chat.ChatFilterEngine.Decision;
import codes.castled.allium.chat.ChatFilterEngine.Kind;
import codes.castled.allium.chat.ChatFilterEngine.Mode;
import codes.castled.allium.chat.ChatFilterEngine.PhraseConfig;
import codes.castled.allium.chat.ChatFilterEngine.RateLimitConfig;
import codes.castled.allium.chat.ChatFilterEngine.RepeatConfig;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

/** The chat filter's rules: phrases (with disguises and exceptions), repeats, rate limits and alert-only mode. */
class ChatFilterEngineTest {
    /**
     * Starts at an arbitrary non-zero millisecond value; only the differences matter.
     */
    private final AtomicLong now = new AtomicLong(1_000_000L);
    private final ChatFilterEngine engine = new ChatFilterEngine(now::get);
    private final UUID steve = UUID.randomUUID();

    /**
     * As the assertions below show, tokens match whole words, phrases match word sequences and
     * substrings match inside words, while the last list holds exception words.
     */
    private static final PhraseConfig PHRASES = new PhraseConfig(true, true, true,
            List.of("noob"), List.of("go away"), List.of("hack"), List.of("hackathon"));
    private static final RateLimitConfig NO_RATE = new RateLimitConfig(false, 1000, 5, 10);
    private static final RepeatConfig NO_REPEAT = new RepeatConfig(false, 15, 2, 0.85, true, List.of());

    private static Config config(Mode mode, PhraseConfig phrases, RepeatConfig repeat, RateLimitConfig rate) {
        return new Config(true, mode, true, true, true, phrases, repeat, rate);
    }

    /**
     * Each message first advances the clock two seconds, which keeps consecutive messages inside
     * the 15-second repeat window.
     */
    private Decision say(String text, Config config) {
        now.addAndGet(2_000);
        return engine.evaluate(steve, text, config);
    }

    @Test
    void phrasesCatchDisguisesButNotExceptions() {
        Config config = config(Mode.BLOCK, PHRASES, NO_REPEAT, NO_RATE);
        // Digits standing in for letters and upper case are normalised before the token check.
        assertEquals("token=noob", say("you N00B", config).ruleDetail());
        assertEquals("split-token=noob", say("what n o o b", config).ruleDetail());
        assertEquals("phrase=go away", say("please go away now", config).ruleDetail());
        // The phrase only matches with its words adjacent.
        assertFalse(say("go right away", config).blocked());
        assertEquals("substring=hack", say("stop hacking", config).ruleDetail());
        assertFalse(say("join the hackathon", config).blocked());
        // "noobs" is a different whole word, so the token does not match it.
        assertFalse(say("noobs &cwelcome", config).blocked());
        // The colour code is removed before matching, so the token still matches.
        assertEquals(Kind.PHRASE, say("&cnoob", config).kind());
        assertFalse(engine.evaluate(steve, "noob", Config.disabled()).blocked());
    }

    @Test
    void repeatsAreBlockedWithinTheWindowExceptWhitelistedWords() {
        Config config = config(Mode.BLOCK, PHRASES, new RepeatConfig(true, 15, 2, 0.85, true, List.of("gg")), NO_RATE);
        assertFalse(say("hello friends", config).blocked());
        assertFalse(say("hello friends!!!", config).blocked());
        // With maxSimilar 2, two earlier messages at least 0.85 similar within 15 s block the
        // third, regardless of case and punctuation.
        Decision third = say("Hello Friends", config);
        assertTrue(third.blocked());
        assertEquals(Kind.REPEAT, third.kind());
        // The next message lands at +23 s, so the earlier ones at +2, +4 and +6 s are 17 to 21 s
        // old and outside the window.
        now.addAndGet(15_000);
        assertFalse(say("hello friends", config).blocked());
        // Whitelisted words are never counted as repeats, even four in a row.
        for (int i = 0; i < 4; i++) assertFalse(say("gg", config).blocked());
    }

    @Test
    void rateLimitsBlockFastAndBurstyChat() {
        // At least 1000 ms between messages, and at most 3 messages per 10 s.
        Config config = config(Mode.BLOCK, PHRASES, NO_REPEAT, new RateLimitConfig(true, 1000, 3, 10));
        assertFalse(engine.evaluate(steve, "one", config).blocked());
        now.addAndGet(400);
        Decision fast = engine.evaluate(steve, "two", config);
        assertEquals(Kind.RATE_LIMIT, fast.kind());
        // Only 400 ms have passed since "one", so the retry time is 1000 − 400 = 600 ms.
        assertEquals(600, fast.retryAfterMillis());
        now.addAndGet(1_000);
        // At +1.4 s from "one" the interval check passes, because the blocked "two" was not
        // recorded.
        assertFalse(engine.evaluate(steve, "three", config).blocked());
        now.addAndGet(1_000);
        assertFalse(engine.evaluate(steve, "four", config).blocked());
        now.addAndGet(1_000);
        // At +3.4 s the accepted messages at 0, 1.4 and 2.4 s already fill the burst of three.
        Decision burst = engine.evaluate(steve, "five", config);
        assertEquals("burst=3/10s", burst.ruleDetail());
        // A blocked message does not count, so once the oldest leaves the window chat flows again.
        now.addAndGet(7_700);
        // At +11.1 s the message from 0 s is more than 10 s old, leaving two in the window.
        assertFalse(engine.evaluate(steve, "six", config).blocked());
    }

    @Test
    void maxSimilarZeroLetsTheFirstMessageThrough() {
        // maxSimilar 0 allows no earlier similar message: the first passes only because there is
        // none, and the second is blocked.
        Config config = config(Mode.BLOCK, PHRASES, new RepeatConfig(true, 15, 0, 0.85, true, List.of()), NO_RATE);
        assertFalse(say("hello friends", config).blocked());
        assertEquals(Kind.REPEAT, say("hello friends", config).kind());
    }

    @Test
    void burstsAboveSixtyFourAreCounted() {
        // A minimum interval of 0 turns off the spacing check, leaving only the burst limit of 80
        // per 300 s.
        Config config = config(Mode.BLOCK, PHRASES, NO_REPEAT, new RateLimitConfig(true, 0, 80, 300));
        for (int i = 0; i < 80; i++) assertFalse(say("message " + i, config).blocked());
        // The 81 messages span 162 s of clock, all inside 300 s, so the 81st is refused; the count
        // goes past 64 and is still reported exactly.
        assertEquals("burst=80/300s", say("one more", config).ruleDetail());
    }

    @Test
    void alertOnlyReportsWithoutBlocking() {
        // In alert-only mode a match is reported with its kind, but the message goes through.
        Decision decision = say("noob", config(Mode.ALERT_ONLY, PHRASES, NO_REPEAT, NO_RATE));
        assertFalse(decision.blocked());
        assertTrue(decision.alerted());
        assertEquals(Kind.PHRASE, decision.kind());
        // The config spelling, lower case with a hyphen, parses to the enum.
        assertEquals(Mode.ALERT_ONLY, Mode.parse("alert-only"));
    }
}
