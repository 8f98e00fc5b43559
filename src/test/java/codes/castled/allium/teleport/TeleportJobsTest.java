/*
 * Runs the teleport commands against one shared server for the whole class, started with a 1 s
 * warm-up and a 60 s cooldown on /top. Each test joins its own players, issues commands as them,
 * checks the messages or the positions reported by state and entity dumps, and quits its players
 * at the end. The server is not restarted between tests, so every test uses its own player names
 * and its own area of the world, and nothing relies on the order in which tests run.
 */
package codes.castled.allium.teleport;

import static codes.castled.allium.StandInHarness.id;
import static codes.castled.allium.StandInHarness.assertNotSaid;
import static codes.castled.allium.StandInHarness.assertSaid;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Teleport requests, staff teleports, companions, random teleport and its portals, through the
 * plug-in running in the stand-in server (1 s warm-up, 60 s cooldown on /top for the tests).
 */
class TeleportJobsTest {

    /**
     * Static, so the single folder and server are shared by every test and closed once after the
     * last one.
     */
    @TempDir
    static Path folder;
    @AutoClose
    static StandInHarness mc;

    @BeforeAll
    static void start() {
        // replace takes pairs of old and new configuration lines: here the warm-up drops from 3 to
        // 1 second, and /top gets a 60-second cooldown.
        mc = StandInHarness.start(folder, "", StandInHarness.replace(
                "  warmup-seconds: 3", "  warmup-seconds: 1", "  cooldowns: {}", "  cooldowns: {top: 60}"));
    }

    @Test
    void requestsAreSentAnsweredToggledAndAutoAccepted() {
        // Ann is op, but Ben is not, so Ben is given each teleport-request permission he needs
        // explicitly.
        mc.run("@join Ann op", "@join Ben", "@wait 20", "@perm Ben allium.tpaccept true",
                "@perm Ben allium.tpdeny true", "@perm Ben allium.tptoggle true", "@perm Ben allium.tpauto true");
        assertSaid(mc.run("@as Ann /tpa Ben", "@as Ben /tpaccept").expect("Teleported to Ben.").since(),
                "[Ann] [Allium] Teleport request sent to Ben.", "[Ben] [Allium] Ann wants to teleport to you.",
                "[Ben] [Allium] Teleport request accepted.");
        assertSaid(mc.run("@as Ann /tpahere Ben", "@as Ben /tpdeny").since(),
                "[Ben] [Allium] Ann wants you to teleport to them.");
        assertSaid(mc.run("@as Ann /tpa Ben", "@as Ann /tpacancel").since(), "[Ben] [Allium] The teleport request was cancelled.");
        mc.run("@as Ben /tptoggle").expect("Ben now refuses teleport requests.");
        assertSaid(mc.run("@as Ann /tpa Ben").since(), "[Ann] [Allium] Ben is not accepting teleport requests.");
        mc.run("@as Ben /tptoggle").expect("Ben now accepts teleport requests.");
        mc.run("@as Ben /tpauto").expect("Automatic acceptance of teleport requests enabled for Ben.");
        // Ann is moved away first so that the auto-accepted request actually carries her back to
        // Ben.
        assertSaid(mc.run("@as Ann /tppos 40 -60 40", "@wait 5", "@as Ann /tpa Ben").expect("[Ann] [Allium] Teleported to Ben.").since(),
                "[Ben] [Allium] Automatically accepted Ann's teleport request.");
        mc.run("@wait 5");
        assertSaid(mc.run("@as Ann /tpaall").expect("player(s) to teleport to Ann.").since(), "[Ben] [Allium] Automatically accepted Ann's teleport request.");
        mc.run("@quit Ann", "@quit Ben");
    }

