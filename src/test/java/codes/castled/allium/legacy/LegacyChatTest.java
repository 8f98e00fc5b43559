package codes.castled.allium.legacy;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Messaging and chat jobs of the legacy runtime at 1.16.5. */
class LegacyChatTest extends LegacyStandIn {

    static final String TALK = "allium.channel.join.default.write";

    @Test
    void privateMessagesRepliesAndTheirToggles() {
        join("Mia allium.msg allium.reply allium.rtoggle allium.msgtoggle allium.messagesounds",
                "Max allium.msg allium.reply allium.msgtoggle");
        List<String> out = as("Mia", "/msg Max hello there");
        out.addAll(as("Max", "/reply hi back"));
        assertSaid(out, "[Max] [Mia -> me] hello there", "[Mia] [Max -> me] hi back");
        out = as("Mia", "/rtoggle", "/messagesounds");
        assertSaid(out, "[Mia] [Allium] Reply now targets the last player you messaged.", "Message sound volume: 1");
        out = as("Max", "/msgtoggle");
        out.addAll(as("Mia", "/msg Max still there?"));
        assertSaid(out, "[Max] [Allium] Private messages disabled.", "[Mia] [Allium] Max is not accepting private messages.");
        assertNotSaid(out, "[Max] [Mia -> me] still");
    }

    @Test
    void channelsActionsAndDeletingAndClearing() {
        join("Cleo op", "Cody " + TALK);
        List<String> out = run("@chat Cody good morning", "@wait 2");
        assertSaid(out, "[Cleo] Cody: good morning");
        out = as("Cleo", "/channel", "/action waves");
        assertSaid(out, "Channels: default, local, staff-chat", "[Cody] * Cleo waves");
        out = as("Cleo", "/delmsg Cody 1", "/clearchat");
        assertSaid(out, "[Cleo] [Allium] Messages deleted.", "[Cleo] [Allium] Chat cleared.");
    }

    @Test
    void ignoreAndMail() {
        join("Iris allium.ignore allium.mail allium.msg", "Ivan allium.mail allium.msg");
        List<String> out = as("Iris", "/ignore Ivan");
        out.addAll(as("Ivan", "/msg Iris psst"));
        assertSaid(out, "[Iris] [Allium] Now ignoring Ivan.");
        assertNotSaid(out, "[Iris] [Ivan -> me] psst");
        out = as("Ivan", "/mail send Iris a letter");
        assertSaid(out, "[Ivan] [Allium] That player is ignoring you.");
        out = as("Iris", "/mail send Ivan a letter");
        out.addAll(as("Ivan", "/mail read"));
        assertSaid(out, "[Iris] [Allium] Sent mail to Ivan.", "[Ivan] [Allium] New mail from Iris.", "a letter");
    }
}
