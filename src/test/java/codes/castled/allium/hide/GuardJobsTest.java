package codes.castled.allium.hide;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Command hiding, ModGuard's client checks, alt detection, player info and the CrowBar feed, with PacketEvents' and LuckPerms' stand-ins. */
class GuardJobsTest {

    @TempDir
    static Path folder;
    @AutoClose
    static StandInHarness s;

    @BeforeAll
    static void start() {
        s = StandInHarness.start(folder, "packetevents,LuckPerms", null);
        // Alice is an operator, so server broadcasts such as ModGuard alerts and AFK notices reach
        // her; many expectations are prefixed "[Alice]" for that reason.
        s.join("Alice op");
    }

    @Test
    void hiddenCommandsLeaveTheTreeCompletionsAndExecution() {
        // Bob holds exactly three command permissions, so kick is visible to him until hiding is
        // switched on.
        s.join("Bob allium.list allium.kick allium.seen");
        // Checked before hiding is enabled, so the later absence of kick is caused by hiding and
        // not by permissions.
        s.said("@commands Bob", " kick ");
        s.said("@as Alice /allium hide enabled true", "Hide configuration updated.");
        s.said("@as Alice /allium hide", "Command hiding enabled: yes, groups: ", "packet filter: yes");
        // Commands Bob may still use stay in his tree, and completing "/seen Al" still offers
        // Alice's name.
        s.run("@commands Bob", "@tab Bob /ki", "@tab Bob /seen Al").expect("(commands Bob) ", " list ", "(tab Bob) Alice");
        s.notSaid(" kick ");
        // A hidden command answers as an unknown command rather than with a permission message, so
        // its existence is not revealed.
        s.said("@as Bob /kick Alice", "[Bob] [Allium] Unknown command: /kick.");
        // resolve reports the hiding decision for one player and one command without running that
        // command.
        s.said("@as Alice /allium hide resolve Bob kick", "Bob → /kick: allowed no");
        // Hiding is switched back off so the other tests in the shared harness see every command.
        s.said("@as Alice /allium hide enabled false", "Hide configuration updated.");
    }

    @Test
    void modGuardChecksClientsOnJoin() {
        // A client brand that names a known cheat client is enough to kick on join, alert
        // operators and log the severity and the detection source.
        s.said("@join Eve brand=meteor-client", "[Alice] [ModGuard] Eve was disconnected for using: Meteor Client",
                "Eve detected using Meteor Client (CRITICAL) via CLIENT_BRAND", "[Eve] (kicked) MODIFIED CLIENT DETECTED");
        // Registering a plugin channel that belongs to a known mod is detected the same way as a
        // brand.
        s.said("@join Fred channels=baritone:control", "Fred was disconnected for using: Baritone");
        // A plain fabric brand must pass; toggling alerts twice leaves them enabled as before, and
        // reload must not reset that.
        s.run("@join Gil brand=fabric", "@wait 30", "@as Alice /allium modguard alerts", "@as Alice /allium modguard alerts",
                "@as Alice /allium modguard reload").expect("ModGuard alerts disabled.", "ModGuard alerts enabled.", "ModGuard reloaded.");
        s.notSaid("Gil was disconnected");
        // Vic sends no hints and still receives the sign editor packet, so the probe is sent to
        // every joining client; Mal answers it with a cheat key name and is caught.
        s.run("@join Vic", "@join Mal keys=key.meteor-client.open-gui").expect("[Alice] [ModGuard] Mal was disconnected for using: meteor-client",
                "[Vic] (packet) WrapperPlayServerOpenSignEditor", "Mal detected using meteor-client (CRITICAL) via TRANSLATION_PROBE", "[Mal] (kicked)");
        // The probe on its own, with no matching key in the reply, must not count as a detection.
        s.notSaid("Vic detected");
    }

    @Test
    void altsAreFoundByAddressUnlessExempt() {
        // Hal joins from the address and leaves, so the server has a record of that address for
        // the next account.
        s.run("@join Hal ip=10.0.0.5", "@quit Hal");
        s.said("@join Halalt ip=10.0.0.5", "Halalt is an alt account (shares an IP with Hal); parent group alt.", "(groups) user ", " parent add alt");
        s.said("@as Alice /seen Halalt", "Alt accounts: Hal", "IP: 10.0.0.5");
        // Exempting the account also removes the alt group that was granted on join.
        s.said("@as Alice /altexempt add Halalt trusted", "Exempted Halalt from alt detection; the alt group was removed.", " parent remove alt");
        s.said("@as Alice /altexempt check Halalt", "Halalt is exempt from alt detection (by Alice: trusted).");
        // The wait gives join handling time to run, so the later notSaid check is meaningful.
        s.run("@quit Halalt", "@join Halalt ip=10.0.0.5", "@wait 20").expect("Halalt has joined");
        s.notSaid("is an alt account");
        // The exemption is removed again so it does not carry over in the shared harness.
        s.said("@as Alice /altexempt remove Halalt", "Removed Halalt's alt exemption.");
    }

    @Test
    void playerInfo() {
        // Ian gets only the permissions the player info commands below need.
        s.join("Ian allium.list allium.near allium.afk allium.playtime");
        s.run("@as Ian /list", "@as Ian /near").expect("[Ian] [Allium] Online players: ", "Players within 100 blocks");
        s.said("@as Alice /whois Ian", "[Copy UUID]", "Whois Ian (online)", "Location: world (0, -60, 0)", "Known names: Ian", "Muted: no");
        // The first /afk sets a reason and the second, given without one, clears the AFK state.
        s.run("@as Ian /afk brb", "@as Ian /afk").expect("[Alice] * Ian is now AFK: brb", "[Alice] * Ian is no longer AFK.");
        // Waiting before the query ensures some playtime has built up; the notSaid check rules out
        // a zero result.
        s.run("@wait 40", "@as Ian /playtime").expect("You have played for");
        s.notSaid("played for 0s");
        // After Ian quits, seen and playtime must come from stored data instead of the online
        // player.
        s.run("@quit Ian", "@as Alice /seen Ian", "@as Alice /playtime Ian").expect("Ian was last seen", "Ian has played for");
        s.notSaid("played for 0s");
    }

    @Test
    void crowBarStreamsPositionsToRegisteredClients() {
        // Jon's position is set before Kay joins, so the first update Kay receives already holds
        // these coordinates.
        s.run("@join Jon", "@move Jon 10 -60 20");
        // Kay only receives the feed by registering the crowbar:player_data channel; coordinates
        // come out as JSON doubles.
        s.said("@join Kay op channels=crowbar:player_data", "\"name\":\"Jon\",\"x\":10.0,\"y\":-60.0,\"z\":20.0");
        s.run("@quit Kay");
    }
}
