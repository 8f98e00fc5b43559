/*
 * Starts one shared server for the whole class, with a configuration line edited so the player Rae
 * has an "example" reward waiting. It then drives the server with scripted commands and checks the
 * messages and player state that come back. One test restores an inventory from a login snapshot
 * through the /restore menus, and the other claims the reward twice to show that it pays only
 * once.
 */
package codes.castled.allium.restore;

import codes.castled.allium.StandInHarness;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Inventory snapshots restored through the /restore menus, and one-time /redeem rewards. */
class RestoreJobsTest {

    @TempDir
    static Path folder;
    @AutoClose
    static StandInHarness s;

    @BeforeAll
    static void start() {
        // Hashing "OfflinePlayer:" plus the name gives the UUID an offline-mode server assigns to
        // that player, so the reward entry written below matches Rae when Rae joins later.
        UUID rae = UUID.nameUUIDFromBytes("OfflinePlayer:Rae".getBytes(StandardCharsets.UTF_8));
        s = StandInHarness.start(folder, "", StandInHarness.replace(
                "  players-to-redeem: []", "  players-to-redeem: ['" + rae + ":example']"));
    }

    @Test
    void aLoginSnapshotIsRestoredFromTheMenu() {
        s.join("Rex op", "Bea");
        s.run("@give Bea DIAMOND 7", "@quit Bea");
        s.join("Bea");
        // The same /clear is sent twice before the state check, which then expects an empty item
        // list.
        s.run("@as Rex /clear Bea", "@as Rex /clear Bea");
        s.said("@state Bea", "items=[]");
        s.said("@as Rex /restore Bea", "[Rex] (opened) Restore: Bea");
        s.said("@click Rex 0", "[Rex] (opened) Edit login: Bea");
        // The diamonds come back because Bea's login snapshot was taken when she rejoined after
        // being given them.
        s.said("@click Rex 45", "[Bea] [Allium] Restored your inventory, armor and offhand, experience, ender chest from the snapshot of",
                "[Rex] [Allium] Restored Bea's inventory, armor and offhand, experience, ender chest.");
        s.said("@state Bea", "items=[DIAMONDx7]");
    }

    @Test
    void rewardsAreRedeemedOnce() {
        s.join("Rae allium.redeem allium.balance");
        // The balance goes from $100 to $200, so the reward adds $100 on top of a starting balance
        // of $100.
        s.said("@as Rae /redeem", "[Rae] [Allium] Claimed your example rewards.", "[Rae] [Allium] $100 was added to your balance. New balance: $200.");
        s.said("@as Rae /redeem", "[Rae] [Allium] You have no rank rewards to claim.");
    }
}
