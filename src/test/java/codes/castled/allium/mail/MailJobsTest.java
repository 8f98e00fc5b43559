package codes.castled.allium.mail;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mail in the stand-in server: text mail and its limits (length, rate, mailbox size, cost), gifts
 * held in escrow and claimed (their receipts checked in the players' saved data), delete and clear.
 */
class MailJobsTest {

    /**
     * The server folder and harness are static, shared by both tests and closed automatically
     * after the class.
     */
    @TempDir
    static Path folder;
    @AutoClose
    static StandInHarness s;

    @BeforeAll
    static void start() {
        // Each pair replaces a default line with a test value: mailbox size 3, 3 sends per window,
        // 20-character bodies, 16 items per gift and a text cost of 1.00.
        s = StandInHarness.start(folder, "", StandInHarness.replace(
                "  mailbox-size: 50", "  mailbox-size: 3", "    sends: 10", "    sends: 3",
                "  body-max-length: 256", "  body-max-length: 20", "    max-items: 64", "    max-items: 16",
                "    text: '0.00'", "    text: '1.00'"));
        String perms = " allium.mail allium.mail.send allium.mail.gift allium.balance";
        s.join("Amy" + perms, "Ben" + perms, "Cal" + perms, "Dee" + perms);
    }

    @Test
    void textMailWithItsLimits() {
        s.said("@as Amy /mail send Ben one", "[Amy] [Allium] Mail sent to Ben.", "[Ben] [Allium] You have new mail from Amy.");
        // The body here has 28 characters, over the 20-character limit.
        s.said("@as Amy /mail send Ben this text is far too long", "[Amy] [Allium] Mail can be at most 20 characters long.");
        s.said("@as Amy /mail send Amy hi", "[Amy] [Allium] You cannot mail yourself.");
        s.said("@as Amy /mail send Nobody hi", "[Amy] [Allium] No player named Nobody has joined.");
        s.said("@as Amy /mail send Ben two", "[Amy] [Allium] Mail sent to Ben.");
        s.said("@as Amy /mail send Ben three", "[Amy] [Allium] Mail sent to Ben.");
        // Amy has already sent three texts, so the fourth hits the 3-sends limit whatever the
        // recipient.
        s.said("@as Amy /mail send Dee four", "[Amy] [Allium] You can send 3 mail(s) every 60s. Try again later.");
        // Ben holds Amy's three texts, which fills the 3-slot mailbox, so even another sender is
        // refused.
        s.said("@as Cal /mail send Ben five", "[Cal] [Allium] Ben's mailbox is full.");
        // Each sent text cost $1.
        s.said("@as Amy /balance", "[Amy] [Allium] Balance: $97");
        s.said("@as Ben /mail read", "[Ben] [Allium] Mail (3):", "[Ben] [#1] Amy (just now): one", "[Ben] [#3] Amy (just now): three");
        s.said("@as Ben /mail delete 1", "[Ben] [Allium] Deleted mail #1.");
        // Mail numbers are not reused after a delete, so #1 stays missing while #2 and #3 remain.
        s.said("@as Ben /mail delete 1", "[Ben] [Allium] No mail #1.");
        s.said("@as Ben /mail clear", "[Ben] [Allium] Deleted 2 mail(s).");
        s.said("@as Ben /mail read", "[Ben] [Allium] You have no mail.");
    }

    @Test
    void giftsAreHeldAndClaimed() {
        s.run("@give Dee DIAMOND 40");
        // Without a count the gift covers all 40 diamonds in hand, more than the 16-item limit.
        s.said("@as Dee /mail gift Cal", "[Dee] [Allium] You can gift at most 16 items at once.");
        s.run("@as Dee /mail gift Cal 10");
        s.expect("[Dee] [Allium] Sent 10 item(s) to Cal.", "[Cal] [Allium] You received a gift from Dee. Claim it with /mail claim.");
        // Gifting 10 from 40 leaves 30 with Dee, since the items are taken into escrow at send
        // time.
        s.said("@state Dee", "items=[DIAMONDx30]");
        s.said("@as Cal /mail read", "gift of 1 item(s)");
        // Gift mail cannot be deleted; it must be claimed.
        s.said("@as Cal /mail delete 1", "is a gift; claim it instead of deleting it.");
        s.said("@as Cal /mail claim all", "[Cal] [Allium] Claimed 10 item(s) from mail #");
        s.said("@state Cal", "items=[DIAMONDx10]");
        // A second `claim all` finds nothing left, so each gift is claimed only once.
        s.said("@as Cal /mail claim all", "[Cal] [Allium] You have no gifts to claim.");
    }
}
