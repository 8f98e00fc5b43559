package codes.castled.allium.moderation;

import static codes.castled.allium.StandInHarness.assertNotSaid;
import static codes.castled.allium.StandInHarness.assertSaid;

import codes.castled.allium.StandInHarness;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    @TempDir
    static Path folder;
    static StandInHarness server;
    static HttpServer hook;
    static final List<String> posted = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        String config = Files.readString(Path.of("target/classes/config.yml"))
                .replace("rate-limit-millis: 1000", "rate-limit-millis: 0")
                .replace("ip-ban-enabled: false", "ip-ban-enabled: true")
                .replace("    moderation:\n      channel: \"\"", "    moderation:\n      channel: \"global\"")
                .replace("    reports:\n      channel: \"\"", "    reports:\n      channel: \"global\"")
                .replace("    notes:\n      channel: \"\"\n      webhook: \"\"",
                        "    notes:\n      channel: \"\"\n      webhook: \"http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\"");
        StandInHarness.edit(folder, "config.yml", text -> config);
        server = StandInHarness.start(folder, "DiscordSRV");
        server.run("@join Alice op");
    }

    @AfterAll
    static void stop() {
        server.close();
        hook.stop(0);
    }

    /** Runs the lines and waits for every text (some replies come from async work, in any order). */
    private static List<String> expect(List<String> texts, String... lines) {
        int from = server.server.output().size();
        server.run(lines);
        texts.forEach(text -> server.await(from, text, 10_000));
        return server.server.outputSince(from);
    }

    private static List<String> join(List<String> a, List<String> b) {
        return java.util.stream.Stream.concat(a.stream(), b.stream()).toList();
    }

    @Test
    void kicksAndBansRefuseTheLogin() {
        server.run("@join Bob");
        List<String> out = server.runUntil("Kicked Bob: rude", "@as Alice /kick Bob rude");
        assertSaid(out, "[Bob] (kicked) You were kicked: rude");
        expect(List.of("Banned Bob: griefing", "(discord #global) [embed] Banned: Bob | Player: Bob | Staff: Alice | Reason: griefing"),
                "@join Bob", "@as Alice /ban Bob griefing");
        out = server.runUntil("- Bob by Alice: griefing", "@join Bob", "@as Alice /banlist");
        assertSaid(out, "Disconnecting Bob: You are banned: griefing");
        out = server.runUntil("Bob has joined", "@as Alice /unban Bob", "@wait 20", "@join Bob");
        assertNotSaid(out, "Disconnecting Bob");

        out = server.runUntil("IP-banned Bob: abuse", "@as Alice /ipban Bob abuse");
        out = join(out, server.runUntil("Removed the IP ban on Bob.", "@join Bob", "@as Alice /unbanip Bob"));
        assertSaid(out, "Disconnecting Bob: You are banned: abuse");
        out = server.runUntil("IP-banned Carl for 10m: test", "@join Carl ip=10.1.1.1", "@as Alice /tempbanip Carl 10m test");
        out = join(out, server.runUntil("Removed the IP ban on 10.1.1.1.", "@join Dave ip=10.1.1.1", "@as Alice /unbanip 10.1.1.1"));
        assertSaid(out, "Disconnecting Dave: You are banned: test");
    }

    @Test
    void tempbansAndMutesExpire() {
        server.run("@join Erin", "@perm Erin allium.channel.join.default.write true");
        List<String> out = server.runUntil("Banned Erin for 2s", "@as Alice /tempban Erin 2s cool off");
        out = join(out, server.run("@join Erin"));
        assertSaid(out, "Disconnecting Erin: You are banned: cool off");
        out = server.runUntil("Erin has joined", "@wait 45", "@join Erin", "@perm Erin allium.channel.join.default.write true");
        assertNotSaid(out, "Disconnecting Erin");

        out = server.runUntil("You are muted", "@as Alice /mute Erin 2s spam", "@wait 5", "@chat Erin first");
        assertSaid(out, "Muted Erin for 2s: spam");
        out = server.runUntil("Erin: second", "@wait 45", "@chat Erin second");
        assertNotSaid(out, "You are muted");
    }

    @Test
    void freezeAndJails() {
        server.run("@join Finn");
        List<String> out = server.runUntil("Froze Finn.", "@as Alice /freeze Finn");
        out = join(out, server.run("@move Finn 9 -60 9", "@state Finn"));
        assertSaid(out, "(state Finn) world 0.5 -60.0 0.5");
        out = server.runUntil("Unfroze Finn.", "@as Alice /freeze Finn off");
        out = server.runUntil("Jails (1): cell", "@as Alice /setjail cell", "@wait 10", "@as Alice /jails");
        assertSaid(out, "Set the jail cell at your location.");
        out = server.runUntil("- Finn in cell", "@as Alice /jail Finn cell theft", "@wait 10", "@as Alice /jailedplayers");
        assertSaid(out, "Jailed Finn in cell (indefinite): theft");
        out = server.runUntil("Released Finn from jail.", "@as Alice /unjail Finn");
        expect(List.of("Jailed Finn in cell (2s)"), "@move Finn 20 -60 20", "@as Alice /togglejail Finn cell 2s");
        assertSaid(server.run("@move Finn 30 -60 30", "@state Finn"), "(state Finn) world 0.5 -60.0 0.5");
        server.runUntil("[Finn] [Allium] You have been released from jail.", "@wait 30");
        assertSaid(server.run("@state Finn"), "(state Finn) world 20.0 -60.0 20.0");
        out = server.runUntil("Jailed Finn in cell", "@as Alice /togglejail Finn cell");
        out = server.runUntil("Released Finn from jail.", "@as Alice /togglejail Finn");
        out = server.runUntil("No jails are set.", "@as Alice /deljail cell", "@wait 10", "@as Alice /jails");
        assertSaid(out, "Deleted the jail cell.");
    }

    @Test
    void warningsAndNotes() throws InterruptedException {
        server.run("@join Gina");
        List<String> out = expect(List.of("Warned Gina: language", "[Gina] [Allium] You have been warned: language",
                "(discord #global) [embed] Warned: Gina"), "@as Alice /warn Gina language");
        out = server.runUntil("Added note #", "@as Alice /notes Gina add likes to grief");
        String id = out.stream().filter(l -> l.contains("Added note #")).findFirst().orElseThrow().replaceAll(".*#(\\d+).*", "$1");
        out = server.runUntil("by Alice: likes to grief", "@as Alice /notes Gina");
        assertSaid(out, "[#" + id + "] Gina by Alice: likes to grief");
        out = server.runUntil("No records found.", "@as Alice /unnote Gina " + id, "@wait 10", "@as Alice /notes Gina");
        for (long until = System.currentTimeMillis() + 10_000; posted.isEmpty() && System.currentTimeMillis() < until; ) Thread.sleep(20);
        assertSaid(posted, "\"title\":\"Staff note: Gina\"");
    }

    @Test
    void staffMayOnlyDisciplineLowerRanks() {
        server.run("@join Hank", "@join Ivy", "@perm Hank allium.kick true", "@perm Ivy allium.kick true", "@perm Ivy allium.jail true");
        List<String> out = server.runUntil("That player cannot be disciplined.", "@as Hank /kick Ivy");
        assertNotSaid(out, "[Ivy] (kicked)");
        out = server.runUntil("Kicked Hank", "@as Ivy /kick Hank");
        assertSaid(out, "[Hank] (kicked)");
        out = server.runUntil("cannot be disciplined", "@join Hank", "@perm Hank allium.moderation.exempt true", "@as Ivy /kick Hank");
        out = server.runUntil(" player(s).", "@join Jack", "@as Alice /kickall maintenance");
        assertSaid(out, "[Jack] (kicked) You were kicked: maintenance");
    }

    @Test
    void mutesVanishAndInspection() {
        server.run("@join Kim", "@join Lou", "@perm Kim allium.msg true", "@give Kim DIAMOND 3");
        List<String> out = server.runUntil("(discord #global) [embed] Muted: Kim", "@as Alice /mute Kim 10m spamming");
        out = join(out, server.runUntil("- Kim", "@as Kim /msg Lou hi", "@as Kim /minecraft:msg Lou psst", "@as Alice /mutes"));
        assertSaid(out, "[Kim] [Allium] You have been muted (10m): spamming", "[Kim] [Allium] You are muted");
        assertNotSaid(out, "Kim whispers to you");
        out = server.runUntil("You are no longer muted.", "@as Alice /unmute Kim");

        out = server.runUntil("Player Alice was not found.", "@as Alice /vanish", "@perm Lou allium.list true", "@as Lou /list",
                "@perm Lou allium.msg true", "@as Lou /msg Alice hi");
        assertSaid(out, "You are now vanished.");
        assertNotSaid(out, "Alice, ");
        out = server.runUntil("You are now visible.", "@as Alice /vanish off");

        out = server.runUntil("(opened) Inventory: Kim", "@wait 20", "@as Alice /invsee Kim", "@wait 10", "@state Alice");
        assertSaid(out, "[Inspect/INVSEE_OPEN] actor=Alice target=Kim");
        out = server.runUntil("(opened) Ender Chest: Kim", "@close Alice", "@as Alice /enderchest Kim");
        out = server.runUntil("(opened) Ender Chest [27 slots]", "@close Alice", "@as Alice /enderchest");
        server.run("@close Alice");
    }

    @Test
    void spyingSpectatingReportsAndHelp() {
        server.run("@join Max", "@join Ned", "@perm Max allium.report true", "@perm Max allium.helpop true");
        List<String> out = server.runUntil("[CommandSpy] Max: /list", "@as Alice /commandspy on", "@as Max /list");
        assertSaid(out, "Command spy enabled.");
        out = server.runUntil("commands: on", "@as Alice /spy Max toggle commands");
        assertSaid(out, "Spying on Max's commands: on", "messages: off");
        server.run("@as Alice /spy Max toggle commands");
        out = server.runUntil("Now spectating Max.", "@as Alice /spectate Max");
        out = server.runUntil("Teleported to Max.", "@wait 10", "@state Alice");
        assertSaid(out, "mode=SPECTATOR");
        server.run("@as Alice /gamemode creative", "@as Alice /commandspy off");

        expect(List.of("(discord #global) [embed] Report: Ned", "[Alice] [Report] Max reported Ned: was griefing my house",
                "[Max] [Allium] Thanks; your report was sent to staff."), "@as Max /report Ned was griefing my house");
        expect(List.of("[Max] [Allium] Your help request was sent to staff.", "[Alice] [HelpOp] Max: need help please"),
                "@as Max /helpop need help please");
        expect(List.of("Escalation sent to staff.", "[Alice] [Escalation] Alice escalated Ned: repeated griefing"),
                "@as Alice /escalate Ned repeated griefing");
    }

    @Test
    void theConsoleModeratesAndMessages() {
        server.run("@join Olga");
        List<String> out = expect(List.of("[Allium] Muted Olga for 5m: console", "[Olga] [Allium] You have been muted (5m): console"),
                "mute Olga 5m console");
        out = server.runUntil("- Olga (5m) by Console: console", "mutes");
        out = server.runUntil("[Olga] [Allium] You are no longer muted.", "unmute Olga");
        out = server.runUntil("[Olga] [Console -> me] hello", "msg Olga hello");
        out = server.runUntil("[Allium] Kicked Olga: bye", "kick Olga bye");
    }
}