    @Test
    void staffTeleportsMovePlayersAndReturn() {
        mc.run("@join Cid op", "@join Dee", "@wait 20");
        // A block position is reported centred on x and z: /tp 100 70 100 lands at 100.5, 70.0,
        // 100.5, while y stays as given.
        assertSaid(mc.run("@as Cid /tp 100 70 100", "@wait 5", "@as Cid /tp Dee").expect("Teleported to Dee.").since(),
                "[Cid] [Allium] Teleported to 100.5, 70.0, 100.5 in world.");
        assertSaid(mc.run("@as Cid /tp @a[name=Dee] 10 70 10").expect("Teleported to 10.5, 70.0, 10.5").since(), "[Dee]");
        assertSaid(mc.run("@wait 5", "@as Cid /tppos 20 -60 20", "@wait 5", "@as Cid /tphere Dee").expect("Teleported Dee to you.").since(),
                "[Dee] [Allium] You were teleported to Cid.");
        mc.run("@wait 5", "@as Cid /tppos 30 -60 30").expect("Teleported to 30.5");
        mc.run("@wait 5", "@as Cid /tpo Dee").expect("Teleported to Dee.");
        mc.run("@wait 5", "@as Cid /tppos 50 -60 50", "@wait 5", "@as Cid /tpohere Dee").expect("[Cid] [Allium] Teleported Dee to you.");
        mc.run("@wait 5", "@as Cid /tpall").expect("player(s) to Cid.");
        mc.run("@wait 5", "@as Cid /world world_nether").expect("Teleported to the world world_nether.");
        mc.run("@wait 5", "@as Cid /back").expect("Teleported back to your previous location.");
        assertSaid(List.of(mc.state("Cid")), "world 50.5 -60.0 50.5");
        mc.run("@quit Dee");
        // Dee has quit, so the destination comes from the logout location saved for Dee.
        mc.run("@wait 5", "@as Cid /tpoffline Dee").expect("Teleported to Dee's last saved logout location.");
        assertSaid(mc.run("@as Cid /world").since(), "Worlds: world, world_nether, world_the_end");
        mc.run("@quit Cid");
    }

    @Test
    void sightAndVerticalTeleportsFindTheBlocks() {
        mc.run("@join Eve op", "@wait 20", "@place Eve 205 -60 200 STONE", "@place Eve 205 -59 200 STONE",
                "@place Eve 205 -50 200 STONE");
        // Yaw -90 with pitch 0 faces +x at eye level, towards the stones placed at x 205.
        mc.run("@as Eve /tppos 200.5 -60 200.5 -90 0").expect("Teleported to 200.5");
        // The line of sight meets the stone at 205,-59,200, and the teleport lands in the open
        // cell just before it, at 204.5, -59.0, 200.5.
        mc.run("@wait 5", "@as Eve /there").expect("Teleported to 204.5, -59.0, 200.5");
        mc.run("@wait 5", "@as Eve /tppos 200.5 -60 200.5 -90 0").expect("Teleported to 200.5");
        // /jump stands Eve on top of the two stacked stones at y -60 and -59, so she lands at y
        // -58.
        mc.run("@wait 5", "@as Eve /jump").expect("Teleported to 205.5, -58.0, 200.5");
        // From y -58, /top reaches the highest stone at y -50 and lands on it at -49, and /bottom
        // then drops back to the lowest standing spot, -58.
        mc.run("@wait 5", "@as Eve /top").expect("Teleported to 205.5, -49.0, 200.5");
        mc.run("@wait 5", "@as Eve /bottom").expect("Teleported to 205.5, -58.0, 200.5");
        mc.run("@quit Eve");
    }

    @Test
    void companionsFollowTheirOwner() {
        mc.run("@join Fay op", "@wait 20", "@as Fay /tppos 300 -60 300", "@wait 5",
                "@as Fay /spawnmob wolf 1 Fay", "@as Fay /spawnmob pig 1 Fay", "@wait 5");
        List<String> mobs = mc.run("@entities").since();
        // id picks the identifier of the first entity of the given type out of the @entities
        // lines, which read like "WOLF#<id> world x y z".
        String wolf = id(mobs, "WOLF"), pig = id(mobs, "PIG");
        mc.run("@tame Fay " + wolf);
        assertSaid(mc.run("@as Fay /tppet", "@useentity Fay " + wolf).since(), "Pet selection enabled.");
        // /tppet followed by using the wolf selects it, and the next teleport brings it along.
        mc.run("@wait 2", "@as Fay /tppos 320 -60 320").expect("Teleported 1 selected companion(s)");
        assertSaid(mc.run("@as Fay /tpent", "@useentity Fay " + pig).since(), "Entity selection enabled.");
        mc.run("@wait 2", "@as Fay /tppos 330 -60 330").expect("Teleported 1 selected companion(s)");
        List<String> after = mc.run("@wait 5", "@entities").since();
        // Each selection rides along with one teleport only: the wolf stays at 320.5 while the
        // pig, selected afterwards, reaches 330.5.
        assertSaid(after, "WOLF#" + wolf + " world 320.5 -60.0 320.5", "PIG#" + pig + " world 330.5 -60.0 330.5");
        mc.run("@quit Fay");
    }

