package codes.castled.allium.moderation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.StandInHarness;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Moderation in the running plug-in: bans and the refused logins, their expiry, freeze and jails, warnings and notes,
 * staff ranks, mutes, vanish, inspection, spying, reports and the staff feeds (DiscordSRV's stand-in and a webhook).
 */
class ModerationJobsTest {

    /**
     * The harness and webhook server are static, started once for the class and stopped after all
     * tests.
     */
    @TempDir
    static Path folder;
    static StandInHarness s;
    static HttpServer hook;
    /**
     * The webhook handler runs on the HTTP server's threads, so the bodies are kept in a
     * thread-safe list.
     */
    static final List<String> posted = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Binding to port 0 on loopback gets a free local port, read back below to build the
        // webhook URL.
        hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with a length of -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        // The replacements turn off the command rate limit, turn on IP bans, send the moderation
        // and report feeds to the `global` channel and point the notes webhook at the local
        // server.
        s = StandInHarness.start(folder, "DiscordSRV", StandInHarness.replace(
                "rate-limit-millis: 1000", "rate-limit-millis: 0",
                "ip-ban-enabled: false", "ip-ban-enabled: true",
                "    moderation:\n      channel: \"\"", "    moderation:\n      channel: \"global\"",
                "    reports:\n      channel: \"\"", "    reports:\n      channel: \"global\"",
                "    notes:\n      channel: \"\"\n      webhook: \"\"",
                "    notes:\n      channel: \"\"\n      webhook: \"http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\""));
        s.join("Alice op");
    }

    @AfterAll
    static void stop() {
        // The harness is closed before the webhook server.
        s.close();
        hook.stop(0);
    }

    @Test
    void kicksAndBansRefuseTheLogin() {
        s.join("Bob");
        s.said("@as Alice /kick Bob rude", "Kicked Bob: rude", "[Bob] (kicked) You were kicked: rude");
        // `run` followed by `expect` checks lines from several commands together; the ban also
        // posts an embed to the moderation channel.
        s.run("@join Bob", "@as Alice /ban Bob griefing")
                .expect("Banned Bob: griefing", "(discord #global) [embed] Banned: Bob | Player: Bob | Staff: Alice | Reason: griefing");
        s.run("@join Bob", "@as Alice /banlist").expect("Disconnecting Bob: You are banned: griefing", "- Bob by Alice: griefing");
        s.run("@as Alice /unban Bob", "@wait 20", "@join Bob").expect("Bob has joined");
        s.notSaid("Disconnecting Bob");

        s.said("@as Alice /ipban Bob abuse", "IP-banned Bob: abuse");
        s.run("@join Bob", "@as Alice /unbanip Bob").expect("Disconnecting Bob: You are banned: abuse", "Removed the IP ban on Bob.");
        // Carl and Dave share an address, so the temporary IP ban on Carl refuses Dave's login
        // too; it is then lifted by the literal address.
        s.run("@join Carl ip=10.1.1.1", "@as Alice /tempbanip Carl 10m test").expect("IP-banned Carl for 10m: test");
        s.run("@join Dave ip=10.1.1.1", "@as Alice /unbanip 10.1.1.1").expect("Disconnecting Dave: You are banned: test", "Removed the IP ban on 10.1.1.1.");
    }

    @Test
    void tempbansAndMutesExpire() {
        // Erin is given write permission on the default channel so that her chat shows once the
        // mute ends.
        s.join("Erin allium.channel.join.default.write");
        s.said("@as Alice /tempban", "Usage: /tempban <player> <duration> [reason]");
        s.said("@as Alice /tempban Erin 2s cool off", "Banned Erin for 2s");
        s.said("@join Erin", "Disconnecting Erin: You are banned: cool off");
        s.run("@wait 45", "@join Erin").expect("Erin has joined");
        s.notSaid("Disconnecting Erin");

        // The chat sent shortly after a 2s mute is refused; after the longer wait the mute has
        // expired and chat goes through.
        s.run("@as Alice /mute Erin 2s spam", "@wait 5", "@chat Erin first").expect("Muted Erin for 2s: spam", "[Erin] [Allium] You are muted");
        s.run("@wait 45", "@chat Erin second").expect("Erin: second");
        s.notSaid("You are muted");
    }

    @Test
    void freezeAndJails() {
        s.join("Finn");
        s.said("@as Alice /freeze Finn", "Froze Finn.");
        // A frozen player who tries to move stays at the point shown in the state.
        s.run("@move Finn 9 -60 9", "@state Finn").expect("(state Finn) world 0.5 -60.0 0.5");
        s.said("@as Alice /freeze Finn off", "Unfroze Finn.");
        s.run("@as Alice /setjail cell", "@wait 10", "@as Alice /jails").expect("Set the jail cell at your location.", "Jails (1): cell");
        s.run("@as Alice /jail Finn cell theft", "@wait 10", "@as Alice /jailedplayers").expect("Jailed Finn in cell (indefinite): theft", "- Finn in cell");
        s.said("@as Alice /unjail Finn", "Released Finn from jail.");
        // Finn is moved to 20, -60, 20 before a 2s jail, so on release he is sent back there,
        // while a move during the jail leaves him at the jail point.
        s.run("@move Finn 20 -60 20", "@as Alice /togglejail Finn cell 2s").expect("Jailed Finn in cell (2s)");
        s.run("@move Finn 30 -60 30", "@state Finn").expect("(state Finn) world 0.5 -60.0 0.5");
        s.said("@wait 30", "[Finn] [Allium] You have been released from jail.");
        s.said("@state Finn", "(state Finn) world 20.0 -60.0 20.0");
        // `togglejail` jails a free player and, with no jail name, releases a jailed one.
        s.said("@as Alice /togglejail Finn cell", "Jailed Finn in cell");
        s.said("@as Alice /togglejail Finn", "Released Finn from jail.");
        s.run("@as Alice /deljail cell", "@wait 10", "@as Alice /jails").expect("Deleted the jail cell.", "No jails are set.");
    }

    @Test
    void warningsAndNotes() throws InterruptedException {
        s.join("Gina");
        s.said("@as Alice /warn Gina language", "Warned Gina: language", "[Gina] [Allium] You have been warned: language",
                "(discord #global) [embed] Warned: Gina");
        s.said("@as Alice /notes Gina add likes to grief", "Added note #");
        // The note number is taken from the harness line with a regex and used to list and remove
        // that note.
        String id = s.since().stream().filter(l -> l.contains("Added note #")).findFirst().orElseThrow().replaceAll(".*#(\\d+).*", "$1");
        s.said("@as Alice /notes Gina", "[#" + id + "] Gina by Alice: likes to grief");
        s.run("@as Alice /unnote Gina " + id, "@wait 10", "@as Alice /notes Gina").expect("No records found.");
        // The webhook post may arrive after the command returns, so the list is polled every 20 ms
        // for up to 10 seconds.
        for (long until = System.currentTimeMillis() + 10_000; posted.isEmpty() && System.currentTimeMillis() < until; ) Thread.sleep(20);
        // The webhook body is JSON holding a title for the note.
        assertTrue(posted.stream().anyMatch(p -> p.contains("\"title\":\"Staff note: Gina\"")), posted::toString);
    }

    @Test
    void staffMayOnlyDisciplineLowerRanks() {
        // Hank holds only the kick permission, while Ivy also holds the jail permission; Hank may
        // not kick Ivy, but Ivy may kick Hank.
        s.join("Hank allium.kick", "Ivy allium.kick allium.jail");
        s.said("@as Hank /kick Ivy", "That player cannot be disciplined.");
        s.notSaid("[Ivy] (kicked)");
        s.said("@as Ivy /kick Hank", "Kicked Hank", "[Hank] (kicked)");
        // Joining Hank again gives him the exempt permission, which protects him even from Ivy.
        s.join("Hank allium.moderation.exempt");
        s.said("@as Ivy /kick Hank", "cannot be disciplined");
        s.join("Jack");
        s.said("@as Alice /kickall maintenance", " player(s).", "[Jack] (kicked) You were kicked: maintenance");
    }

    @Test
    void mutesVanishAndInspection() {
        s.join("Kim allium.msg", "Lou allium.list allium.msg");
        s.run("@give Kim DIAMOND 3");
        s.said("@as Alice /mute Kim 10m spamming", "(discord #global) [embed] Muted: Kim", "[Kim] [Allium] You have been muted (10m): spamming");
        // Both the plain and the `minecraft:` namespaced message command are blocked for a muted
        // player, so no whisper reaches Lou.
        s.run("@as Kim /msg Lou hi", "@as Kim /minecraft:msg Lou psst", "@as Alice /mutes").expect("[Kim] [Allium] You are muted", "- Kim");
        s.notSaid("Kim whispers to you");
        s.said("@as Alice /unmute Kim", "You are no longer muted.");

        // While Alice is vanished she is left out of `/list` and a message to her reports her as
        // not found.
        s.run("@as Alice /vanish", "@as Lou /list", "@as Lou /msg Alice hi").expect("You are now vanished.", "Player Alice was not found.");
        s.notSaid("Alice, ");
        s.said("@as Alice /vanish off", "You are now visible.");

        // Opening another player's inventory is logged as an inspection event with actor and
        // target.
        s.run("@as Alice /invsee", "@as Alice /invsee Kim", "@wait 10", "@state Alice").expect("Usage: /invsee <player>", "(opened) Inventory: Kim",
                "[Inspect/INVSEE_OPEN] actor=Alice target=Kim");
        // Each open view is closed before the next command opens another.
        s.run("@close Alice", "@as Alice /enderchest Kim").expect("(opened) Ender Chest: Kim");
        s.run("@close Alice", "@as Alice /enderchest").expect("(opened) Ender Chest [27 slots]");
        s.run("@close Alice");
    }

    @Test
    void spyingSpectatingReportsAndHelp() {
        s.join("Max allium.report allium.helpop", "Ned");
        s.run("@as Alice /commandspy on", "@as Max /list").expect("Command spy enabled.", "[CommandSpy] Max: /list");
        s.said("@as Alice /spy Max toggle commands", "Spying on Max's commands: on", "commands: on", "messages: off");
        s.run("@as Alice /spy Max toggle commands");
        s.said("@as Alice /spectate Max", "Now spectating Max.");
        s.run("@wait 10", "@state Alice").expect("Teleported to Max.", "mode=SPECTATOR");
        // Alice is put back in creative with command spy off, undoing what this test changed.
        s.run("@as Alice /gamemode creative", "@as Alice /commandspy off");

        s.said("@as Max /report Ned was griefing my house", "(discord #global) [embed] Report: Ned",
                "[Alice] [Report] Max reported Ned: was griefing my house", "[Max] [Allium] Thanks; your report was sent to staff.");
        s.said("@as Max /helpop need help please", "[Max] [Allium] Your help request was sent to staff.", "[Alice] [HelpOp] Max: need help please");
        s.said("@as Alice /escalate Ned repeated griefing", "Escalation sent to staff.", "[Alice] [Escalation] Alice escalated Ned: repeated griefing");
    }

    @Test
    void theConsoleModeratesAndMessages() {
        s.join("Olga");
        // The console issues commands without a slash and appears as `Console` in mute records and
        // messages.
        s.said("mute Olga 5m console", "[Allium] Muted Olga for 5m: console", "[Olga] [Allium] You have been muted (5m): console");
        s.said("mutes", "- Olga (5m) by Console: console");
        s.said("unmute Olga", "[Olga] [Allium] You are no longer muted.");
        s.said("msg Olga hello", "[Olga] [Console -> me] hello");
        s.said("kick Olga bye", "[Allium] Kicked Olga: bye");
    }
}
