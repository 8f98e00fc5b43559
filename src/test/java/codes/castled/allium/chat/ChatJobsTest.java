package codes.castled.allium.chat;

import static codes.castled.allium.StandInHarness.assertNotSaid;
import static codes.castled.allium.StandInHarness.assertSaid;

import codes.castled.allium.StandInHarness;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Private messages, chat (formats, channels, filter, nicknames, actions, clearing, deletion) and join and quit lines. */
class ChatJobsTest {

    @TempDir
    static Path folder;
    static StandInHarness server;

    @BeforeAll
    static void start() throws Exception {
        String config = Files.readString(Path.of("target/classes/config.yml"))
                .replace("  filter:\n    enabled: false", "  filter:\n    enabled: true")
                .replace("      tokens: []", "      tokens: [noob]")
                .replace("min-interval-millis: 1000", "min-interval-millis: 300")
                .replace("\n  groups: {}", "\n  groups:\n    admin: \"<prefix><display_name> &7» &f<message>\"");
        StandInHarness.edit(folder, "config.yml", text -> config);
        server = StandInHarness.start(folder, "Vault");
        server.run("@join Alice op");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static void player(String name, String... permissions) {
        server.run("@join " + name);
        for (String permission : permissions) server.run("@perm " + name + " allium." + permission + " true");
    }

    @Test
    void privateMessagesRepliesIgnoresAndToggles() {
        player("Bob", "msg", "reply", "rtoggle", "messagesounds");
        player("Cara", "msg", "reply", "ignore", "unignore", "msgtoggle");
        List<String> out = server.runUntil("You are now ignoring Bob.", "@as Cara /ignore Bob");
        out = server.runUntil("Cara is not accepting private messages.", "@as Bob /msg Cara are you there");
        out = server.runUntil("You are no longer ignoring Bob.", "@as Cara /unignore Bob");
        out = server.runUntil("[Bob] [Cara -> me] yes", "@as Bob /msg Cara now?", "@as Cara /reply yes");
        assertSaid(out, "[Bob] [me -> Cara] now?", "[Cara] [Bob -> me] now?");
        out = server.runUntil("Reply now targets", "@as Bob /rtoggle");

        out = server.runUntil("You no longer receive private messages.", "@as Cara /msgtoggle");
        out = server.runUntil("Cara is not accepting private messages.", "@as Bob /msg Cara toggled?");
        out = server.runUntil("You now receive private messages.", "@as Cara /msgtoggle");
        out = server.runUntil("[Alice] [Spy] Bob -> Cara: secret", "@perm Alice allium.socialspy.exempt false",
                "@as Alice /socialspy", "@as Bob /msg Cara secret");
        server.run("@as Alice /socialspy");
        out = server.runUntil("[Cara] (sound minecraft:block.note_block.pling volume 1.0", "@as Bob /msg Cara ping");
        out = server.runUntil("Message sound volume set to 0.5.", "@as Bob /messagesounds volume 0.5", "@as Cara /msg Bob pong");
        assertSaid(out, "[Bob] (sound minecraft:block.note_block.pling volume 0.5");
        out = server.runUntil("[Bob] [Cara -> me] quiet", "@as Bob /messagesounds toggle", "@wait 10", "@as Cara /msg Bob quiet");
        assertSaid(out, "Message sounds muted.");
        assertNotSaid(out, "[Bob] (sound");
    }

    @Test
    void chatFormatsChannelsMentionsAndActions() {
        player("Dan", "channel.join.default.write", "nick", "me");
        List<String> out = server.runUntil("[default] Alice: hello world", "@chat Alice hello world");
        assertSaid(out, "[Dan] Alice: hello world");
        out = server.runUntil("[Alice] (sound minecraft:entity.experience_orb.pickup", "@perm Dan allium.chat.mention true", "@chat Dan hey @Alice look");
        assertSaid(out, "[Alice] Dan: hey @Alice look");
        out = server.runUntil("[Alice] [Staff] Alice: staff only", "@chat Alice #staff only");
        assertNotSaid(out, "[Dan] [Staff]");
        out = server.runUntil("[Alice] [Local] Alice: local hi", "@as Alice /l local hi", "@as Alice /channel");
        assertSaid(out, "Channels: default, local, staff-chat");
        out = server.runUntil("[Dan] [Allium] You cannot write to that channel.", "@wait 8", "@chat Dan #not staff");

        out = server.runUntil("Your nickname is now Danny.", "@as Dan /nick Danny");
        out = server.runUntil("[Alice] Danny: my new name", "@wait 8", "@chat Dan my new name");
        out = server.runUntil("Matching players: Dan", "@as Alice /realname Danny");
        out = server.runUntil("[Alice] * Danny dances", "@wait 8", "@as Dan /me dances");
        out = server.runUntil("(opened) Nickname: Alice", "@as Alice /editnick");
        out = server.runUntil("[Alice] [Allium] Your nickname is now Alice.", "@click Alice 10", "@click Alice 27", "@click Alice 35");
        server.run("@as Dan /nick off");
    }

    @Test
    void groupFormatsWithVaultPrefixes() {
        server.run("@lp creategroup admin", "@lp group admin meta setprefix [Admin]", "@lp user Hugo parent add admin");
        player("Hugo", "channel.join.default.write");
        server.runUntil("[Alice] [Admin]Hugo » hi all", "@wait 10", "@chat Hugo hi all");
    }

    @Test
    void filterBlocksPhrasesRepeatsAndFloods() {
        player("Eli", "channel.join.default.write");
        List<String> out = server.runUntil("[Alice] [ChatFilter] Eli (phrase:token=noob) » you are a n00b", "@chat Eli you are a n00b");
        assertSaid(out, "[Eli] [Allium] Your message was blocked by the chat filter.");
        assertNotSaid(out, "Eli: you are");
        out = server.runUntil("Please do not repeat similar messages so quickly.", "@chat Eli hello friends", "@wait 25",
                "@chat Eli hello friends", "@wait 25", "@chat Eli hello friends");
        out = server.runUntil("You are sending messages too quickly.", "@wait 25", "@chat Eli fast one", "@chat Eli fast two");
    }

    @Test
    void messagesAreDeletedAndChatCleared() {
        player("Fay", "channel.join.default.write");
        List<String> out = server.runUntil("[Fay] Fay: oops", "@chat Fay oops");
        String id = out.stream().filter(l -> l.contains("[default] Fay: oops")).findFirst().orElseThrow().replaceAll(".*\\[(\\S+:\\d+)]$", "$1");
        out = server.runUntil("Message deleted.", "@as Alice /delmsg " + id);
        assertSaid(out, "Chat deletion actor=");
        out = server.runUntil("Chat cleared.", "@as Alice /clearchat Fay");
        assertSaid(out, "Chat clear by Alice for Fay");
    }

    @Test
    void joinAndQuitLinesUseTheDisplayName() {
        List<String> out = server.runUntil("Your nickname is now Gustav.", "@join Gus", "@perm Gus allium.nick true", "@as Gus /nick Gustav");
        assertSaid(out, "[Alice] Gus has joined the server");
        server.runUntil("[Alice] Gustav has left the server", "@quit Gus");
    }
}
