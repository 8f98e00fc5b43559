/*
 * Checks player information commands on the 1.16.5 runtime: the online list, last seen, whois,
 * nearby players, playtime, AFK, nicknames, and the refusal of commands without permission.
 * Players join at the same spot with the default balance, which the expected distance and balance
 * lines assume. A vanished player must stay hidden from whois, and AFK changes are announced to
 * other players.
 */
package codes.castled.allium.legacy;

import static codes.castled.allium.StandInHarness.assertNotSaid;
import static codes.castled.allium.StandInHarness.assertSaid;

import codes.castled.allium.StandInHarness;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Player information jobs of the legacy runtime at 1.16.5. */
class LegacyPlayerInfoTest {

    @RegisterExtension
    static final StandInHarness s = StandInHarness.at("1.16.5-R0.1-SNAPSHOT");

    @Test
    void listSeenWhoisNearAndPlaytime() {
        s.join("Lena op", "Leo");
        List<String> out = s.as("Lena", "/list", "/seen Leo", "/whois Leo", "/near", "/playtime");
        // Both players join at the same place, so Leo is 0m away, and the whois balance is the
        // default 100.00.
        assertSaid(out, "Lena, Leo", "Leo is online (for ", "=== Whois: Leo ===", "Balance: $100.00",
                "Players within 200m: Leo (0m)", "Lena's playtime: ");
        s.out("@quit Leo");
        out = s.as("Lena", "/seen Leo");
        // After Leo quits, /seen reports a last-seen time instead of the online duration.
        assertSaid(out, "Leo was last seen ");
    }

    @Test
    void whoisHidesVanishedPlayers() {
        s.join("Wanda op", "Walt allium.whois allium.seen");
        s.as("Wanda", "/vanish");
        List<String> out = s.as("Walt", "/whois Wanda");
        assertNotSaid(out, "=== Whois: Wanda ===");
        // Neither the whois header nor the online line may reveal the vanished Wanda.
        assertNotSaid(out, "Wanda is online");
    }

    @Test
    void afkIsAnnouncedBothWays() {
        s.join("Ava allium.afk", "Axel");
        List<String> out = s.as("Ava", "/afk", "/afk");
        // Both AFK changes are announced to the other player, Axel.
        assertSaid(out, "[Axel] * Ava is now AFK.", "[Axel] * Ava is no longer AFK.");
    }

    @Test
    void nicknamesAndRealNames() {
        s.join("Nina op");
        List<String> out = s.as("Nina", "/nick Nini", "/realname Nini", "/editnick");
        assertSaid(out, "Set nickname for Nina to Nini.", "Nini -> Nina", "[Nina] (opened) Edit Nickname");
    }

    @Test
    void commandsNeedTheirPermission() {
        s.join("Pete");
        // Pete has no permissions, so no command runs and a denial appears.
        List<String> out = s.as("Pete", "/whois Pete", "/heal", "/sethome x", "/eco give Pete 5");
        assertNotSaid(out, "[Allium] Set the home");
        assertNotSaid(out, "healed");
        assertSaid(out, "[Pete] I'm sorry, but you do not have permission");
    }
}
