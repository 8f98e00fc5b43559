package codes.castled.allium.travel;

import static codes.castled.allium.StandInHarness.assertSaid;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Spawn, first-join onboarding, respawn, homes, beds, warps and the End Gateway return, through the
 * plug-in running in the stand-in server (no warm-up; first-join announcement and spawn on).
 */
class TravelJobsTest {

    /**
     * JUnit fills this static folder once for the class, so the shared server started in start()
     * lives across all tests.
     */
    @TempDir
    static Path folder;
    /**
     * Being static, the harness is closed by JUnit once after every test of the class has run.
     */
    @AutoClose
    static StandInHarness mc;

    @BeforeAll
    static void start() {
        mc = StandInHarness.start(folder, "", StandInHarness.replace("  warmup-seconds: 3", "  warmup-seconds: 0",
                "  first-join-spawn: false", "  first-join-spawn: true",
                "  first-join:\n    enabled: false", "  first-join:\n    enabled: true"));
        mc.run("@join Oscar op", "@wait 20");
        // Later checks expect players sent to this spawn to stand at 40.5 -60.0 40.5.
        mc.run("@as Oscar /tppos 40 -60 40", "@wait 5", "@as Oscar /setspawn").expect("Set the server spawn at your location.");
    }

    @Test
    void firstJoinSpawnAndRespawnAtHome() {
        // With first-join spawn and announcement both on, Ada's first join must teleport her and
        // also announce her.
        assertSaid(mc.run("@join Ada").expect("[Ada] [Allium] Teleported to spawn.").since(), "Welcome Ada to the server for the first time!");
        assertSaid(List.of(mc.state("Ada")), "world 40.5 -60.0 40.5");
        mc.run("@perm Ada allium.sethome true", "@perm Ada allium.spawn true", "@move Ada 45 -60 45");
        mc.run("@as Ada /sethome").expect("Set the home home.");
        mc.run("@move Ada 60 -60 60");
        // Damage of 100 makes Ada respawn at her home at 45 -60 45, not at spawn or at 60 -60 60
        // where she stood.
        assertSaid(mc.run("@damage Ada 100", "@wait 5").since(), "Ada respawned at world 45 -60 45");
        mc.run("@wait 5", "@as Ada /spawn").expect("[Ada] [Allium] Teleported to spawn.");
        mc.run("@quit Ada");
    }

    // A returning player whose onboarding waits on its kit (kits module off) still goes to spawn on join.
    @Test
    void spawnOnJoinWhileOnboardingIsUnfinished(@TempDir Path other) {
        // The second server uses its own folder and config, so its players and spawn stay apart
        // from the shared one. The lambda appends a kits section naming a starter kit while the
        // kits module is turned off.
        try (StandInHarness s = StandInHarness.start(other, "", text -> StandInHarness.replace("  warmup-seconds: 3", "  warmup-seconds: 0",
                "  first-join-spawn: false", "  first-join-spawn: true", "  spawn-on-join: false", "  spawn-on-join: true",
                "  kits: true", "  kits: false").apply(text) + "kits:\n  first-join-kit: starter\n")) {
            s.run("@join Oscar op", "@wait 20", "@as Oscar /tppos 40 -60 40", "@wait 5", "@as Oscar /setspawn").expect("Set the server spawn at your location.");
            s.run("@join Fay").expect("[Fay] [Allium] Teleported to spawn.");
            // Fay moves away and quits, so her next join is a returning one from 60 -60 60.
            s.run("@wait 20", "@move Fay 60 -60 60", "@quit Fay");
            s.run("@join Fay").expect("[Fay] [Allium] Teleported to spawn.");
            // She lands on spawn, not where she quit.
            assertSaid(List.of(s.state("Fay")), "world 40.5 -60.0 40.5");
        }
    }

