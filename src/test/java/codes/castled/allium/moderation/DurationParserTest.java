/*
 * Checks the duration text read by moderation commands and the remaining time a mute prints.
 * Parsing returns an optional millisecond count: empty when the text is refused, otherwise the sum
 * of each number-and-unit pair. Formatting uses a mute record's expiry and a given current time,
 * with no clock of its own.
 */
package codes.castled.allium.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.OptionalLong;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Durations as moderation commands read them, and the remaining time a mute prints. */
class DurationParserTest {

    @Test
    void pairsOfNumberAndUnitAddUp() {
        // One hour is 3,600,000 ms and thirty minutes 1,800,000 ms, giving 5,400,000.
        assertEquals(OptionalLong.of(5_400_000L), DurationParser.parseMillis("1h30m"));
        // Outer spaces are trimmed and unit letters are read without regard to case.
        assertEquals(OptionalLong.of(10_000L), DurationParser.parseMillis(" 10S "));
        assertEquals(OptionalLong.of(129_600_000L), DurationParser.parseMillis("1day12hours"));
        // Here a month counts 30 days, a year 365 and a week 7 days: 409 days in all.
        assertEquals(OptionalLong.of((30L + 365 + 14) * 86_400_000L), DurationParser.parseMillis("1mo1y2w"));
    }

    @Test
    void bareNumbersUnknownUnitsSpacesZeroAndOverflowAreRefused() {
        // Refused: null or empty text, a number with no unit, an unknown unit, inner spaces, a
        // unit with no number, a zero total, a sign, a total that overflows, and trailing symbols.
        for (String text : new String[] {null, "", "5", "1x", "1h 30m", "h", "0m", "1h-1m",
                "999999999999999999y", "5m!"}) {
            assertEquals(OptionalLong.empty(), DurationParser.parseMillis(text), String.valueOf(text));
        }
        assertTrue(DurationParser.startsWithDigit("5x spam"));
        assertEquals(false, DurationParser.startsWithDigit("spamming"));
    }

    @Test
    void aMutePrintsItsRemainingTimeRoundedUpToSeconds() {
        // Expiry at 90,061,001 ms from time 0 is 1 day, 1 hour, 1 minute, 1 second and 1 ms, and
        // the leftover millisecond rounds the seconds up to 2.
        MuteRecord mute = new MuteRecord(UUID.randomUUID(), "Steve", null, null, 0L, 90_061_001L);
        assertEquals("1d 1h 1m 2s", mute.formattedRemaining(0L));
        // With 1 ms left the text is rounded up to 1s, and past the expiry it reads 0s; a null
        // expiry reads permanent.
        assertEquals("1s", mute.formattedRemaining(90_061_000L));
        assertEquals("0s", mute.formattedRemaining(100_000_000L));
        assertEquals("permanent", new MuteRecord(UUID.randomUUID(), "Alex", null, null, 0L, null).formattedRemaining(0L));
    }
}
