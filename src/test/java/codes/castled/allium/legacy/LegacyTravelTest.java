package codes.castled.allium.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** Teleport jobs of the legacy runtime at 1.16.5: homes, warps, spawn, requests, admin teleports and the rest. */
class LegacyTravelTest extends LegacyStandIn {

    static Location at(String player) {
        return server.server().getPlayerExact(player).getLocation();
    }

    @Test
    void homesAreSetVisitedAndDeleted() {
        join("Hana op");
        List<String> out = as("Hana", "/sethome base", "/tppos 50 4 50", "/home base", "/delhome base", "/homes");
        assertSaid(out, "Set the home base.", "Teleported to base.", "Deleted the home base.");
        assertEquals(0, at("Hana").getBlockX());
    }

    @Test
    void warpsAndSpawn() {
        join("Walt op");
        List<String> out = as("Walt", "/tppos 20 4 20", "/setwarp shop", "/warps", "/tppos 0 4 0", "/warp shop");
        assertSaid(out, "Warp 'shop' set.", "Warps: shop", "Warped to 'shop'.");
        assertEquals(20, at("Walt").getBlockX());
        out = as("Walt", "/setspawn", "/tppos -30 4 -30", "/spawn", "/delwarp shop");
        assertSaid(out, "Server spawn set.", "Teleported to spawn.", "Warp 'shop' deleted.");
        assertEquals(20, at("Walt").getBlockX());
    }

    @Test
    void teleportRequestsAreAcceptedDeniedAndCancelled() {
        join("Tara allium.tpa allium.tpahere allium.tpacancel", "Toby allium.tpaccept allium.tpdeny");
        run("@move Toby 40 4 40");
        List<String> out = as("Tara", "/tpa Toby");
        out.addAll(as("Toby", "/tpaccept"));
        assertSaid(out, "[Toby] [Allium] Tara wants to teleport to you.", "[Tara] [Allium] Teleported to Toby.");
        assertEquals(40, at("Tara").getBlockX());
        out = as("Tara", "/tpahere Toby");
        out.addAll(as("Toby", "/tpdeny"));
        assertSaid(out, "[Tara] [Allium] Toby denied your teleport request.");
        out = as("Tara", "/tpa Toby", "/tpacancel");
        out.addAll(as("Toby", "/tpaccept"));
        assertNotSaid(out, "Teleported to Toby");
    }

    @Test
    void adminTeleports() {
        join("Ada op", "Abe");
        List<String> out = as("Ada", "/tppos 100 70 100", "/tphere Abe");
        assertSaid(out, "Teleported to 100.0, 70.0, 100.0 in world.", "Teleported Abe to you.");
        assertEquals(100, at("Abe").getBlockX());
        out = as("Ada", "/tppos 0 4 0", "/tp Abe", "/tppos 5 4 5", "/tpo Abe", "/tppos 7 4 7", "/tpall");
        assertSaid(out, "Teleported to Abe.", "Forced teleport to Abe.", " player(s) to Ada.");
        assertEquals(7, at("Abe").getBlockX());
        out = as("Ada", "/back");
        assertSaid(out, "Returned to your previous location.");
        assertEquals(100, at("Ada").getBlockX());
    }

    @Test
    void topBottomJumpWorldAndBed() {
        join("Vic op");
        run("@place Vic 60 10 60 STONE", "@place Vic 63 5 60 STONE");
        List<String> out = as("Vic", "/tppos 60 4 60", "/top");
        assertSaid(out, "Teleported to the highest surface block.");
        assertEquals(11, at("Vic").getBlockY());
        out = as("Vic", "/bottom");
        assertSaid(out, "Teleported to the lowest safe spot.");
        assertEquals(4, at("Vic").getBlockY());
        Location east = new Location(server.server().getWorld("world"), 60.5, 4, 60.5, -90, 0);
        server.server().getScheduler().runTask(server.server().getPluginManager().getPlugin("Allium"),
                () -> server.server().getPlayerExact("Vic").teleport(east));
        run("@wait 2");
        out = as("Vic", "/jump");
        assertSaid(out, "[Vic] [Allium]");
        assertEquals(63, at("Vic").getBlockX());
        out = as("Vic", "/world world_nether");
        assertSaid(out, "Teleported to world 'world_nether'.");
        assertEquals("world_nether", at("Vic").getWorld().getName());
        out = as("Vic", "/bed");
        assertSaid(out, "You have no bed spawn set.");
        server.player("Vic").setBedSpawnLocation(new Location(server.server().getWorld("world"), 9, 4, 9));
        out = as("Vic", "/bed");
        assertEquals(9, at("Vic").getBlockX());
    }

    @Test
    void companionsOfflineSpectateAndRandomTeleport() {
        join("Pia op", "Pat");
        as("Pia", "/tppos 80 4 80", "/spawnmob wolf");
        String wolf = newest("WOLF");
        List<String> out = run("@tame Pia " + wolf, "@as Pia /tppet", "@useentity Pia " + wolf, "@as Pia /tppos 90 4 90", "@wait 3");
        assertSaid(out, "Pet selection enabled. Right-click to select.", "[Pia] [Allium] Selected WOLF.",
                "Teleported 1 selected companion(s); selection disabled.");
        assertSaid(run("@entities"), "WOLF#" + wolf + " world 90.0 4.0 90.0");
        out = as("Pia", "/tpent");
        assertSaid(out, "Entity selection enabled. Right-click to select.");
        run("@move Pat 33 4 33", "@quit Pat");
        out = as("Pia", "/tpoffline Pat");
        assertSaid(out, "Teleported to Pat's last saved logout location.");
        assertEquals(33, at("Pia").getBlockX());
        join("Pat");
        out = as("Pia", "/spectate Pat");
        assertSaid(out, "Now spectating Pat.");
        out = as("Pia", "/gamemode survival", "/tppos 1000 4 1000", "/settpr", "/rtp");
        assertSaid(out, "Set RTP center for world 'world'.", "Randomly teleported to ");
        assertEquals(4, at("Pia").getBlockY());
    }
}
