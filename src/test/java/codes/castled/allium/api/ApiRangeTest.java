/*
 * Checks parsing of allium-api range declarations (caret, tilde, comparators and exact) and
 * containment of API versions. It then checks how AddonVerdict classifies a plugin's declaration
 * against a running version.
 */
package codes.castled.allium.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.addon.AddonVerdict;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Declared allium-api ranges against the running API version. */
class ApiRangeTest {

    @Test
    void caretKeepsTheMajorVersion() {
        // Caret keeps the major: ^1.2 becomes >=1.2.0 <2.0.0, as describe() shows.
        ApiRange range = ApiRange.parse("^1.2");
        assertTrue(range.contains(new ApiVersion(1, 2, 0)));
        assertTrue(range.contains(new ApiVersion(1, 9, 4)));
        assertFalse(range.contains(new ApiVersion(1, 1, 9)));
        assertFalse(range.contains(new ApiVersion(2, 0, 0)));
        assertEquals(">=1.2.0 <2.0.0", range.describe());
    }

    @Test
    void comparatorsAndTildeCombine() {
        // Missing parts parse as zero, so "1.9" is 1.9.0 and "2" is 2.0.0, which the exclusive
        // upper bound leaves out.
        assertTrue(ApiRange.parse(">=1.0 <2.0").contains(ApiVersion.parse("1.9")));
        assertFalse(ApiRange.parse(">=1.0 <2.0").contains(ApiVersion.parse("2")));
        // Tilde keeps the minor, and 1.10.0 is outside because parts compare as numbers, not text.
        assertTrue(ApiRange.parse("~1.9").contains(ApiVersion.parse("1.9.7")));
        assertFalse(ApiRange.parse("~1.9").contains(ApiVersion.parse("1.10.0")));
        assertTrue(ApiRange.parse("=1.9.0").contains(new ApiVersion(1, 9, 0)));
    }

    @Test
    void malformedRangesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> ApiRange.parse("banana"));
        // A range whose lower bound is above its upper bound is refused rather than matching
        // nothing.
        assertThrows(IllegalArgumentException.class, () -> ApiRange.parse(">=2.0 <1.0"));
        assertThrows(IllegalArgumentException.class, () -> ApiRange.parse("^1.x"));
    }

    @Test
    void verdictsFollowTheRange() {
        ApiVersion running = new ApiVersion(1, 9, 0);
        assertEquals(AddonVerdict.Status.ACCEPTED,
                AddonVerdict.evaluate("Shop", "^1.0", running, List.of()).status());
        // 1.9.0 is below ^2.0's floor of 2.0.0.
        assertEquals(AddonVerdict.Status.VERSION_MISMATCH,
                AddonVerdict.evaluate("Shop", "^2.0", running, List.of()).status());
        assertEquals(AddonVerdict.Status.INVALID_DECLARATION,
                AddonVerdict.evaluate("Shop", "two", running, List.of()).status());
        // No declaration at all means a plain plugin, not an invalid addon.
        assertEquals(AddonVerdict.Status.NOT_AN_ADDON,
                AddonVerdict.evaluate("Shop", null, running, List.of()).status());
    }
}
