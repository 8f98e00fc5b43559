/*
 * Exercises the tool system on one shared server, loaded together with the GriefPrevention,
 * GPExpansion and LuckPerms plug-ins. The op Boss joins once and stays for the whole class, so
 * each test that hands Boss an item clears Boss's inventory before it finishes. Tests add players
 * of their own, build blocks in their own coordinate area, issue commands and simulated actions,
 * and check the chat, log and state lines that come back. One test registers a listener for the
 * plug-in's own event, and it always removes that listener again so later tests are not affected.
 */
package codes.castled.allium.tool;

import static codes.castled.allium.StandInHarness.id;
import static codes.castled.allium.StandInHarness.assertNotSaid;
import static codes.castled.allium.StandInHarness.assertSaid;

import codes.castled.allium.StandInHarness;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import java.util.List;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Powertools, vouchers, handcuffs, the shipped tools, creative restrictions and claim protection,
 * through the plug-in running in the stand-in server with GriefPrevention, GPExpansion and
 * LuckPerms stand-ins.
 */
class ToolJobsTest {

    @TempDir
    static Path folder;
    @AutoClose
    static StandInHarness mc;

    @BeforeAll
    static void start() {
        // The second argument names the plug-ins loaded next to Allium, and null leaves the
        // configuration unchanged.
        mc = StandInHarness.start(folder, "GriefPrevention,GPExpansion,LuckPerms", null);
        // Boss joins here, before any test, and every test below relies on that player being
        // present.
        mc.run("@join Boss op", "@wait 20");
    }

    private static List<String> entities() {
        // Returns the lines of the entity dump, in the form id reads.
        return mc.run("@entities").since();
    }

    // Rules: a definition is checked whole at load, every fault named, and a good one loads.
    @Test
    void toolDefinitionsAreParsedOnLoad() throws Exception {
        // The server log since start must show the three tools shipped with the plug-in enabled,
        // and no tool reported as invalid.
        List<String> log = mc.server.output();
        assertSaid(log, "Phantom Obliterator enabled", "Lazy Axe enabled", "Mob Disarmer enabled");
        assertNotSaid(log, "is invalid");
        // This file breaks three rules at once, and the reload below has to name all three faults,
        // not only the first.
        Files.writeString(folder.resolve("plugins/Allium/tools/broken.yml"), """
                schema: 2
                id: Broken Tool
                behavior: allium:nothing
                """);
        Files.writeString(folder.resolve("plugins/Allium/tools/wand.yml"), """
                schema: 1
                id: allium:wand
                behavior: allium:powertool
                item:
                  material: blaze_rod
                bindings:
                  right:
                    actions:
                      - type: message
                        value: 'Zap {player}'
                """);
        // Reloading reads both new files, so the valid wand becomes available while broken.yml is
        // only reported.
        assertSaid(mc.run("@as Boss /pt reload").since(), "tools/broken.yml is invalid", "broken.yml: schema: must be 1",
                "broken.yml: id: must be allium:<name>", "broken.yml: behavior: unknown behavior 'allium:nothing'");
        assertSaid(mc.run("@as Boss /pt list").since(), "wand", "handcuffs");
        // {player} in the message action is replaced by the name of the user.
        assertSaid(mc.run("@as Boss /pt get wand", "@use Boss").since(), "[Boss] Zap Boss");
        mc.run("@as Boss /clear", "@as Boss /clear");
    }

