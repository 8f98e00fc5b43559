package codes.castled.allium.legacy;

import java.io.File;
import java.util.List;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Text pages, player settings, restarts, rank rewards and /allium of the legacy runtime at 1.16.5. */
class LegacyServerJobsTest extends LegacyStandIn {

    @Test
    void textPagesAndBroadcasts() {
        join("Tess op", "Tom allium.broadcasts.receive");
        List<String> out = as("Tess", "/motd", "/rules", "/info", "/info commands", "/customtext example", "/inform Tom",
                "/broadcasts", "/broadcasts send rules");
        assertSaid(out, "[Tess] Welcome to the server, Tess!", "[Tess] 1. Be respectful to everyone.", "[Tess] Server information",
                "[Tess] Type /help to browse the commands you can use.", "[Tess] This is an example section.",
                "[Tom] Server information", "Broadcasts: help, rules", "[Tom] [Tip] Read the server rules with /rules.",
                "Sent broadcast 'rules'.");
    }

    @Test
    void playerSettingsGuardRequestsPaymentsAndMessages() {
        join("Sid allium.toggles allium.tptoggle allium.tpauto allium.paytoggle allium.msgtoggle allium.toggle.tpa allium.toggle.pay allium.toggle.msg", "Sam allium.tpa allium.pay allium.msg");
        List<String> out = as("Sid", "/toggles", "/tptoggle");
        out.addAll(as("Sam", "/tpa Sid"));
        assertSaid(out, "Teleport requests [On]", "[Sid] [Allium] Teleport requests disabled.",
                "[Sam] [Allium] Sid is not accepting teleport requests.");
        out = as("Sid", "/tptoggle", "/tpauto", "/toggle pay off", "/toggle msg off");
        out.addAll(as("Sam", "/tpa Sid", "/pay Sid 5", "/msg Sid hi"));
        assertSaid(out, "[Sam] [Allium] Teleported to Sid (auto-accepted).", "[Sam] [Allium] Sid is not accepting payments.",
                "[Sam] [Allium] Sid is not accepting private messages.");
    }

    @Test
    void restartsAndVotes() {
        join("Ray op");
        List<String> out = as("Ray", "/ar time", "/ar now 30 --dry-run", "/ar stop", "/voterestart start", "/voterestart yes",
                "/voterestart yes");
        assertSaid(out, "No restart is scheduled.", "Restart dry run begins in 30s.", "The scheduled restart was cancelled.",
                "Vote on a server restart with /voterestart yes", "Your vote was counted: yes.", "You already voted.");
    }

    @Test
    void rankRewardsAreRedeemedOnce() throws Exception {
        join("Rex allium.redeem allium.balance");
        File file = folder.resolve("plugins/Allium/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("redeem-settings.players-to-redeem", List.of(server.server().getPlayerExact("Rex").getUniqueId() + ":vip"));
        config.set("redeem-settings.commands-to-run.vip", List.of("eco give {player} 50"));
        config.save(file);
        List<String> out = as("Rex", "/redeem", "/balance", "/redeem");
        assertSaid(out, "Balance: $150.00", "You have no rank rewards to claim.");
    }

    @Test
    void alliumAdministration() {
        join("Ann op");
        List<String> out = as("Ann", "/allium version", "/allium help", "/allium reload", "/allium import essentials");
        assertSaid(out, "Running Allium v1.0.0 on Paper (Minecraft 1.16.5-R0.1-SNAPSHOT).", "compatibility mode on Minecraft 1.16.5",
                "Configuration reloaded.", "No Essentials data folder was found");
        out = run("allium version");
        assertSaid(out, "[Allium] Running Allium v1.0.0");
    }
}
