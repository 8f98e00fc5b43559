/*
 * Checks teleport commands on the 1.16.5 runtime: homes, warps, spawn, requests, admin teleports,
 * surface and line-of-sight moves, worlds, beds, companions, offline players, spectating and
 * random teleport. Tests share one harness, and each asserts block coordinates read through the at
 * helper. Moves go through harness directives or commands, and the one direct teleport is
 * scheduled on the server's scheduler and followed by a wait. The expected coordinates follow from
 * where earlier steps placed players, blocks and points.
 */
package codes.castled.allium.legacy;

import static codes.castled.allium.StandInHarness.assertNotSaid;
import static codes.castled.allium.StandInHarness.assertSaid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import codes.castled.allium.StandInHarness;
import java.util.List;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Teleport jobs of the legacy runtime at 1.16.5: homes, warps, spawn, requests, admin teleports and the rest. */
class LegacyTravelTest {

    @RegisterExtension
    static final StandInHarness s = StandInHarness.at("1.16.5-R0.1-SNAPSHOT");

    /**
     * Returns the live location of an online player; an offline name gives null from
     * getPlayerExact, so the call fails.
     */
    static Location at(String player) {
        return s.server.server().getPlayerExact(player).getLocation();
    }

    @Test
    void homesAreSetVisitedAndDeleted() {
        s.join("Hana op");
        List<String> out = s.as("Hana", "/sethome base", "/tppos 50 4 50", "/home base", "/delhome base", "/homes");
        assertSaid(out, "Set the home base.", "Teleported to base.", "Deleted the home base.");
        // The home was set at the join point, so returning to it leaves Hana at block X 0.
        assertEquals(0, at("Hana").getBlockX());
    }

    @Test
    void warpsAndSpawn() {
        s.join("Walt op");
        List<String> out = s.as("Walt", "/tppos 20 4 20", "/setwarp shop", "/warps", "/tppos 0 4 0", "/warp shop");
        assertSaid(out, "Warp 'shop' set.", "Warps: shop", "Warped to 'shop'.");
        assertEquals(20, at("Walt").getBlockX());
        // Spawn is set at x 20, where the warp left Walt, so /spawn from -30 brings him back to
        // 20.
        out = s.as("Walt", "/setspawn", "/tppos -30 4 -30", "/spawn", "/delwarp shop");
        assertSaid(out, "Server spawn set.", "Teleported to spawn.", "Warp 'shop' deleted.");
        assertEquals(20, at("Walt").getBlockX());
    }

    @Test
    void teleportRequestsAreAcceptedDeniedAndCancelled() {
        s.join("Tara allium.tpa allium.tpahere allium.tpacancel", "Toby allium.tpaccept allium.tpdeny");
        // Toby is moved to x 40 first, so accepting Tara's request puts her at 40.
        s.out("@move Toby 40 4 40");
        List<String> out = s.as("Tara", "/tpa Toby");
        out.addAll(s.as("Toby", "/tpaccept"));
        assertSaid(out, "[Toby] [Allium] Tara wants to teleport to you.", "[Tara] [Allium] Teleported to Toby.");
        assertEquals(40, at("Tara").getBlockX());
        out = s.as("Tara", "/tpahere Toby");
        out.addAll(s.as("Toby", "/tpdeny"));
        assertSaid(out, "[Tara] [Allium] Toby denied your teleport request.");
        // The request is cancelled before Toby accepts, so nothing teleports Tara.
        out = s.as("Tara", "/tpa Toby", "/tpacancel");
        out.addAll(s.as("Toby", "/tpaccept"));
        assertNotSaid(out, "Teleported to Toby");
    }

    @Test
    void adminTeleports() {
        s.join("Ada op", "Abe");
        // /tphere brings Abe to Ada's position at x 100.
        List<String> out = s.as("Ada", "/tppos 100 70 100", "/tphere Abe");
        assertSaid(out, "Teleported to 100.0, 70.0, 100.0 in world.", "Teleported Abe to you.");
        assertEquals(100, at("Abe").getBlockX());
        // Ada reaches x 100 by /tp and by /tpo, since Abe is there; /tpall then pulls Abe to x 7.
        out = s.as("Ada", "/tppos 0 4 0", "/tp Abe", "/tppos 5 4 5", "/tpo Abe", "/tppos 7 4 7", "/tpall");
        assertSaid(out, "Teleported to Abe.", "Forced teleport to Abe.", " player(s) to Ada.");
        assertEquals(7, at("Abe").getBlockX());
        out = s.as("Ada", "/back");
        assertSaid(out, "Returned to your previous location.");
        // Ada's last teleport was from x 100 to x 7, so /back returns her to 100.
        assertEquals(100, at("Ada").getBlockX());
    }