    @Test
    void powertoolsAreBoundSavedGivenAndToggled() {
        // Pia is not op and gets only the powertool permission, enough to receive a saved tool.
        mc.run("@join Pia", "@wait 20", "@give Pia DIAMOND_SWORD", "@perm Pia allium.powertool true");
        mc.run("@give Boss DIAMOND_SWORD");
        // The actions are numbered in the order they were added to the right-click binding, so the
        // message is #2.
        assertSaid(mc.run("@as Boss /pt add console say hello {player}", "@as Boss /pt add message Hi {player}",
                "@as Boss /pt cooldown 5s", "@as Boss /pt info").since(),
                "Added action #1 to right: console: say hello {player}", "Set cooldown (right) to 5s", "2. message: Hi {player}");
        // The second use falls inside the 5 s cooldown and is refused with a recharging notice,
        // not run.
        assertSaid(mc.run("@use Boss", "@wait 5", "@use Boss").since(), "[CONSOLE] hello Boss", "[Boss] Hi Boss", "[Boss] Recharging:");
        assertSaid(mc.run("@as Boss /pt save greeter", "@as Boss /pt give Pia greeter", "@as Boss /pt disable greeter").since(),
                "Saved the powertool greeter to tools/greeter.yml.", "[Pia] [Allium] You received 1x greeter.", "Disabled the powertool greeter.");
        // Toggling switches powertools off for Boss alone, and the @use between the two toggles
        // runs no action.
        assertSaid(mc.run("@as Boss /pt enable greeter", "@as Boss /pt toggle", "@use Boss", "@as Boss /pt toggle").since(),
                "Enabled the powertool greeter.", "Powertools disabled for you.", "Powertools enabled for you.");
        assertSaid(mc.run("@as Boss /pt remove", "@as Boss /pt clear", "@as Boss /pt delete greeter").since(),
                "Removed the right binding.", "Removed the powertool from the held item.", "Deleted the powertool greeter.");
        mc.run("@as Boss /clear", "@as Boss /clear", "@quit Pia");
    }

    @Test
    void vouchersGrantThroughThePermissionPlugin() {
        mc.run("@join Val", "@wait 20", "@give Boss PAPER");
        // The grant action with one consumed use makes a single-use item, and saving it as
        // voucher_fly lists and gives it as "fly".
        assertSaid(mc.run("@as Boss /pt add grant allium.fly", "@as Boss /pt uses 1 --consume true",
                "@as Boss /pt save voucher_fly", "@as Boss /voucher list", "@as Boss /voucher give Val fly").since(),
                "- fly: paper", "[Val] [Allium] You received 1x paper.");
        // Use needs allium.tool.<id>.use, the same node pattern the handcuffs, lazy_axe and
        // mob_disarmer tests grant.
        mc.run("@perm Val allium.tool.voucher_fly.use true");
        // The permission is set through LuckPerms, whose log line names the tool and the user.
        assertSaid(mc.run("@use Val").expect("[Val] [Allium] You were granted allium.fly.").since(),
                "(luckperms log) Allium powertool allium:voucher_fly -> user Val: permission set allium.fly true");
        // The voucher had one use with consumption on, so Val's hand is empty afterwards.
        assertSaid(List.of(mc.run("@state Val").since().toString()), "hand=AIR");
        mc.run("@as Boss /clear", "@as Boss /clear", "@quit Val");
    }

    @Test
    void handcuffsRestrainAndClaimHandcuffsBan() {
        mc.run("@join Cop", "@join Rex", "@join Kay", "@join Sam", "@wait 20", "@perm Cop allium.tool.handcuffs.use true",
                "@perm Kay allium.tool.claim_handcuffs.use true", "@as Boss /pt give Cop handcuffs");
        // Restraining puts Rex on Cop as a rider, as the state line that follows shows.
        assertSaid(mc.run("@useentity Cop Rex").since(), "[Cop] [Allium] You restrained Rex.", "[Rex] (title) RESTRAINED");
        assertSaid(mc.run("@state Rex").since(), "riding=Cop");
        assertSaid(mc.run("@as Boss /unrestrain Rex", "@state Rex").since(), "[Rex] [Allium] You were released by Boss.");
        assertNotSaid(mc.run("@state Rex").since(), "riding=");
        // The claim spans 900 to 920, so Kay at 910 and Sam at 911 both stand inside it.
        mc.run("@as Boss /pt give Kay claim_handcuffs", "@claim Kay 900 900 920 920", "@move Kay 910 -60 910", "@move Sam 911 -60 910");
        assertSaid(mc.run("@useentity Kay Sam").since(), "[Kay] [Allium] You restrained Sam.");
        // Damage dealt by the carrier inside the carrier's claim ends in a claim ban for the
        // restrained player.
        assertSaid(mc.run("@damage Sam 1 ENTITY_ATTACK Kay").expect("Kay claim-banned Sam from claim").since(),
                "[Sam] You are banned from Kay's claim.");
        // After the ban, Sam is no longer at the spot inside the claim.
        assertNotSaid(mc.run("@state Sam").since(), "world 911");
        mc.run("@quit Cop", "@quit Rex", "@quit Kay", "@quit Sam");
    }

