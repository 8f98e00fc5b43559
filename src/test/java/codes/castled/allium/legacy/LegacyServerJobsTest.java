/*
 * Checks text pages and broadcasts, per-player toggles, scheduled and voted restarts, rank
 * rewards, /allium administration, Essentials import and console use of player commands on the
 * 1.16.5 runtime. Tests share one harness and its plugin folder, so files written under it remain
 * there for later tests. Some tests prepare data on disk before running commands: config entries
 * for rank rewards and an Essentials folder for the import. Output is then checked for each
 * command's reply, and for balances and positions that follow from the default balance of 100.
 */
package codes.castled.allium.legacy;

import static codes.castled.allium.StandInHarness.assertSaid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import codes.castled.allium.StandInHarness;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Text pages, player settings, restarts, rank rewards and /allium of the legacy runtime at 1.16.5. */
class LegacyServerJobsTest {

    @RegisterExtension
    static final StandInHarness s = StandInHarness.at("1.16.5-R0.1-SNAPSHOT");

    @Test
    void textPagesAndBroadcasts() {
        s.join("Tess op", "Tom allium.broadcasts.receive");
        // Tess reads each text page, sends the information page to Tom and lists and sends a
        // broadcast.
        List<String> out = s.as("Tess", "/motd", "/rules", "/info", "/info commands", "/customtext example", "/inform Tom",
                "/broadcasts", "/broadcasts send rules");
        assertSaid(out, "[Tess] Welcome to the server, Tess!", "[Tess] 1. Be respectful to everyone.", "[Tess] Server information",
                "[Tess] Type /help to browse the commands you can use.", "[Tess] This is an example section.",
                "[Tom] Server information", "Broadcasts: help, rules", "[Tom] [Tip] Read the server rules with /rules.",
                "Sent broadcast 'rules'.");
    }

    @Test
    void playerSettingsGuardRequestsPaymentsAndMessages() {
        s.join("Sid allium.toggles allium.tptoggle allium.tpauto allium.paytoggle allium.msgtoggle allium.toggle.tpa allium.toggle.pay allium.toggle.msg", "Sam allium.tpa allium.pay allium.msg");
        // Sid turns teleport requests off, so Sam's request is refused.
        List<String> out = s.as("Sid", "/toggles", "/tptoggle");
        out.addAll(s.as("Sam", "/tpa Sid"));
        assertSaid(out, "Teleport requests [On]", "[Sid] [Allium] Teleport requests disabled.",
                "[Sam] [Allium] Sid is not accepting teleport requests.");
        // The second toggle turns requests back on, tpauto accepts them automatically, and
        // payments and messages are switched off.
        out = s.as("Sid", "/tptoggle", "/tpauto", "/toggle pay off", "/toggle msg off");
        out.addAll(s.as("Sam", "/tpa Sid", "/pay Sid 5", "/msg Sid hi"));
        assertSaid(out, "[Sam] [Allium] Teleported to Sid (auto-accepted).", "[Sam] [Allium] Sid is not accepting payments.",
                "[Sam] [Allium] Sid is not accepting private messages.");
    }

    @Test
    void restartsAndVotes() {
        s.join("Ray op");
        // The dry run and cancel are checked by message only; the second yes vote is refused as a
        // duplicate.
        List<String> out = s.as("Ray", "/ar time", "/ar now 30 --dry-run", "/ar stop", "/voterestart start", "/voterestart yes",
                "/voterestart yes");
        assertSaid(out, "No restart is scheduled.", "Restart dry run begins in 30s.", "The scheduled restart was cancelled.",
                "Vote on a server restart with /voterestart yes", "Your vote was counted: yes.", "You already voted.");
    }

