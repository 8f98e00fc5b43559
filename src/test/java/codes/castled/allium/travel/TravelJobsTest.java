package codes.castled.allium.travel;

import static codes.castled.allium.StandInHarness.assertSaid;

import codes.castled.allium.StandInHarness;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Spawn, first-join onboarding, respawn, homes, beds, warps and the End Gateway return, through the
 * plug-in running in the stand-in server (no warm-up; first-join announcement and spawn on).
 */
class TravelJobsTest {

    @TempDir
    static Path folder;
    static StandInHarness mc;

    @BeforeAll
    static void start() throws Exception {
        String config = Files.readString(Path.of("target/classes/config.yml"));
        StandInHarness.edit(folder, "config.yml", ignored -> config
                .replace("  warmup-seconds: 3", "  warmup-seconds: 0")
                .replace("  first-join-spawn: false", "  first-join-spawn: true")
                .replace("  first-join:\n    enabled: false", "  first-join:\n    enabled: true"));
        mc = StandInHarness.start(folder, "");
        mc.run("@join Oscar op", "@wait 20");
        mc.runUntil("Set the server spawn at your location.", "@as Oscar /tppos 40 -60 40", "@wait 5", "@as Oscar /setspawn");
    }

    @AfterAll
    static void stop() {
        mc.close();
    }

    private static String state(String player) {
        return mc.run("@state " + player).stream().filter(line -> line.startsWith("(state " + player + ")")).findFirst().orElse("");
    }

    @Test
    void firstJoinSpawnAndRespawnAtHome() {
        assertSaid(mc.runUntil("[Ada] [Allium] Teleported to spawn.", "@join Ada"), "Welcome Ada to the server for the first time!");
        assertSaid(List.of(state("Ada")), "world 40.5 -60.0 40.5");
        mc.run("@perm Ada allium.sethome true", "@perm Ada allium.spawn true", "@move Ada 45 -60 45");
        mc.runUntil("Set the home home.", "@as Ada /sethome");
        mc.run("@move Ada 60 -60 60");
        assertSaid(mc.run("@damage Ada 100", "@wait 5"), "Ada respawned at world 45 -60 45");
        mc.runUntil("[Ada] [Allium] Teleported to spawn.", "@wait 5", "@as Ada /spawn");
        mc.run("@quit Ada");
    }

    @Test
    void homesAreSetVisitedRenamedAndDeleted() {
        mc.run("@join Bea", "@wait 20");
        for (String node : List.of("sethome", "home", "homes", "renamehome", "delhome", "sethome.bed", "home.bed")) {
            mc.run("@perm Bea allium." + node + " true");
        }
        mc.run("@move Bea 50 -60 50");
        mc.runUntil("Set the home home.", "@as Bea /sethome");
        mc.run("@move Bea 52 -60 52");
        mc.runUntil("[Bea] [Allium] Teleported to home.", "@as Bea /home");
        mc.runUntil("Renamed the home home to base.", "@wait 5", "@as Bea /renamehome home base");
        assertSaid(mc.run("@as Bea /homes"), "Homes: base");
        mc.runUntil("Deleted the home base.", "@as Bea /delhome base");
        assertSaid(mc.run("@place Oscar 55 -60 55 RED_BED", "@useblock Bea 55 -60 55"),
                "[Bea] [Allium] Your respawn point was set. Use /bed to return to it.");
        mc.runUntil("[Bea] [Allium] Teleported to home.", "@wait 5", "@as Bea /bed");
        mc.run("@quit Bea");
    }

    // Rules: the configured limit, permission grants and a stored override bound the homes.
    @Test
    void homeLimits() {
        mc.run("@join Cal", "@wait 20", "@perm Cal allium.sethome true");
        mc.runUntil("Set the home a.", "@as Cal /sethome a");
        mc.runUntil("You have reached your limit of 1 homes.", "@as Cal /sethome b");
        mc.runUntil("Set the home b.", "@perm Cal allium.sethome.multiple.2 true", "@as Cal /sethome b");
        mc.runUntil("You have reached your limit of 2 homes.", "@as Cal /sethome c");
        mc.runUntil("Set Cal's home limit override to 3; their limit is now 3.", "@as Oscar /allium sethomes Cal 3");
        mc.runUntil("Set the home c.", "@as Cal /sethome c");
        mc.runUntil("You have reached your limit of 3 homes.", "@as Cal /sethome d");
        mc.runUntil("Set the home d.", "@perm Cal allium.sethome.unlimited true", "@as Cal /sethome d");
        mc.run("@quit Cal");
    }

    @Test
    void warpsNeedTheirOwnNode() {
        mc.run("@join Dan", "@wait 20", "@perm Dan allium.warp true", "@perm Dan allium.warps true");
        mc.runUntil("Set the warp market.", "@as Oscar /tppos 70 -60 70", "@wait 5", "@as Oscar /setwarp market");
        assertSaid(mc.run("@as Oscar /warpinfo market", "@as Dan /warp market"),
                "Warp market: world (70.5, -60.0, 70.5)", "[Dan] [Allium] No warp named market.");
        mc.run("@perm Dan allium.warps.market true");
        assertSaid(mc.run("@as Dan /warps"), "[Dan] [Allium] Warps: market");
        mc.runUntil("[Dan] [Allium] Teleported to warp.", "@as Dan /warp market");
        mc.runUntil("Deleted the warp market.", "@as Oscar /delwarp market");
        assertSaid(mc.run("@as Dan /warps"), "[Dan] [Allium] There are no warps.");
        mc.run("@quit Dan");
    }

    @Test
    void endGatewayReturnLandsOnSafeGround() {
        mc.run("@join Eli op", "@wait 20");
        mc.runUntil("Teleported to the world world_the_end.", "@as Eli /world world_the_end");
        mc.run("@wait 5", "@place Eli 0 -60 0 STONE", "@place Eli 0 -59 0 STONE", "@place Eli 52 -60 50 END_GATEWAY");
        mc.runUntil("Teleported to 50.5", "@as Eli /tppos 50 -60 50");
        mc.run("@wait 5", "@move Eli 52.5 -60 50.5");
        assertSaid(List.of(state("Eli")), "world_the_end -0.5 -60.0 -0.5");
        mc.run("@quit Eli");
    }
}
