package codes.castled.allium.legacy;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Player information jobs of the legacy runtime at 1.16.5. */
class LegacyPlayerInfoTest extends LegacyStandIn {

    @Test
    void listSeenWhoisNearAndPlaytime() {
        join("Lena op", "Leo");
        List<String> out = as("Lena", "/list", "/seen Leo", "/whois Leo", "/near", "/playtime");
        assertSaid(out, "Lena, Leo", "Leo is online (for ", "=== Whois: Leo ===", "Balance: $100.00",
                "Players within 200m: Leo (0m)", "Lena's playtime: ");
        run("@quit Leo");
        out = as("Lena", "/seen Leo");
        assertSaid(out, "Leo was last seen ");
    }

    @Test
    void afkIsAnnouncedBothWays() {
        join("Ava allium.afk", "Axel");
        List<String> out = as("Ava", "/afk", "/afk");
        assertSaid(out, "[Axel] * Ava is now AFK.", "[Axel] * Ava is no longer AFK.");
    }

    @Test
    void nicknamesAndRealNames() {
        join("Nina op");
        List<String> out = as("Nina", "/nick Nini", "/realname Nini", "/editnick");
        assertSaid(out, "Set nickname for Nina to Nini.", "Nini -> Nina", "[Nina] (opened) Edit Nickname");
    }

    @Test
    void commandsNeedTheirPermission() {
        join("Pete");
        List<String> out = as("Pete", "/whois Pete", "/heal", "/sethome x", "/eco give Pete 5");
        assertNotSaid(out, "[Allium] Set the home");
        assertNotSaid(out, "healed");
        assertSaid(out, "[Pete] I'm sorry, but you do not have permission");
    }
}