    @Test
    void rankRewardsAreRedeemedOnce() throws Exception {
        s.join("Rex allium.redeem allium.balance");
        File file = s.folder.resolve("plugins/Allium/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The reward entry joins Rex's UUID and the rank name with a colon, and the vip rank runs
        // a give command with {player} in it.
        config.set("redeem-settings.players-to-redeem", List.of(s.server.server().getPlayerExact("Rex").getUniqueId() + ":vip"));
        config.set("redeem-settings.commands-to-run.vip", List.of("eco give {player} 50"));
        // The config is saved to disk before /redeem runs, and nothing reloads it in between.
        config.save(file);
        List<String> out = s.as("Rex", "/redeem", "/balance", "/redeem");
        // Worked numbers: the reward gives 50 on top of the default 100 for 150.00, and a second
        // /redeem finds nothing left.
        assertSaid(out, "Balance: $150.00", "You have no rank rewards to claim.");
    }

    @Test
    void alliumAdministration() {
        s.join("Ann op");
        List<String> out = s.as("Ann", "/allium version", "/allium help", "/allium reload", "/allium import essentials");
        assertSaid(out, "Running Allium v1.0.0 on Paper (Minecraft 1.16.5-R0.1-SNAPSHOT).", "compatibility mode on Minecraft 1.16.5",
                "Configuration reloaded.", "No Essentials data folder was found");
        // Run from the console without a slash, the reply carries the plugin prefix.
        out = s.out("allium version");
        assertSaid(out, "[Allium] Running Allium v1.0.0");
    }

    @Test
    void essentialsDataIsPreviewedThenImported() throws Exception {
        s.join("Ian op");
        // Builds an Essentials folder layout with one warp file and one user file under the shared
        // plugin folder.
        Path essentials = s.folder.resolve("plugins/Essentials");
        Files.createDirectories(essentials.resolve("warps"));
        Files.createDirectories(essentials.resolve("userdata"));
        Files.writeString(essentials.resolve("warps/mall.yml"), "name: mall\nworld: world\nx: 70.5\ny: 4\nz: 70.5\n");
        // A name-based UUID gives a fixed file name for Uma's data on every run.
        UUID uma = UUID.nameUUIDFromBytes("Uma".getBytes());
        Files.writeString(essentials.resolve("userdata/" + uma + ".yml"),
                "money: '500'\nlast-account-name: Uma\nhomes:\n  cabin:\n    world: world\n    x: 12.5\n    y: 4\n    z: 12.5\n");
        // The first import only previews counts; apply imports them, after which the warp and
        // Uma's balance of 500.00 are usable.
        List<String> out = s.as("Ian", "/allium import essentials", "/allium import essentials apply", "/warp mall", "/balance Uma");
        assertSaid(out, "Essentials data: 1 warp(s), 0 spawn, 1 balance(s), 1 home(s)", "Imported 1 warp(s)",
                "Warped to 'mall'.", "Uma's balance: $500.00");
        // The warp's x of 70.5 gives block X 70.
        assertEquals(70, s.server.server().getPlayerExact("Ian").getLocation().getBlockX());
        // A second apply reports 1 balance and 0 homes.
        assertSaid(s.as("Ian", "/allium import essentials apply"), "1 balance(s) and 0 home(s)");
    }

    @Test
    void theConsoleRunsThePlayerJobsOnOthers() {
        s.join("Cole");
        // The console runs player commands against Cole; his default 100 plus 20 gives 120.00.
        List<String> out = s.out("heal Cole", "eco give Cole 20", "balance Cole", "warn Cole careful", "vanish Cole", "vanish Cole",
                "msg Cole hi", "whois Cole", "give Cole DIAMOND 1", "xpbottle 10 Cole", "escalate Cole spam", "powertool list");
        assertSaid(out, "[Allium] Healed Cole.", "[Cole] [Allium] $20.00 was added to your balance.", "[Allium] Cole's balance: $120.00",
                "[Cole] [Allium] Warning from CONSOLE: careful", "[Allium] Vanish enabled for Cole.", "[Cole] [Console -> me] hi",
                "=== Whois: Cole ===", "[Allium] Gave 1x DIAMOND to Cole.", "[Cole] [Allium] You received an XP bottle for 10 XP",
                "[Escalation] Console escalated Cole: spam", "Powertools: handcuffs (on)");
    }
}
