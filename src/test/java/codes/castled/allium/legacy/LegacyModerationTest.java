/*
 * Checks moderation and staff commands on the 1.16.5 runtime: vanish, mute, ban, jail, freeze,
 * warnings and notes, spying, reports, alt exemptions and creative flags. All tests share one
 * harness and its plugin folder, so a test that writes a broken file removes it and reloads again
 * before it ends. Positions are checked through the x helper, which reads a player's block X from
 * the live server. Teleports and moves go through harness directives, and effects are checked
 * through the returned output and the players' locations.
 */
package codes.castled.allium.legacy;

import static codes.castled.allium.StandInHarness.assertNotSaid;
import static codes.castled.allium.StandInHarness.assertSaid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import codes.castled.allium.StandInHarness;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Moderation and staff jobs of the legacy runtime at 1.16.5. */
class LegacyModerationTest {

    @RegisterExtension
    static final StandInHarness s = StandInHarness.at("1.16.5-R0.1-SNAPSHOT");

    /**
     * Returns the block X of an online player; getPlayerExact returns null for a player who is
     * offline, so the call then fails.
     */
    static int x(String player) {
        return s.server.server().getPlayerExact(player).getLocation().getBlockX();
    }

    @Test
    void vanishHidesFromTheList() {
        s.join("Vera op", "Vince allium.list");
        List<String> out = s.as("Vera", "/vanish");
        out.addAll(s.as("Vince", "/list"));
        assertSaid(out, "[Vera] [Allium] Vanish enabled.");
        // A list naming both players would show that the vanished one is still listed.
        assertNotSaid(out, "Vera, Vince");
        out = s.as("Vera", "/vanish");
        out.addAll(s.as("Vince", "/list"));
        // After vanish is turned off, Vera appears in the list again.
        assertSaid(out, "[Vera] [Allium] Vanish disabled.", "Vera");
    }

    @Test
    void aVanishedPlayerCannotBeMessagedByName() {
        s.join("Vic op", "Val allium.msg");
        s.as("Vic", "/vanish");
        List<String> out = s.as("Val", "/msg Vic hello");
        // A vanished player is reported as offline to someone who messages them by name.
        assertSaid(out, "[Val] [Allium] Player 'Vic' is not online.");
        assertNotSaid(out, "[Vic] [Val -> me] hello");
    }

    @Test
    void muteSilencesChatUntilUnmuted() {
        s.join("Moe op", "Mel allium.msg allium.me " + LegacyChatTest.TALK);
        List<String> out = s.as("Moe", "/mute Mel 10m spam");
        // Mel tries to chat, message and emote; the wait comes before the output is checked.
        out.addAll(s.out("@chat Mel buy gold", "@wait 2", "@as Mel /msg Moe buy gold", "@as Mel /me sells gold"));
        assertSaid(out, "[Mel] [Allium] You have been muted for ", "[Mel] [Allium] You are muted (",
                "[Mel] [Allium] You cannot send private messages while muted.", "[Mel] [Allium] You cannot chat while muted");
        // The mute keeps Mel's chat line from ever reaching Moe.
        assertNotSaid(out, "[Moe] Mel: buy gold");
        out = s.as("Moe", "/unmute Mel");
        out.addAll(s.out("@chat Mel sorry", "@wait 2"));
        assertSaid(out, "[Mel] [Allium] You have been unmuted.", "[Moe] Mel: sorry");
    }

    @Test
    void aMuteLeavesAnUnreadableModerationFileAlone() throws Exception {
        s.join("Una op", "Ugo");
        Path file = s.folder.resolve("plugins/Allium/moderation-legacy.yml");
        // The stored text has an unclosed brace, so it cannot be read as valid YAML.
        String stored = "mutes:\n  11111111-2222-3333-4444-555555555555: {name: Olga, reason: spam\n";
        Files.writeString(file, stored);
        // Reloading first makes the runtime read the broken file before the mute is issued.
        assertSaid(s.as("Una", "/allium reload", "/mute Ugo 10m spam"), "Muted Ugo for ");
        // The mute still succeeds, and the file's bytes are left exactly as written.
        assertEquals(stored, Files.readString(file));
        // Deleting the file and reloading keeps the broken text from reaching the other tests on
        // this shared server.
        Files.delete(file);
        s.as("Una", "/allium reload");
    }

    @Test
    void banKeepsThePlayerOutUntilUnbanned() {
        s.join("Bea op", "Ben");
        List<String> out = s.as("Bea", "/ban Ben cheating");
        // Ben's attempt to rejoin is turned away, and getPlayerExact returning null shows he is
        // not online.
        out.addAll(s.out("@join Ben"));
        assertSaid(out, "[Ben] (kicked) Banned: cheating", "Disconnecting Ben: You are banned from this server.");
        assertNull(s.server.server().getPlayerExact("Ben"));
        s.as("Bea", "/unban Ben");
        s.join("Ben");
        assertEquals("Ben", s.server.server().getPlayerExact("Ben").getName());
    }