    @Test
    void randomTeleportsLocationsAndPortals() {
        mc.run("@join Gus op", "@join Hal", "@wait 20", "@perm Hal allium.rtp true", "@perm Hal allium.rtp.portal.use true");
        // Hal is not op, so the 1 s warm-up applies before the random teleport.
        assertSaid(mc.run("@as Hal /rtp").expect("[Hal] [Allium] Teleported to").since(),
                "[Hal] [Allium] Looking for a safe spot in world...", "Teleporting in 1s");
        mc.run("@as Gus /tppos 500 -60 500 0 0").expect("Teleported to 500.5");
        // The arena's centre is taken from Gus's position, 500, 500, set just above.
        assertSaid(mc.run("@as Gus /settpr arena center", "@as Gus /settpr arena maxrange 40",
                "@as Gus /settpr arena shape square").since(), "Set center of arena to 500, 500 in world.", "Set maxrange of arena to 40.");
        List<String> out = mc.run("@as Gus /rtp arena Hal").expect("[Hal] [Allium] Teleported to").since();
        assertSaid(out, "Sending Hal to a random spot in world.");
        String[] at = mc.state("Hal").split(" ");
        // Tokens 3 and 5 of the state line are x and z, and a range of 40 blocks plus the 0.5
        // centring stays within 41 of the centre.
        assertTrue(Math.abs(Double.parseDouble(at[3]) - 500) <= 41 && Math.abs(Double.parseDouble(at[5]) - 500) <= 41, String.join(" ", at));
        // The corners 500,-60,500 and 502,-60,500 span three blocks along x, giving the 3-block
        // portal.
        assertSaid(mc.run("@as Gus /rtp portal pos1", "@as Gus /tppos 502 -60 500 0 0", "@wait 5",
                "@as Gus /rtp portal pos2", "@as Gus /rtp portal create gate arena").since(),
                "Portal corner 1 set to 500, -60, 500.", "Created the portal gate (3 blocks)");
        // Hal is first moved outside the portal so that the next move is an entry into it.
        mc.run("@move Hal 520 -60 520", "@wait 2");
        assertSaid(mc.run("@move Hal 501.5 -60 500.5").expect("[Hal] [Allium] Teleported to").since(), "Looking for a safe spot");
        // Hal must have been sent away, so his state no longer shows the portal spot he walked
        // into.
        assertNotSaid(List.of(mc.state("Hal")), "world 501.5 -60.0 500.5");
        // Once the portal and the location are removed, "arena" no longer names anything /rtp can
        // use.
        assertSaid(mc.run("@as Gus /rtp portal remove gate", "@as Gus /settpr arena remove", "@as Gus /rtp arena").since(),
                "Removed the portal gate.", "No random teleport location or world named arena.");
        mc.run("@quit Gus", "@quit Hal");
    }

    // Rules: warm-ups count down and cancel on movement, staff skip them; cooldowns hold a command.
    @Test
    void warmupsAndCooldowns() {
        // Ida is not op, so her teleports go through the warm-up and the cooldown.
        mc.run("@join Ida", "@wait 20", "@perm Ida allium.tppos true", "@perm Ida allium.top true");
        assertSaid(mc.run("@as Ida /tppos 600 -60 600", "@move Ida 2 -60 2").since(),
                "[Ida] (actionbar) Teleporting in 1s.", "[Ida] [Allium] Teleport cancelled: movement");
        mc.run("@as Ida /tppos 600 -60 600").expect("[Ida] [Allium] Teleported to 600.5");
        mc.run("@wait 5", "@place Ida 600 -50 600 STONE");
        // Stone at y -50 makes /top land at -49, and the second /top within the 60 s cooldown is
        // refused.
        mc.run("@as Ida /top").expect("[Ida] [Allium] Teleported to 600.5, -49.0, 600.5");
        assertSaid(mc.run("@wait 5", "@as Ida /top").since(), "[Ida] [Allium] Please wait");
        mc.run("@join Joe op", "@wait 20");
        // Joe is op, so no warm-up countdown appears in his action bar.
        assertNotSaid(mc.run("@as Joe /tppos 610 -60 610").expect("[Joe] [Allium] Teleported to 610.5").since(), "[Joe] (actionbar)");
        mc.run("@quit Ida", "@quit Joe");
    }

    // Rules: an unsafe destination is moved to the nearest safe spot, or refused when none is near.
    @Test
    void safeDestinationSearch() {
        mc.run("@join Kim", "@wait 20", "@perm Kim allium.tppos true",
                "@place Kim 700 -60 700 STONE", "@place Kim 700 -59 700 STONE");
        // 700,-60,700 and the block above it are stone, so the player is placed in the next cell
        // along x, at 699.5, -60.0, 700.5.
        mc.run("@as Kim /tppos 700 -60 700").expect("[Kim] [Allium] Teleported to 699.5, -60.0, 700.5");
        // At y 200 the search finds no safe spot near enough, so the teleport is refused.
        assertSaid(mc.run("@wait 5", "@as Kim /tppos 700 200 700").expect("unsafe").since(),
                "[Kim] [Allium] That teleport destination is unsafe.");
        mc.run("@quit Kim");
    }
}