    @Test
    void restrainedPlayersFollowTheirCarrierToAnotherWorld() {
        mc.run("@join Ike op", "@join Jon", "@wait 20", "@as Boss /pt give Ike handcuffs");
        assertSaid(mc.run("@useentity Ike Jon").since(), "[Ike] [Allium] You restrained Jon.");
        // The restrained rider travels with the carrier, and Jon is still riding Ike in the
        // nether.
        mc.run("@as Ike /world world_nether").expect("Teleported to the world world_nether.");
        assertSaid(mc.run("@state Jon").since(), "riding=Ike");
        assertSaid(mc.run("@as Boss /unrestrain Jon").since(), "[Jon] [Allium] You were released by Boss.");
        mc.run("@quit Ike", "@quit Jon");
    }

    @Test
    void powertoolCooldownsKeepTheirMilliseconds() {
        mc.run("@join Lou op", "@wait 20", "@give Lou STICK");
        // A 1500 ms cooldown is shown as 1s500ms, not rounded to whole seconds.
        assertSaid(mc.run("@as Lou /pt add message Tap {player}", "@as Lou /pt cooldown 1500ms", "@as Lou /pt info").since(),
                "cd=1s500ms/player", "1. message: Tap {player}");
        mc.run("@quit Lou");
    }

    @Test
    void shippedToolsFellDisarmAndObliterate() {
        mc.run("@join Tia", "@wait 20", "@as Boss /pt give Tia lazy_axe", "@perm Tia allium.tool.lazy_axe.use true");
        // Four oak logs from y -60 to -57, capped by five leaves around and above the top log,
        // form a natural tree.
        for (int y = -60; y <= -57; y++) mc.run("@place Boss 1003 " + y + " 1003 OAK_LOG");
        for (String leaf : List.of("1002 -57 1003", "1004 -57 1003", "1003 -57 1002", "1003 -57 1004", "1003 -56 1003")) {
            mc.run("@place Boss " + leaf + " OAK_LEAVES");
        }
        mc.run("@place Boss 1010 -60 1010 OAK_LOG");
        // Breaking the bottom log fells the trunk up to the top log at y -57.
        assertSaid(mc.run("@break Tia 1003 -60 1003", "@wait 10").since(), "Tia broke OAK_LOG at world 1003 -57 1003");
        // A lone log with no leaves is not a tree, so breaking it fells nothing above it.
        assertNotSaid(mc.run("@break Tia 1010 -60 1010", "@wait 10").since(), "Tia broke OAK_LOG at world 1010 -59 1010");
        mc.run("@join Uri", "@wait 20", "@perm Uri allium.tool.mob_disarmer.use true", "@as Boss /pt give Uri mob_disarmer",
                "@move Uri 1000 -60 1000", "@as Boss /tppos 1000 -60 1000", "@wait 5",
                "@as Boss /spawnmob zombie:ironsword 1 Uri", "@as Boss /spawnmob phantom 2 Boss");
        // The zombie spawned with an iron sword loses exactly that one item.
        assertSaid(mc.run("@useentity Uri " + id(entities(), "ZOMBIE")).since(), "[Uri] [Allium] Disarmed Zombie: 1 item(s) removed");
        // Both phantoms spawned near Boss are removed, and none are left in the entity dump.
        assertSaid(mc.run("@as Boss /pt get phantom_obliterator", "@use Boss").since(), "[Boss] [Allium] Obliterated 2 phantom(s).");
        assertNotSaid(entities(), "PHANTOM");
        mc.run("@as Boss /clear", "@as Boss /clear", "@quit Tia", "@quit Uri");
    }