    @Test
    void homesAreSetVisitedRenamedAndDeleted() {
        mc.run("@join Bea", "@wait 20");
        // Grants every home node, including the bed ones, so each step below can only fail on the
        // command's own rules.
        for (String node : List.of("sethome", "home", "homes", "renamehome", "delhome", "sethome.bed", "home.bed")) {
            mc.run("@perm Bea allium." + node + " true");
        }
        mc.run("@move Bea 50 -60 50");
        mc.run("@as Bea /sethome").expect("Set the home home.");
        mc.run("@move Bea 52 -60 52");
        mc.run("@as Bea /home").expect("[Bea] [Allium] Teleported to home.");
        mc.run("@wait 5", "@as Bea /renamehome home base").expect("Renamed the home home to base.");
        assertSaid(mc.run("@as Bea /homes").since(), "Homes: base");
        mc.run("@as Bea /delhome base").expect("Deleted the home base.");
        // Oscar places a red bed and Bea uses it; the reply confirms her respawn point, which /bed
        // later returns her to.
        assertSaid(mc.run("@place Oscar 55 -60 55 RED_BED", "@useblock Bea 55 -60 55").since(),
                "[Bea] [Allium] Your respawn point was set. Use /bed to return to it.");
        mc.run("@wait 5", "@as Bea /bed").expect("[Bea] [Allium] Teleported to home.");
        mc.run("@quit Bea");
    }

    // Rules: the configured limit, permission grants and a stored override bound the homes.
    @Test
    void homeLimits() {
        mc.run("@join Cal", "@wait 20", "@perm Cal allium.sethome true");
        mc.run("@as Cal /sethome a").expect("Set the home a.");
        // With only allium.sethome the limit is 1, so b is refused until the .multiple.2 node
        // raises it to 2.
        mc.run("@as Cal /sethome b").expect("You have reached your limit of 1 homes.");
        mc.run("@perm Cal allium.sethome.multiple.2 true", "@as Cal /sethome b").expect("Set the home b.");
        mc.run("@as Cal /sethome c").expect("You have reached your limit of 2 homes.");
        // The stored override of 3 replaces the permission limit of 2; later, the unlimited node
        // lifts the cap entirely.
        mc.run("@as Oscar /allium sethomes Cal 3").expect("Set Cal's home limit override to 3; their limit is now 3.");
        mc.run("@as Cal /sethome c").expect("Set the home c.");
        mc.run("@as Cal /sethome d").expect("You have reached your limit of 3 homes.");
        mc.run("@perm Cal allium.sethome.unlimited true", "@as Cal /sethome d").expect("Set the home d.");
        mc.run("@quit Cal");
    }

    @Test
    void warpsNeedTheirOwnNode() {
        // allium.warp and allium.warps alone don't expose the warp: Dan is told market doesn't
        // exist until allium.warps.market is granted.
        mc.run("@join Dan", "@wait 20", "@perm Dan allium.warp true", "@perm Dan allium.warps true");
        mc.run("@as Oscar /tppos 70 -60 70", "@wait 5", "@as Oscar /setwarp market").expect("Set the warp market.");
        assertSaid(mc.run("@as Oscar /warpinfo market", "@as Dan /warp market").since(),
                "Warp market: world (70.5, -60.0, 70.5)", "[Dan] [Allium] No warp named market.");
        mc.run("@perm Dan allium.warps.market true");
        assertSaid(mc.run("@as Dan /warps").since(), "[Dan] [Allium] Warps: market");
        mc.run("@as Dan /warp market").expect("[Dan] [Allium] Teleported to warp.");
        mc.run("@as Oscar /delwarp market").expect("Deleted the warp market.");
        // Once the only warp is deleted, the list reports none.
        assertSaid(mc.run("@as Dan /warps").since(), "[Dan] [Allium] There are no warps.");
        mc.run("@quit Dan");
    }

    @Test
    void endGatewayReturnLandsOnSafeGround() {
        mc.run("@join Eli op", "@wait 20");
        mc.run("@as Eli /world world_the_end").expect("Teleported to the world world_the_end.");
        // Two stacked stones near the End's origin, and a gateway block two blocks from Eli's
        // landing point at 50 -60 50.
        mc.run("@wait 5", "@place Eli 0 -60 0 STONE", "@place Eli 0 -59 0 STONE", "@place Eli 52 -60 50 END_GATEWAY");
        mc.run("@as Eli /tppos 50 -60 50").expect("Teleported to 50.5");
        // Stepping into the gateway block triggers the return; Eli must end near the origin at
        // -0.5 -60.0 -0.5, not at the gateway.
        mc.run("@wait 5", "@move Eli 52.5 -60 50.5");
        assertSaid(List.of(mc.state("Eli")), "world_the_end -0.5 -60.0 -0.5");
        mc.run("@quit Eli");
    }
}
