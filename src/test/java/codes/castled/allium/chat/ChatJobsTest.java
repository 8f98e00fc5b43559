/*
 * Exercises the chat features end to end on one StandInHarness server, started once for the whole
 * class and shared by every test, so players and settings persist between tests. Each test sends
 * scripted lines such as "@as", "@chat", "@join", "@perm" and "@wait", then checks the captured
 * output with said, expect and notSaid. Tests join their own players and undo the nicknames, spy
 * mode and sound settings they change.
 */
package codes.castled.allium.chat;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Private messages, chat (formats, channels, filter, nicknames, actions, clearing, deletion) and join and quit lines. */
class ChatJobsTest {

    @TempDir
    static Path folder;
    @AutoClose
    static StandInHarness s;

    @BeforeAll
    static void start() {
        // The replacements switch the filter on with the token noob, lower the minimum message
        // interval to 300 ms and add chat formats for the admin and mod groups.
        s = StandInHarness.start(folder, "Vault,PlaceholderAPI", StandInHarness.replace(
                "  filter:\n    enabled: false", "  filter:\n    enabled: true",
                "      tokens: []", "      tokens: [noob]",
                "min-interval-millis: 1000", "min-interval-millis: 300",
                "\n  groups: {}", "\n  groups:\n    admin: \"<prefix><display_name> &7» &f<message>\"\n    mod: \"{allium_world} <display_name>: <message>\""));
        // Alice is an operator who receives every channel, so most expectations read her copy of a
        // line.
        s.join("Alice op");
    }

    @Test
    void privateMessagesRepliesIgnoresAndToggles() {
        s.join("Bob allium.msg allium.reply allium.rtoggle allium.messagesounds", "Cara allium.msg allium.reply allium.ignore allium.unignore allium.msgtoggle");
        s.said("@as Cara /ignore Bob", "You are now ignoring Bob.");
        // While Bob is ignored he gets the same refusal as when Cara's inbox is turned off.
        s.said("@as Bob /msg Cara are you there", "Cara is not accepting private messages.");
        s.said("@as Cara /unignore Bob", "You are no longer ignoring Bob.");
        // /reply goes to Bob because he messaged Cara last, and each side sees its own arrow form.
        s.run("@as Bob /msg Cara now?", "@as Cara /reply yes").expect("[Bob] [me -> Cara] now?", "[Cara] [Bob -> me] now?", "[Bob] [Cara -> me] yes");
        s.said("@as Bob /rtoggle", "Reply now targets");

        s.said("@as Cara /msgtoggle", "You no longer receive private messages.");
        s.said("@as Bob /msg Cara toggled?", "Cara is not accepting private messages.");
        s.said("@as Cara /msgtoggle", "You now receive private messages.");
        s.run("@perm Alice allium.socialspy.exempt false");
        // Spy mode shows Alice a message between two other players, and the next step switches it
        // off again.
        s.run("@as Alice /socialspy", "@as Bob /msg Cara secret").expect("[Alice] [Spy] Bob -> Cara: secret");
        s.run("@as Alice /socialspy");
        // By default the receiver hears the message sound at volume 1.0.
        s.said("@as Bob /msg Cara ping", "[Cara] (sound minecraft:block.note_block.pling volume 1.0");
        s.run("@as Bob /messagesounds volume 0.5", "@as Cara /msg Bob pong")
                .expect("Message sound volume set to 0.5.", "[Bob] (sound minecraft:block.note_block.pling volume 0.5");
        // Once muted, Bob still gets the message but no sound line, which notSaid checks.
        s.run("@as Bob /messagesounds toggle", "@wait 10", "@as Cara /msg Bob quiet").expect("Message sounds muted.", "[Bob] [Cara -> me] quiet");
        s.notSaid("[Bob] (sound");
    }

