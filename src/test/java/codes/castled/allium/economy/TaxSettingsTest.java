package codes.castled.allium.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.RoundingMode;
import org.junit.jupiter.api.Test;

/** Tax on amounts in minor units: rounding modes, the minimum tax, the cap, and the rate's form. */
class TaxSettingsTest {

    private static TaxSettings tax(String percent, String mode, long minimum) {
        return new TaxSettings(true, new BigDecimal(percent), "Tax", true, true, TaxSettings.parseRoundMode(mode), new Money(minimum));
    }

    @Test
    void roundingModesAndTheMinimum() {
        // 19.99 at 5.25% is 1.049475.
        assertEquals(new Money(105), tax("5.25", "nearest", 0).calculateTax(new Money(1999)));
        assertEquals(new Money(104), tax("5.25", "floor", 0).calculateTax(new Money(1999)));
        assertEquals(new Money(105), tax("5.25", "ceil", 0).calculateTax(new Money(1999)));
        // Half a cent rounds up under nearest: 0.10 at 5% is 0.005.
        assertEquals(new Money(1), tax("5", "nearest", 0).calculateTax(new Money(10)));
        assertEquals(new Money(0), tax("5", "floor", 0).calculateTax(new Money(10)));
        // A nonzero tax is raised to the minimum but never beyond the amount; a zero tax stays zero.
        assertEquals(new Money(200), tax("5", "nearest", 200).calculateTax(new Money(1000)));
        assertEquals(new Money(150), tax("5", "nearest", 200).calculateTax(new Money(150)));
        assertEquals(new Money(0), tax("5", "floor", 200).calculateTax(new Money(9)));
        assertEquals(new Money(0), tax("0", "nearest", 200).calculateTax(new Money(1000)));
        assertEquals(new Money(105), TaxSettings.calculateFromBps(new Money(1999), 525, RoundingMode.HALF_UP));
    }

    @Test
    void ratesAreExactPercentages() {
        assertEquals(525, TaxSettings.parsePercentBps("5.25", false));
        assertEquals("10%", TaxSettings.formatBps(1000));
        assertEquals("10%", tax("10.00", "nearest", 0).formattedPercent());
        for (String bad : new String[] {"5.255", "-1", "101", ".5", "1e2", "0"}) {
            assertThrows(RuntimeException.class, () -> TaxSettings.parsePercentBps(bad, false), bad);
        }
        assertEquals(0, TaxSettings.parsePercentBps("0", true));
        assertThrows(IllegalArgumentException.class, () -> tax("5.255", "nearest", 0));
        assertThrows(IllegalArgumentException.class, () -> TaxSettings.parseRoundMode("half_even"));
    }
}
