/*
 * Covers start-up and core commands on one server shared by every test in the class, started after
 * a separate throwaway start whose locale file is broken. Setup writes custom text and an MOTD
 * with placeholders, and gives Alice a pending rank reward keyed by her offline UUID. Tests run
 * against state that builds up, so tests that change a toggle or permission set it back. Methods
 * are ordered by @Order, and only the restart test carries one, set to the highest value so it
 * runs after all others, since it stops the server.
 */
package codes.castled.allium.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.StandInHarness;
import codes.castled.allium.command.CommandManager;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The start, /allium, permissions, help, toggles, redeem of a rank reward, restart scheduling and its placeholders, custom text, join lines. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreJobsTest {

    @TempDir
    static Path folder;
    /**
     * The broken-locale start gets its own directory so its files never mix with the main
     * server's.
     */
    @TempDir
    static Path brokenLocale;
    /**
     * The unclosed "[" makes the YAML fail to parse.
     */
    private static final String BROKEN_LOCALE = "prefix: \"&7[&dMine&7]\"\nplayer: [unclosed\n";
    @AutoClose
    static StandInHarness server;

    @BeforeAll
    static void start() throws IOException {
        // A start whose locale file does not parse, before the main one.
        Files.writeString(Files.createDirectories(brokenLocale.resolve("plugins/Allium/lang")).resolve("en_US.yml"), BROKEN_LOCALE);
        // The server is started and closed straight away; only the file it leaves behind is
        // checked later.
        StandInHarness.start(brokenLocale, "", null).close();
        // A "#" line opens a section named by its first word, with the following words as aliases;
        // a "!#" section is also reachable as its own commands, as
        // customTextSectionsAndTheirCommands shows.
        StandInHarness.edit(folder, "custom.txt", text -> "#Example, sample\nExample text\n!#Discord, dc\nJoin our Discord\n");
        // {player} and the %allium_...% placeholders are filled in when /motd is shown.
        StandInHarness.edit(folder, "motd.txt", text -> "Welcome, {player}!\nRestart in %allium_restart_time% (scheduled %allium_restart_scheduled%)\nPvP %allium_pvp_enabled%\n");
        // Offline-mode servers derive a player's UUID from "OfflinePlayer:" plus the name in this
        // way, so the reward entry matches the Alice who joins below.
        String alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();
        server = StandInHarness.start(folder, "PlaceholderAPI",
                StandInHarness.replace("  players-to-redeem: []", "  players-to-redeem: ['" + alice + ":example']"));
        // Alice is an operator; Bob joins with no permissions.
        server.join("Alice op", "Bob");
    }

    @Test
    void startReachesEnabledWithEveryCommandInPluginYml() {
        List<String> out = server.server.output();
        // Every module enables and registers every command of the spec catalogue.
        for (String text : List.of("Allium v1.0.0 enabled.", "Modules: 24/24", "Commands: " + CommandManager.allStartupSpecs().size(), "Boot finished in:")) {
            assertTrue(out.stream().anyMatch(line -> line.contains(text)), () -> "no line with '" + text + "' in " + out);
        }
        // Either warning would mean a command missing from plugin.yml or a plugin that failed to
        // load.
        for (String text : List.of("is not defined in plugin.yml", "is invalid and was not loaded")) {
            assertTrue(out.stream().noneMatch(line -> line.contains(text)), () -> "a line with '" + text + "' in " + out);
        }
    }

    @Test
    void alliumAdministrationFromConsoleAndPlayer() throws Exception {
        // These run before any legacy files exist, so each import reports nothing to do; /allium
        // escalate is console-only and is refused for Alice.
        server.run("allium version", "@as Alice /allium version", "allium reload",
                "allium import tidy", "allium import config", "allium import lang", "allium import vouchers",
                "allium hide status", "allium addon list", "allium addon disable ores", "allium addon enable ores",
                "allium addon enable nothing", "@as Alice /allium escalate Bob x", "allium escalate Alice Bob griefing spawn")
                .expect("[Allium] Running Allium v1.0.0.", "[Alice] [Allium] Running Allium v1.0.0.",
                "[Allium] Configuration reloaded.", "There are no retired Allium paths to archive.",
                "Put the pre-recode settings in plugins/Allium/config.legacy.yml first.",
                "No legacy language file found", "No legacy voucher file found", "Command hiding enabled: no",
                "- Ores (ores) not installed (enabled in config)", "Disabled Ores (ores).", "Enabled Ores (ores), but it is not installed.",
                "No addon named nothing.", "[Alice] [Allium] This command can only be used from the console.",
                "[Alice] [Escalation] Alice escalated Bob: griefing spawn", "Escalation sent to staff.");
        // Then with pre-recode files in place: dry run, apply, and the tidy that archives them.
        Path data = folder.resolve("plugins/Allium");
        // Three legacy settings (server name, teleport delay and restart times) give "3 to apply".
        Files.writeString(data.resolve("config.legacy.yml"), "server-name: Oldserver\nteleport:\n  delay: 7\nauto-restart:\n  times: [\"05:00\"]\n");
        Files.writeString(data.resolve("vouchers.yml"), "vouchers:\n  vip:\n    Material: PAPER\n    DisplayName: \"&6VIP\"\n    Commands: [\"say {player} is VIP\"]\n");
        // The legacy feed.self text maps to player.feed, which /feed then shows.
        Files.writeString(data.resolve("lang.yml"), "feed:\n  self: \"&aYou ate well.\"\n");
        // Each import runs as a dry run before its apply, and tidy archives the three retired
        // paths.
        server.run("allium import config", "allium import config apply", "allium import vouchers apply", "allium import lang apply",
                "@as Alice /feed", "allium import tidy", "allium import tidy apply")
                .expect("Legacy config: 3 to apply", "Saved legacy settings.", "WRITE vip -> tools/voucher_vip.yml", "Imported 1 voucher(s).",
                "WRITE feed.self -> player.feed", "[Alice] [Allium] You ate well.", "Found 3 retired paths.",
                "Archived 3 paths in import/backups/tidy-");
        // The legacy teleport delay of 7 lands as warmup-seconds.
        assertTrue(Files.readString(data.resolve("config.yml")).contains("warmup-seconds: 7"));
        assertTrue(Files.exists(data.resolve("tools/voucher_vip.yml")));
        assertTrue(Files.notExists(data.resolve("config.legacy.yml")));
    }

    @Test
    void aLocaleFileThatDoesNotParseIsKept() throws IOException {
        // The file that failed to parse is kept byte for byte rather than replaced.
        assertEquals(BROKEN_LOCALE, Files.readString(brokenLocale.resolve("plugins/Allium/lang/en_US.yml")));
    }

    @Test
    void pvpPlaceholdersAreAnswered() {
        // %allium_pvp_enabled% in the MOTD answers true.
        server.said("@as Alice /motd", "[Alice] PvP true");
    }

    @Test
    void reloadOfAnUnchangedConfigNeedsNoRestart() {
        server.said("allium reload", "[Allium] Configuration reloaded.");
        // notSaid checks that no restart warning came with this reload.
        server.notSaid("Requires restart");
    }

    @Test
    void commandsNeedTheirPluginYmlPermissionWithoutOp() {
        // Without op, Bob gets the server's permission refusal for /heal until allium.heal is
        // granted; the permission is unset again so later tests see Bob unchanged.
        server.run("@as Bob /heal", "@as Bob /help", "@perm Bob allium.heal true", "@as Bob /heal", "@perm Bob allium.heal unset")
                .expect("[Bob] I'm sorry, but you do not have permission", "[Bob] [Allium] You have been healed.");
    }

    @Test
    void helpTogglesAndRedeem() {
        server.run("@as Alice /help", "@as Alice /help 2").expect("[Alice] Help ─ ", "[Alice] /allium - Allium administration", "Page 2/");
        server.said("@as Alice /toggle tpa off", "Alice now refuses teleport requests");
        // The console gets a refusal from redeem; Alice claims the example reward, which adds $100
        // for a balance of $200.
        server.run("@as Alice /toggles", "redeem", "@as Alice /redeem")
                .expect("[Alice] Teleport requests [Off]", "This command can only be used by players.", "[Alice] [Allium] Claimed your example rewards.",
                        "$100 was added to your balance. New balance: $200.");
        // The reward can be claimed only once, so a second /redeem finds none.
        server.said("@as Alice /redeem", "[Alice] [Allium] You have no rank rewards to claim.");
        // Restores teleport requests for later tests.
        server.run("@as Alice /toggle tpa on");
    }

    @Test
    void restartIsScheduledVotedStoppedAndShownByPlaceholders() {
        // 600 seconds shows as 10m 0s in both the reply and the MOTD placeholders; after the stop,
        // Bob is offered a restart vote and Alice's vote is counted.
        server.run("@as Alice /ar time", "@as Alice /ar now 600", "@as Alice /autorestart time",
                "@as Alice /motd", "@as Alice /ar stop", "@as Alice /ar time", "@as Alice /voterestart", "@as Alice /voterestart yes",
                "@as Alice /ar vote")
                .expect("[Alice] [Allium] No restart is scheduled.", "Server restart scheduled in 10m 0s.",
                "[Alice] Restart in 10m 0s (scheduled true)", "[Bob] [Allium] Vote on a server restart with /voterestart yes",
                "[Alice] [Allium] Your vote was counted");
    }

    @Test
    void customTextSectionsAndTheirCommands() {
        server.run("@as Alice /customtext", "@as Alice /customtext sample", "@as Alice /discord", "@as Alice /dc")
                .expect("[Alice] Example text", "[Alice] Join our Discord");
    }

    @Test
    void joinAndQuitLines() {
        server.run("@join Cara", "@quit Cara").expect("[Alice] Cara has joined the server", "[Alice] Cara has left the server");
    }

    /**
     * Has the highest order so it runs last, because after it the shared server is gone.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void restartNowSavesKicksAndStops() {
        // A one-second restart disables the plugin, saves the world, kicks players with the
        // restart message and stops the server.
        server.run("@as Alice /ar now 1").expect("[Allium] Allium disabled.", "[Alice] [Allium] The server is restarting now.", "Saving the game",
                "Saved the game", "[Alice] (kicked) The server is restarting. Please rejoin in a moment.", "Stopping server");
    }
}