    @Test
    void topBottomJumpWorldAndBed() {
        s.join("Vic op");
        // Stone blocks go at y 10 above the start column and at y 5 three blocks east of it.
        s.out("@place Vic 60 10 60 STONE", "@place Vic 63 5 60 STONE");
        List<String> out = s.as("Vic", "/tppos 60 4 60", "/top");
        assertSaid(out, "Teleported to the highest surface block.");
        // The highest block in the column is the stone at y 10, so /top puts Vic at y 11.
        assertEquals(11, at("Vic").getBlockY());
        out = s.as("Vic", "/bottom");
        assertSaid(out, "Teleported to the lowest safe spot.");
        assertEquals(4, at("Vic").getBlockY());
        // A yaw of -90 faces the positive X direction, toward the stone at x 63.
        Location east = new Location(s.server.server().getWorld("world"), 60.5, 4, 60.5, -90, 0);
        // The teleport runs as a task on the server's scheduler, and the wait that follows comes
        // before /jump.
        s.server.server().getScheduler().runTask(s.server.server().getPluginManager().getPlugin("Allium"),
                () -> s.server.server().getPlayerExact("Vic").teleport(east));
        s.out("@wait 2");
        out = s.as("Vic", "/jump");
        assertSaid(out, "[Vic] [Allium]");
        // Facing east, /jump lands on the line toward the stone at x 63.
        assertEquals(63, at("Vic").getBlockX());
        out = s.as("Vic", "/world world_nether");
        assertSaid(out, "Teleported to world 'world_nether'.");
        assertEquals("world_nether", at("Vic").getWorld().getName());
        out = s.as("Vic", "/bed");
        assertSaid(out, "You have no bed spawn set.");
        // The bed spawn is set directly on the player, so the next /bed has a target at x 9.
        s.server.player("Vic").setBedSpawnLocation(new Location(s.server.server().getWorld("world"), 9, 4, 9));
        out = s.as("Vic", "/bed");
        assertEquals(9, at("Vic").getBlockX());
    }

    @Test
    void companionsOfflineSpectateAndRandomTeleport() {
        s.join("Pia op", "Pat");
        s.as("Pia", "/tppos 80 4 80", "/spawnmob wolf");
        // The newest WOLF entity's id is used for the taming and selection directives that follow.
        String wolf = s.newest("WOLF");
        // The wolf is tamed and selected, Pia moves to x 90, and the wait comes before the entity
        // listing is checked.
        List<String> out = s.out("@tame Pia " + wolf, "@as Pia /tppet", "@useentity Pia " + wolf, "@as Pia /tppos 90 4 90", "@wait 3");
        assertSaid(out, "Pet selection enabled. Right-click to select.", "[Pia] [Allium] Selected WOLF.",
                "Teleported 1 selected companion(s); selection disabled.");
        // The selected wolf has followed Pia to 90 4 90.
        assertSaid(s.out("@entities"), "WOLF#" + wolf + " world 90.0 4.0 90.0");
        out = s.as("Pia", "/tpent");
        assertSaid(out, "Entity selection enabled. Right-click to select.");
        // Pat logs out at x 33, which /tpoffline uses as the target.
        s.out("@move Pat 33 4 33", "@quit Pat");
        out = s.as("Pia", "/tpoffline Pat");
        assertSaid(out, "Teleported to Pat's last saved logout location.");
        assertEquals(33, at("Pia").getBlockX());
        s.join("Pat");
        out = s.as("Pia", "/spectate Pat");
        assertSaid(out, "Now spectating Pat.");
        // The random teleport centre is set at 1000 1000, and the landing spot is checked at
        // height 4.
        out = s.as("Pia", "/gamemode survival", "/tppos 1000 4 1000", "/settpr", "/rtp");
        assertSaid(out, "Set RTP center for world 'world'.", "Randomly teleported to ");
        assertEquals(4, at("Pia").getBlockY());
    }
}