    @Test
    void jailHoldsThePlayerAndFreezeStopsMoves() {
        s.join("Jo op", "Jay allium.spawn");
        // The jail is set at x 50, Jo moves to 0, and jailing moves Jay to the cell.
        List<String> out = s.as("Jo", "/tppos 50 4 50", "/setjail cell", "/tppos 0 4 0", "/jail Jay cell 5m");
        assertSaid(out, "Jail 'cell' set.", "[Jay] [Allium] You have been jailed in 'cell'.");
        assertEquals(50, x("Jay"));
        out = s.as("Jay", "/spawn");
        // While jailed, /spawn does not move Jay away from the cell.
        assertEquals(50, x("Jay"));
        out = s.as("Jo", "/unjail Jay", "/freeze Jay");
        out.addAll(s.out("@move Jay 10 4 10"));
        assertSaid(out, "[Jay] [Allium] You have been released from jail.", "[Jo] [Allium] Froze Jay.");
        // After release Jay is at x 0, and the frozen move to 10 has no effect.
        assertEquals(0, x("Jay"));
        out = s.out("@break Jay 0 3 0");
        // A frozen player cannot break blocks either.
        assertSaid(out, "Jay could not break GRASS_BLOCK");
        out = s.as("Jo", "/freeze Jay off");
        s.out("@move Jay 10 4 10");
        assertSaid(out, "[Jay] [Allium] You have been unfrozen.");
        // Once unfrozen, the same move to x 10 takes effect.
        assertEquals(10, x("Jay"));
    }

    @Test
    void warningsNotesInventoriesAndSpying() {
        s.join("Nora op", "Ned allium.msg");
        List<String> out = s.as("Nora", "/warn Ned be nice", "/notes Ned watch him", "/notes Ned", "/invsee Ned", "/spy");
        // The warning is stored as note 1, so the note added next is numbered 2.
        assertSaid(out, "[Ned] [Allium] Warning from Nora: be nice", "Added note #2 for Ned.", "1. [WARN by Nora] be nice",
                "2. [NOTE by Nora] watch him", "[Nora] (opened) ");
        out = s.as("Ned", "/msg Nora hi");
        // With spying turned on, Nora sees the command Ned runs.
        assertSaid(out, "[Nora] [CommandSpy] Ned: /msg Nora hi");
    }

    @Test
    void reportsHelpRequestsAndEscalations() {
        s.join("Rita op", "Rob allium.report allium.helpop");
        List<String> out = s.as("Rob", "/report Rita griefing", "/helpop need help");
        assertSaid(out, "[Rita] [Report] Rob reported Rita: griefing", "[Rob] [Allium] Thanks; your report was sent to staff.",
                "[Rita] [HelpOp] Rob: need help", "[Rob] [Allium] Your help request was sent to staff.");
        out = s.as("Rita", "/escalate Rob spamming");
        assertSaid(out, "[Rita] [Escalation] Rita escalated Rob: spamming", "Escalation sent to staff.");
    }

    @Test
    void altExemptionsHideRulesAndCreativeManager() {
        s.join("Ali op", "Amy");
        List<String> out = s.as("Ali", "/altexempt add Amy trusted", "/altexempt check Amy", "/allium hide",
                "/creativemanager player Amy");
        // Only fragments are matched: the hide-rules line is checked by its content, and the
        // creative manager opens a screen for Amy.
        assertSaid(out, "Exempted Amy from alt detection", "Amy is exempt from alt detection (by Ali: trusted).",
                "enabled=false, groups=", "[Ali] (opened) Creative: Amy");
    }

    @Test
    void creativeModeIsHeldToItsFlags() {
        s.join("Cyd op", "Cy allium.gamemode.creative.place");
        // Runs from the console: Cy is switched to creative mode, then places and breaks blocks at
        // fixed coordinates.
        List<String> out = s.out("gamemode creative Cy", "@place Cy 5 4 5 STONE", "@place Cy 6 4 5 TNT", "@break Cy 5 4 5");
        // The place flag from Cy's permission lets stone through, while TNT placement and block
        // breaking are refused.
        assertSaid(out, "Cy placed STONE at world 5 4 5", "[Cy] [Allium] You cannot place tnt in creative mode.",
                "[Cy] [Allium] You cannot do that in creative mode.", "Cy could not break STONE");
        out = s.as("Cyd", "/creativemanager player Cy list");
        // The flag list names place as Cy's only creative flag.
        assertSaid(out, "Creative flags on Cy (none): place");
    }
}
