/*
 * Exercises kit claiming and kit administration against one server started once for the whole
 * class in a temporary folder. Before startup it writes a paid kit file into the plugin's kits
 * directory, so the server loads that kit together with a starter kit that the tests rely on but
 * never write. Both tests share the same harness, so players and kits from one test remain in
 * place while the other runs. Each step sends a directive through said, which checks the reply.
 */
package codes.castled.allium.kit;

import codes.castled.allium.StandInHarness;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kits in the stand-in server: claims with cooldowns, costs and one-time kits, and the admin commands. */
class KitJobsTest {

    @TempDir
    static Path folder;
    /**
     * JUnit closes this harness after all of the class's tests have finished, so one server serves
     * both tests.
     */
    @AutoClose
    static StandInHarness s;

    @BeforeAll
    static void start() throws IOException {
        Path kits = Files.createDirectories(folder.resolve("plugins/Allium/kits"));
        // The paid kit has no cooldown, is not one-time, costs 30.00 per claim and grants two
        // diamonds; the quotes keep the cost a string in YAML.
        Files.writeString(kits.resolve("paid.yml"), "name: paid\nenabled: true\ncooldown-seconds: 0\none-time: false\n"
                + "cost: '30.00'\nitems:\n  - diamond 2\n");
        // The server starts only after the kit file exists, so the paid kit is read at startup.
        s = StandInHarness.start(folder, "", null);
    }

    @Test
    void claimsWithCooldownsAndCosts() {
        s.join("Kai allium.kit allium.kits allium.kits.starter allium.kits.paid allium.balance");
        s.said("@as Kai /kits", "[Kai] [Allium] Kits: paid, starter");
        s.said("@as Kai /kit starter", "[Kai] [Allium] You received the kit starter.");
        // Only the start of the cooldown message is matched, because the remaining time follows
        // it.
        s.said("@as Kai /kit starter", "[Kai] [Allium] You can claim starter again in ");
        s.said("@as Kai /kit paid", "[Kai] [Allium] You received the kit paid.");
        s.said("@as Kai /kit paid", "[Kai] [Allium] You received the kit paid.");
        s.said("@as Kai /kit paid", "[Kai] [Allium] You received the kit paid.");
        // Worked numbers: three claims at 30 take 90, leaving the 10 shown next, so the fourth
        // claim at 30 is refused and nothing is granted.
        s.said("@as Kai /kit paid", "[Kai] [Allium] The kit payment was refused.");
        s.said("@as Kai /balance", "[Kai] [Allium] Balance: $10");
        // The starter items come from the first claim, and three paid claims of two diamonds each
        // give DIAMONDx6.
        s.said("@state Kai", "items=[STONE_SWORDx1, STONE_PICKAXEx1, STONE_AXEx1, BREADx16, TORCHx16, DIAMONDx6]");
    }

    @Test
    void createShowResetAndDeleteKits() {
        s.join("Kim op", "Lee allium.kit allium.kits.gems");
        s.run("@give Kim EMERALD 3");
        // Kim's three emeralds become the kit's single item stack; 3600 is the cooldown and "once"
        // makes the kit one-time.
        s.said("@as Kim /createkit gems 3600 once", "[Kim] [Allium] Created the kit gems with 1 item(s).");
        s.said("@as Kim /showkit gems", "[Kim] (opened) Kit: gems");
        s.said("@as Lee /kit starter", "[Lee] [Allium] You don't have permission for the kit starter.");
        s.said("@as Lee /kit gems", "[Lee] [Allium] You received the kit gems.");
        s.said("@as Lee /kit gems", "[Lee] [Allium] You have already claimed the one-time kit gems.");
        // The reset also clears the one-time claim, so Lee's next claim succeeds.
        s.said("@as Kim /kitreset gems Lee", "[Kim] [Allium] Reset Lee's cooldown for gems.");
        s.said("@as Lee /kit gems", "[Lee] [Allium] You received the kit gems.");
        // Two claims of three emeralds each give EMERALDx6.
        s.said("@state Lee", "items=[EMERALDx6]");
        s.said("@as Kim /delkit gems", "[Kim] [Allium] Deleted the kit gems.");
        s.said("@as Lee /kit gems", "[Lee] [Allium] No kit named gems.");
    }
}
