/*
 * Checks payments with tax, administrative balance changes, cheques, the commands gated to newer
 * versions, and kits on the 1.16.5 runtime. Most tests share one harness, so players who pay and
 * get paid start from the default balance that the worked numbers assume. One test starts its own
 * server in a temporary folder with edited config values, and closes it at the end of the try
 * block. Balances are read back through /balance after each change.
 */
package codes.castled.allium.legacy;

import static codes.castled.allium.StandInHarness.assertSaid;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Economy, cheque, tax, worth and kit jobs of the legacy runtime at 1.16.5. */
class LegacyEconomyTest {

    @RegisterExtension
    static final StandInHarness s = StandInHarness.at("1.16.5-R0.1-SNAPSHOT");

    @Test
    void paymentsAreTaxedAndAdministered() {
        s.join("Eli op", "Eva allium.pay allium.balance");
        // Worked numbers: paying 20 sends 19 after the $1.00 tax, and Eva's 100 drops by the full
        // 20 to 80; 1000 exceeds her balance and is refused.
        List<String> out = s.as("Eva", "/pay Eli 20", "/balance", "/pay Eli 1000");
        assertSaid(out, "[Eva] [Allium] Paid $19.00 to Eli ($1.00 tax).", "[Eli] [Allium] You received $19.00 from Eva.",
                "[Eva] [Allium] Balance: $80.00", "[Eva] [Allium] You don't have enough money for that.");
        // Eva goes 80 + 20 = 100, then 100 - 5 = 95, then is set to 50; the top-list line is
        // matched without its rank number.
        out = s.as("Eli", "/tax", "/eco give Eva 20", "/eco take Eva 5", "/eco set Eva 50", "/baltop");
        assertSaid(out, "Account Tax: $1.00", "Gave $20.00 to Eva. New balance: $100.00.",
                "Took $5.00 from Eva. New balance: $95.00.", "Set Eva's balance to $50.00.", ". Eva - $50.00");
    }

    @Test
    void chequesAreWrittenAndRedeemed() {
        s.join("Chad allium.cheque allium.balance");
        // Writing a 10 cheque takes 100 to 90, and redeeming the cheque with @use brings the
        // balance back to 100.
        List<String> out = s.as("Chad", "/cheque 10", "/balance");
        assertSaid(out, "Created a cheque for $10.00.", "Balance: $90.00");
        out = s.out("@use Chad", "@as Chad /balance");
        assertSaid(out, "Redeemed a cheque for $10.00 (signed by Chad).", "Balance: $100.00");
    }

    @Test
    void aTaxedChequeWhoseTaxCannotBeMovedKeepsTheBalance(@TempDir Path folder) {
        // Replace takes old and new text pairs: the money cap becomes 100.00, the tax 60 percent,
        // and cheques change from false to true.
        try (StandInHarness t = StandInHarness.start(folder, "1.16.5-R0.1-SNAPSHOT", "", StandInHarness.replace(
                "max-money: '10000000000000.00'", "max-money: '100.00'", "percent: '5'", "percent: '60'",
                "cheques: false", "cheques: true"))) {
            t.join("Tia allium.cheque allium.balance");
            // Worked numbers: a 100 cheque at 60 percent tax is worth 40, with 60 taken as tax.
            List<String> out = t.as("Tia", "/cheque 100");
            out.addAll(t.out("eco give Tia 100", "@as Tia /cheque 100", "@as Tia /balance"));
            // After the server gives Tia 100, the second cheque fails with a storage error and her
            // balance stays at the full 100.
            assertSaid(out, "Created a cheque for $40.00 ($60.00 tax).", "Economy storage is unavailable.", "[Tia] [Allium] Balance: $100.00");
        }
    }

    @Test
    void worthAndSellWaitForTheModernRuntime() {
        s.join("Wes op");
        // Each of these commands is refused on this runtime with a message naming the version it
        // needs.
        List<String> out = s.as("Wes", "/worth", "/setworth 2", "/sell hand");
        assertSaid(out, "Command /worth requires Minecraft 1.20+", "Command /setworth requires Minecraft 1.20+",
                "Command /sell requires Minecraft 1.20+");
    }

    @Test
    void kitsAreCreatedClaimedOnceAndDeleted() {
        s.join("Kim op", "Kai allium.kit allium.kit.daily allium.kits");
        s.out("@give Kim DIAMOND 3");
        // The duration 1h is read as 3600 seconds, and the second command hands the kit to Kai.
        List<String> out = s.as("Kim", "/createkit daily 1h", "/kit daily Kai");
        assertSaid(out, "Created kit 'daily' with 1 item stack(s) (cooldown: 3600s).", "[Kai] [Allium] You received kit 'daily'.");
        // The second claim by Kai falls within the cooldown, so only its start is matched below.
        out = s.as("Kai", "/kits", "/kit daily", "/kit daily");
        assertSaid(out, "[Kai] [Allium] Kits (1): daily", "[Kai] [Allium] Claimed kit 'daily'.");
        assertSaid(out, "[Kai] [Allium] You can claim kit 'daily' again in ");
        out = s.as("Kim", "/delkit daily");
        assertSaid(out, "Deleted kit 'daily'.");
    }
}
