/*
 * Checks private messages, replies, chat channels, ignoring and mail on a server started at the
 * 1.16.5 runtime version. Each test joins players with an exact list of permissions, runs commands
 * as them and collects every line the players see. Assertions then look for expected lines or for
 * the absence of lines that delivery would have produced. The harness is shared by every test in
 * the class, so each test uses its own player names.
 */
package codes.castled.allium.legacy;

import static codes.castled.allium.StandInHarness.assertNotSaid;
import static codes.castled.allium.StandInHarness.assertSaid;

import codes.castled.allium.StandInHarness;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Messaging and chat jobs of the legacy runtime at 1.16.5. */
class LegacyChatTest {

    /**
     * Registered as an extension so JUnit drives the harness's lifecycle for this class.
     */
    @RegisterExtension
    static final StandInHarness s = StandInHarness.at("1.16.5-R0.1-SNAPSHOT");

    /**
     * Grants writing to the default channel; LegacyModerationTest reuses it so its muted player
     * would be able to chat without the mute.
     */
    static final String TALK = "allium.channel.join.default.write";

    @Test
    void privateMessagesRepliesAndTheirToggles() {
        s.join("Mia allium.msg allium.reply allium.rtoggle allium.msgtoggle allium.messagesounds",
                "Max allium.msg allium.reply allium.msgtoggle");
        // Later output is appended to this list, so one assertion can cover both sides of an
        // exchange.
        List<String> out = s.as("Mia", "/msg Max hello there");
        out.addAll(s.as("Max", "/reply hi back"));
        assertSaid(out, "[Max] [Mia -> me] hello there", "[Mia] [Max -> me] hi back");
        out = s.as("Mia", "/rtoggle", "/messagesounds");
        // The second expected line is matched without a sender prefix, since only the setting's
        // value is checked.
        assertSaid(out, "[Mia] [Allium] Reply now targets the last player you messaged.", "Message sound volume: 1");
        out = s.as("Max", "/msgtoggle");
        out.addAll(s.as("Mia", "/msg Max still there?"));
        assertSaid(out, "[Max] [Allium] Private messages disabled.", "[Mia] [Allium] Max is not accepting private messages.");
        // After Max turns messages off, the delivery line is checked by its start only, so any
        // form of the message counts as a failure.
        assertNotSaid(out, "[Max] [Mia -> me] still");
    }

    @Test
    void channelsActionsAndDeletingAndClearing() {
        s.join("Cleo op", "Cody " + TALK);
        // Cody chats without a command; the wait comes before the output is checked for the line
        // reaching Cleo.
        List<String> out = s.out("@chat Cody good morning", "@wait 2");
        assertSaid(out, "[Cleo] Cody: good morning");
        out = s.as("Cleo", "/channel", "/action waves");
        assertSaid(out, "Channels: default, local, staff-chat", "[Cody] * Cleo waves");
        // The 1 after the player's name is passed through unchanged; only the confirmation is
        // checked.
        out = s.as("Cleo", "/delmsg Cody 1", "/clearchat");
        assertSaid(out, "[Cleo] [Allium] Messages deleted.", "[Cleo] [Allium] Chat cleared.");
    }

    @Test
    void ignoreAndMail() {
        s.join("Iris allium.ignore allium.mail allium.msg", "Ivan allium.mail allium.msg");
        List<String> out = s.as("Iris", "/ignore Ivan");
        out.addAll(s.as("Ivan", "/msg Iris psst"));
        assertSaid(out, "[Iris] [Allium] Now ignoring Ivan.");
        // Ignoring Ivan stops his private message from reaching Iris.
        assertNotSaid(out, "[Iris] [Ivan -> me] psst");
        out = s.as("Ivan", "/mail send Iris a letter");
        assertSaid(out, "[Ivan] [Allium] That player is ignoring you.");
        // Ignoring works in one direction only: Iris can still mail Ivan, and he reads the
        // letter's text.
        out = s.as("Iris", "/mail send Ivan a letter");
        out.addAll(s.as("Ivan", "/mail read"));
        assertSaid(out, "[Iris] [Allium] Sent mail to Ivan.", "[Ivan] [Allium] New mail from Iris.", "a letter");
    }
}