    @Test
    void claimsAndCheckEventListenersProtectMobsAndPlaces() throws Exception {
        // Una has the disarmer permission but no trust in Boss's claim, which covers 1100 to 1120.
        mc.run("@join Una", "@wait 20", "@perm Una allium.tool.mob_disarmer.use true", "@claim Boss 1100 1100 1120 1120",
                "@as Boss /tppos 1110 -60 1110", "@wait 5", "@as Boss /spawnmob zombie:ironsword 1 Boss",
                "@as Boss /pt give Una mob_disarmer", "@move Una 1110 -60 1111");
        assertSaid(mc.run("@useentity Una " + id(entities(), "ZOMBIE")).since(),
                "[Una] [Allium] You cannot disarm mobs here: You don't have inventory permission in this claim.");
        // The location is centred on Boss at 1110, 1110, and a range of 8 keeps every candidate
        // between 1102 and 1118, inside the claim, so no spot is allowed.
        mc.run("@as Boss /settpr claimed center", "@as Boss /settpr claimed maxrange 8");
        mc.run("@as Boss /rtp claimed Una").expect("[Una] [Allium] No safe spot was found");
        // Outside claims, another plug-in's listener of AlliumProtectionCheckEvent has the last word.
        Server server = mc.server.server();
        Plugin allium = server.getPluginManager().getPlugin("Allium");
        // The event class is loaded through the plug-in's own class loader, because the type the
        // listener registers for must be the one the plug-in fires.
        @SuppressWarnings("unchecked")
        Class<? extends Event> check = (Class<? extends Event>) allium.getClass().getClassLoader()
                .loadClass("codes.castled.allium.protection.AlliumProtectionCheckEvent");
        Listener veto = new Listener() {};
        // The veto is owned by the Allium plug-in and cancels every check it receives.
        server.getPluginManager().registerEvent(check, veto, EventPriority.NORMAL,
                (listener, event) -> ((Cancellable) event).setCancelled(true), allium);
        // 1200, 1300 is outside any claim, so only the vetoing listener can refuse the disarm.
        try {
            mc.run("@as Boss /tppos 1200 -60 1300", "@wait 5", "@as Boss /spawnmob zombie:ironsword 1 Boss", "@move Una 1200 -60 1301");
            List<String> out = mc.run("@useentity Una " + id(entities(), "ZOMBIE")).since();
            assertSaid(out, "[Una] [Allium] You cannot disarm mobs here");
            assertNotSaid(out, "Disarmed");
        } finally {
            // Unregistering in finally keeps the veto from leaking into later tests on the shared
            // server.
            HandlerList.unregisterAll(veto);
            mc.run("@quit Una");
        }
    }

    @Test
    void toolCarriersStayOutOfFurnaces() {
        // Using the furnace block opens its inventory for Fin, who holds the lazy axe and three
        // coal.
        mc.run("@join Fin", "@wait 20", "@as Boss /pt give Fin lazy_axe", "@give Fin COAL 3",
                "@place Boss 1200 -60 1200 FURNACE", "@useblock Fin 1200 -60 1200");
        // After shift-clicking both slots only the axe is left, so the coal went into the furnace
        // while the tool stayed with Fin.
        assertSaid(mc.run("@click Fin 30 SHIFT_LEFT", "@click Fin 31 SHIFT_LEFT", "@state Fin").since(), "items=[IRON_AXEx1]");
        mc.run("@quit Fin");
    }

    @Test
    void creativeManagerRestrictsAndGrantsFlags() {
        // Gil gets creative through membership of the builders group, with no creative flags yet.
        mc.run("@join Gil", "@wait 20", "@lp group builders permission set allium.seen true", "@lp user Gil parent add builders", "@as Boss /gamemode creative Gil", "@wait 5");
        assertSaid(mc.run("@place Gil 1300 -60 1300 STONE").since(), "Gil could not place STONE at world 1300 -60 1300 (cancelled)");
        // Commands without @as are sent from the console.
        assertSaid(mc.run("cm active").since(), "Restricted creative active (LuckPerms): Gil");
        mc.run("cm group builders add place").expect("Gave place to group builders.");
        // Once the group is given the place flag, stone is allowed but TNT is still refused.
        assertSaid(mc.run("@wait 5", "@place Gil 1300 -60 1300 STONE", "@place Gil 1301 -60 1300 TNT").since(),
                "Gil placed STONE at world 1300 -60 1300", "Gil could not place TNT at world 1301 -60 1300 (cancelled)");
        mc.run("@as Boss /cm player Gil add blacklist").expect("Gave blacklist to player Gil.");
        // A flag can also be given to one player directly, and the check reports it as allowed.
        assertSaid(mc.run("@wait 5", "@as Boss /cm player Gil check blacklist").expect("- blacklist: allowed").since(), "Creative flags of player Gil");
        mc.run("@quit Gil");
    }

    @Test
    void restrictedCreativePlacesAHeldBlockWithThePlaceFlagAlone() {
        // Hal holds only the creative place permission, which is enough to place the held stone.
        mc.run("@join Hal", "@wait 20", "@perm Hal allium.gamemode.creative.place true", "@as Boss /gamemode creative Hal", "@give Hal STONE", "@wait 5");
        assertSaid(mc.run("@place Hal 1310 -60 1310 STONE").since(), "Hal placed STONE at world 1310 -60 1310");
        mc.run("@quit Hal");
    }
}