    @Test
    void chatFormatsChannelsMentionsAndActions() {
        s.join("Dan allium.channel.join.default.write allium.nick allium.me allium.chat.mention");
        // The console line carries the channel name, and Dan receives the plain format.
        s.said("@chat Alice hello world", "[default] Alice: hello world", "[Dan] Alice: hello world");
        // Mentioning @Alice plays a sound for her.
        s.said("@chat Dan hey @Alice look", "[Alice] Dan: hey @Alice look", "[Alice] (sound minecraft:entity.experience_orb.pickup");
        // A leading "#" routes the message to the staff channel, which Dan does not receive.
        s.said("@chat Alice #staff only", "[Alice] [Staff] Alice: staff only");
        s.notSaid("[Dan] [Staff]");
        s.run("@as Alice /l local hi", "@as Alice /channel").expect("[Alice] [Local] Alice: local hi", "Channels: default, local, staff-chat");
        // The waits space Dan's messages past the 300 ms minimum interval so the rate limit does
        // not get in the way; his "#" message is refused outright.
        s.run("@wait 8", "@chat Dan #not staff").expect("[Dan] [Allium] You cannot write to that channel.");

        s.said("@as Dan /nick Danny", "Your nickname is now Danny.");
        // Chat shows the nickname in place of the name.
        s.run("@wait 8", "@chat Dan my new name").expect("[Alice] Danny: my new name");
        s.said("@as Alice /realname Danny", "Matching players: Dan");
        s.run("@wait 8", "@as Dan /me dances").expect("[Alice] * Danny dances");
        s.said("@as Alice /editnick", "(opened) Nickname: Alice");
        // The three clicks in the nickname menu set the nickname back to the player's own name.
        s.run("@click Alice 10", "@click Alice 27", "@click Alice 35").expect("[Alice] [Allium] Your nickname is now Alice.");
        // Dropping the nickname keeps Dan's later lines showing his name.
        s.run("@as Dan /nick off");
    }

    @Test
    void groupFormatsWithVaultPrefixes() {
        s.run("@lp creategroup admin", "@lp group admin meta setprefix [Admin]", "@lp user Hugo parent add admin");
        s.join("Hugo allium.channel.join.default.write");
        // The admin format puts the group prefix right before the display name, and colour codes
        // do not show in the captured line.
        s.said("@chat Hugo hi all", "[Alice] [Admin]Hugo » hi all");
    }

    @Test
    void bracketPlaceholdersInFormatsAreExpanded() {
        s.run("@lp creategroup mod", "@lp user Ivy parent add mod");
        s.join("Ivy allium.channel.join.default.write");
        // The mod format's {allium_world} is replaced by the world name, here "world".
        s.said("@chat Ivy hi there", "[Alice] world Ivy: hi there");
    }

    @Test
    void filterBlocksPhrasesRepeatsAndFloods() {
        s.join("Eli allium.channel.join.default.write");
        // Alice gets an alert naming the rule that matched while Eli is told the message was
        // blocked, and the following check confirms nobody saw it as chat.
        s.said("@chat Eli you are a n00b", "[Alice] [ChatFilter] Eli (phrase:token=noob) » you are a n00b",
                "[Eli] [Allium] Your message was blocked by the chat filter.");
        s.notSaid("Eli: you are");
        // Three similar messages, spaced by waits to avoid the interval limit, trip the repeat
        // rule on the third.
        s.run("@chat Eli hello friends", "@wait 25", "@chat Eli hello friends", "@wait 25", "@chat Eli hello friends")
                .expect("Please do not repeat similar messages so quickly.");
        // Two messages with no wait between them fall inside the 300 ms interval.
        s.run("@wait 25", "@chat Eli fast one", "@chat Eli fast two").expect("You are sending messages too quickly.");
    }

    @Test
    void messagesAreDeletedAndChatCleared() {
        s.join("Fay allium.channel.join.default.write");
        s.said("@chat Fay oops", "[default] Fay: oops");
        // The message id is taken from the bracketed "name:number" token that ends Fay's console
        // chat line.
        String id = s.since().stream().filter(l -> l.contains("[default] Fay: oops")).findFirst().orElseThrow().replaceAll(".*\\[(\\S+:\\d+)]$", "$1");
        // Deleting and clearing each also write a log line naming who did it.
        s.said("@as Alice /delmsg " + id, "Message deleted.", "Chat deletion actor=");
        s.said("@as Alice /clearchat Fay", "Chat cleared.", "Chat clear by Alice for Fay");
    }

    @Test
    void joinAndQuitLinesUseTheDisplayName() {
        // The join line uses the name from before the nickname, and the quit line uses the
        // nickname.
        s.run("@join Gus", "@perm Gus allium.nick true", "@as Gus /nick Gustav").expect("[Alice] Gus has joined the server", "Your nickname is now Gustav.");
        s.said("@quit Gus", "[Alice] Gustav has left the server");
    }
}
