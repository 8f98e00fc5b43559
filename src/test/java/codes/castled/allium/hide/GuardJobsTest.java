package codes.castled.allium.hide;

import static codes.castled.allium.StandInHarness.assertNotSaid;
import static codes.castled.allium.StandInHarness.assertSaid;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Command hiding, ModGuard's client checks, alt detection, player info and the CrowBar feed, with PacketEvents' and LuckPerms' stand-ins. */
class GuardJobsTest {

    @TempDir
    static Path folder;
    static StandInHarness server;

    @BeforeAll
    static void start() throws Exception {
        server = StandInHarness.start(folder, "packetevents,LuckPerms");
        server.run("@join Alice op");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void hiddenCommandsLeaveTheTreeCompletionsAndExecution() {
        server.run("@join Bob", "@perm Bob allium.list true", "@perm Bob allium.kick true", "@perm Bob allium.seen true");
        assertSaid(server.run("@commands Bob"), " kick ");
        List<String> out = server.runUntil("Hide configuration updated.", "@as Alice /allium hide enabled true");
        assertSaid(server.run("@as Alice /allium hide"), "Command hiding enabled: yes, groups: ", "packet filter: yes");
        out = server.run("@commands Bob", "@tab Bob /ki", "@tab Bob /seen Al");
        assertSaid(out, "(commands Bob) ", " list ", "(tab Bob) Alice");
        assertNotSaid(out, " kick ");
        assertSaid(server.run("@as Bob /kick Alice"), "[Bob] [Allium] Unknown command: /kick.");
        assertSaid(server.run("@as Alice /allium hide resolve Bob kick"), "Bob → /kick: allowed no");
        server.runUntil("Hide configuration updated.", "@as Alice /allium hide enabled false");
    }

    @Test
    void modGuardChecksClientsOnJoin() {
        List<String> out = server.runUntil("[Alice] [ModGuard] Eve was disconnected for using: Meteor Client", "@join Eve brand=meteor-client");
        assertSaid(out, "Eve detected using Meteor Client (CRITICAL) via CLIENT_BRAND", "[Eve] (kicked) MODIFIED CLIENT DETECTED");
        out = server.runUntil("Fred was disconnected for using: Baritone", "@join Fred channels=baritone:control");
        out = server.run("@join Gil brand=fabric", "@wait 30", "@as Alice /allium modguard alerts", "@as Alice /allium modguard alerts",
                "@as Alice /allium modguard reload");
        assertNotSaid(out, "Gil was disconnected");
        assertSaid(out, "ModGuard alerts disabled.", "ModGuard alerts enabled.", "ModGuard reloaded.");
        out = server.runUntil("[Alice] [ModGuard] Mal was disconnected for using: meteor-client", "@join Vic", "@join Mal keys=key.meteor-client.open-gui");
        assertSaid(out, "[Vic] (packet) WrapperPlayServerOpenSignEditor", "Mal detected using meteor-client (CRITICAL) via TRANSLATION_PROBE", "[Mal] (kicked)");
        assertNotSaid(out, "Vic detected");
    }

    @Test
    void altsAreFoundByAddressUnlessExempt() {
        server.run("@join Hal ip=10.0.0.5", "@quit Hal");
        List<String> out = server.runUntil("Halalt is an alt account (shares an IP with Hal); parent group alt.", "@join Halalt ip=10.0.0.5");
        assertSaid(out, "(groups) user ", " parent add alt");
        out = server.runUntil("Alt accounts: Hal", "@as Alice /seen Halalt");
        assertSaid(out, "IP: 10.0.0.5");
        out = server.runUntil("Exempted Halalt from alt detection; the alt group was removed.", "@as Alice /altexempt add Halalt trusted");
        assertSaid(out, " parent remove alt");
        out = server.runUntil("Halalt is exempt from alt detection (by Alice: trusted).", "@as Alice /altexempt check Halalt");
        out = server.runUntil("Halalt has joined", "@quit Halalt", "@join Halalt ip=10.0.0.5", "@wait 20");
        assertNotSaid(out, "is an alt account");
        out = server.runUntil("Removed Halalt's alt exemption.", "@as Alice /altexempt remove Halalt");
    }

    @Test
    void playerInfo() {
        server.run("@join Ian", "@perm Ian allium.list true", "@perm Ian allium.near true", "@perm Ian allium.afk true", "@perm Ian allium.playtime true");
        assertSaid(server.run("@as Ian /list", "@as Ian /near"), "[Ian] [Allium] Online players: ", "Players within 100 blocks");
        List<String> out = server.runUntil("[Copy UUID]", "@wait 20", "@as Alice /whois Ian");
        assertSaid(out, "Whois Ian (online)", "Location: world (0, -60, 0)", "Known names: Ian", "Muted: no");
        assertSaid(server.run("@as Ian /afk brb", "@as Ian /afk"), "[Alice] * Ian is now AFK: brb", "[Alice] * Ian is no longer AFK.");
        out = server.runUntil("You have played for", "@as Ian /playtime");
        out = server.runUntil("Ian was last seen", "@quit Ian", "@as Alice /seen Ian");
    }

    @Test
    void crowBarStreamsPositionsToRegisteredClients() {
        server.run("@join Jon", "@move Jon 10 -60 20");
        server.runUntil("\"name\":\"Jon\",\"x\":10.0,\"y\":-60.0,\"z\":20.0", "@join Kay op channels=crowbar:player_data");
        server.run("@quit Kay");
    }
}
