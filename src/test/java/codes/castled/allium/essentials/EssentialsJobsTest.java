/*
 * Drives the essentials commands through one shared test server. Lines prefixed @as run as a
 * player, and bare lines run from the console. An op player and a player without op join once in
 * start() and persist through every test. Each test sends a batch with run() and matches reply
 * fragments with expect() or said(). Some tests restore the state they change, such as game mode
 * and flight, so later tests begin alike. Config edits before start shorten explosion
 * regeneration, let player-placed ores count for x-ray, and start the broadcast timer.
 */
package codes.castled.allium.essentials;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The essentials commands, from players (op, and not op with @perm) and the console. */
class EssentialsJobsTest {

    @TempDir
    static Path folder;
    @AutoClose
    static StandInHarness server;

    @BeforeAll
    static void start() {
        // A 0.5 second delay lets the crater test see blocks return after a 40 tick wait.
        StandInHarness.edit(folder, "explosions.yml", StandInHarness.replace("delay-seconds: 5.0", "delay-seconds: 0.5"));
        // The x-ray test mines ores a player placed, which would not count otherwise.
        StandInHarness.edit(folder, "xray.yml", StandInHarness.replace("ignore-player-placed: true", "ignore-player-placed: false"));
        // Broadcasts every 10 seconds let the broadcast test catch a tip from the timer.
        server = StandInHarness.start(folder, "", StandInHarness.replace("broadcasts:\n  enabled: false\n  interval-seconds: 300",
                "broadcasts:\n  enabled: true\n  interval-seconds: 10"));
        server.join("Alice op", "Bob");
    }

    @Test
    void playerStateCommands() {
        // Fragments are matched, not whole lines; the depth reply at y -60 says 123 blocks, so sea
        // level here is 63.
        server.run("@as Alice /heal Bob", "@as Alice /feed", "@as Alice /god", "@as Alice /fly",
                "@as Alice /gamemode creative", "@as Alice /gm survival Bob", "@as Alice /speed 3", "@as Alice /scale 2", "@as Alice /nv",
                "@as Alice /ext", "@as Alice /burn Bob 5", "@as Alice /depth", "@as Alice /ice", "@as Alice /rest", "@as Alice /ping",
                "@as Alice /coords", "@as Alice /compass", "@as Alice /glow red", "@as Alice /pvp", "@as Alice /toggleslowfall",
                "heal Bob", "gamemode creative Bob", "@state Alice", "@state Bob")
                .expect("[Alice] [Allium] Healed Bob.", "[Bob] [Allium] You have been healed.", "[Alice] [Allium] You have been fed.",
                "God mode enabled for Alice.", "Gamemode set to Creative.", "[Bob] [Allium] Gamemode set to Survival.",
                "Fly mode enabled for Alice.", "Fly speed set to 3.", "Set Alice's scale to 2.", "Night vision enabled for Alice.",
                "You were extinguished.", "Set Bob on fire for 5 seconds.", "You are 123 block(s) below sea level.",
                "You feel a sudden chill.", "phantoms will leave you alone", "Your ping: ", "You are in world at 0, -60, 0",
                "You are facing south", "You now glow red.", "PvP disabled.", "Slow fall protection",
                "[Allium] Healed Bob.", "[Bob] [Allium] Gamemode set to Creative.",
                "mode=CREATIVE fly=true/true", "flyspeed=0.3", "effects=[night_vision", "(state Bob) world 0.5 -60.0 0.5 health=20.0");
        // Puts both players back in survival and turns the op's flight off, so later tests start
        // the same.
        server.run("@as Alice /gamemode survival", "@as Alice /fly", "gamemode survival Bob");
    }

    @Test
    void timedFlightForAPlayerWithoutOpRunsOut() {
        server.said("@as Alice /fly Bob add 2s", "Your timed flight is now 2s.");
        // The first /fly is refused for lack of allium.tfly; after @perm grants it, the 2 seconds
        // of timed flight start and run out.
        server.run("@as Bob /fly", "@perm Bob allium.tfly true", "@as Bob /fly", "@state Bob")
                .expect("[Bob] I'm sorry, but you do not have permission", "[Bob] [Allium] Timed flight on: 2s left.", "fly=true/",
                        "[Bob] [Allium] Your timed flight has run out.");
        // Removes the permission again so other tests see the player without it.
        server.run("@perm Bob allium.tfly unset");
    }

    @Test
    void itemCommands() {
        // Each /clear is sent twice because clearing must be confirmed by repeating it. /more
        // fills the held diamonds to 64, and 64 diamonds plus 18 iron condense into 7 + 2 = 9
        // blocks. The first /repair is refused because the new sword is undamaged.
        server.run("@as Alice /clear", "@as Alice /clear", "@give Alice DIAMOND_SWORD 1", "@as Alice /enchant sharpness 3",
                "@as Alice /itemflag hide enchants", "@as Alice /rename &aBlade", "@as Alice /lore add &7Sharp", "@as Alice /itemdb",
                "@as Alice /repair", "@as Alice /hat", "@give Alice DIAMOND 3", "@as Alice /more", "@give Alice IRON_INGOT 18",
                "@as Alice /condense", "@as Alice /skull Bob", "@as Alice /xp set Alice 100", "@as Alice /xpbottle 10", "@as Alice /xp",
                "@as Alice /unlimited stone", "@as Alice /potion", "@state Alice")
                .expect("Applied Sharpness 3 to Alice's Diamond Sword.", "Tooltip enchants hidden.", "Renamed Diamond Sword to Blade.",
                "Added lore line 1 to Blade.", "Enchantments: sharpness:3", "Hold a damaged item to repair.", "You are now wearing Blade.",
                "Filled your held stack to 64.", "Condensed items into 9 block(s).", "Gave Alice the head of Bob.",
                "Alice now has 100 experience points (level 7).", "Created an XP bottle for 10 XP.", "stone is now unlimited for Alice.",
                "Available potion effects: absorption", "IRON_BLOCKx2", "DIAMOND_BLOCKx7", "PLAYER_HEADx1", "EXPERIENCE_BOTTLEx1");
        // The second /clearinventory confirms the first; the target's inventory is already empty,
        // so 0 items are cleared.
        server.run("@as Alice /clear", "@as Alice /clear", "@give Alice POTION 1", "@as Alice /potion effect:speed power:1 duration:60",
                "@as Alice /clear", "@as Alice /clear", "@give Alice FIREWORK_ROCKET 1", "@as Alice /firework power 2",
                "@as Alice /firework color:red shape:star", "@as Alice /clear", "@as Alice /clear", "@give Alice WRITABLE_BOOK 1",
                "@as Alice /book sign", "@as Alice /clear", "@as Alice /clear", "give Alice diamond_sword[damage=100]", "@as Alice /repair",
                "@as Alice /itemdb", "@as Alice /clearinventory Bob", "@as Alice /clearinventory Bob")
                .expect("Updated held potion: speed 1 (60s).", "Set held firework power to 2.", "Added 1 effect(s) to the held firework",
                "Book updated.", "Repaired Diamond Sword.", "Durability: 1561/1561 (0 damage)", "Run the same clear command again within 30 seconds to confirm.", "Cleared 0 item(s) from Bob's inventory.");
    }

    @Test
    void menusOpen() {
        // Some menus are closed between commands and others are opened in a row, each reply naming
        // the title shown.
        server.run("@as Alice /disposal", "@close Alice", "@as Alice /workbench", "@close Alice", "@as Alice /anvil",
                "@close Alice", "@as Alice /recipe diamond_pickaxe", "@close Alice", "@as Alice /grindstone", "@as Alice /cartographytable",
                "@as Alice /stonecutter", "@as Alice /loom", "@as Alice /smithing", "@close Alice")
                .expect("[Alice] (opened) Disposal", "[Alice] (opened) Workbench", "[Alice] (opened) Anvil", "[Alice] (opened) Recipe: Diamond Pickaxe",
                "[Alice] (opened) Repair & Disenchant", "[Alice] (opened) Cartography Table", "[Alice] (opened) Stonecutter",
                "[Alice] (opened) Loom", "[Alice] (opened) Upgrade Gear");
    }

    @Test
    void timeWeatherAndServerInfo() {
        // Tick 6000 shows as 12:00 and 13000 as 19:00, so tick 0 is 06:00 at 1000 ticks an hour.
        server.run("@as Alice /time set 1000", "@as Alice /time", "@as Alice /night", "@as Alice /day",
                "@as Alice /weather rain", "@as Alice /thunder true 30", "@as Alice /weather clear", "@as Alice /ptime 6000",
                "@as Alice /pweather rain", "@as Alice /ptime reset", "@as Alice /pweather reset", "@as Alice /gc")
                .expect("The time in world is 10", "Set the time in world to 13000 ticks (19:00).",
                "Set the weather in world to rain.", "Started a thunderstorm in world.", "Your time is set to 6000 ticks (12:00).",
                "Your weather is now rain.", "Your time follows the world again.", "Your weather follows the world again.",
                "TPS: 20.00", "- world: ");
        server.notSaid("GB MB");
    }

    @Test
    void blockCommandsOnTheBlockInSight() {
        // Standing at 10.5, 10.5 and looking 45 degrees down aims at the block at 10 -60 12. The
        // sign line is set, copied, cleared to empty lines, then pasted back. Looking straight
        // down targets the tree spot, whose log is broken afterwards.
        server.run("@move Alice 10.5 -60 10.5", "@place Alice 10 -60 12 SPAWNER", "@look Alice 0 45",
                "@as Alice /spawner zombie 20", "@as Alice /break", "@place Alice 10 -60 12 OAK_SIGN", "@as Alice /editsign set 1 Hello",
                "@as Alice /editsign copy", "@as Alice /editsign clear 1", "@useblock Alice 10 -60 12", "@as Alice /editsign paste",
                "@useblock Alice 10 -60 12", "@as Alice /break", "@look Alice 0 90", "@as Alice /tree", "@break Alice 10 -59 10",
                "@move Alice 0.5 -60 0.5")
                .expect("The spawner now spawns zombie.", "Alice broke SPAWNER at world 10 -60 12", "Sign text copied.",
                "(sign world 10 -60 12) |||", "(sign world 10 -60 12) Hello|||", "Alice broke OAK_SIGN", "A tree grew.",
                "Alice broke OAK_LOG at world 10 -59 10");
    }

    @Test
    void textBroadcastsAndSudo() {
        // The timer sends one by itself every ten seconds.
        server.run().expect("[Alice] [Tip] ");
        // /sudo makes the target run /heal, which the target lacks permission for; the console
        // still reports the command as run.
        server.run("@as Alice /motd", "@as Alice /rules", "@as Alice /info", "@as Alice /info staff",
                "@as Alice /inform Bob", "@as Alice /broadcast Hello all", "@as Alice /broadcastworld world Hello world",
                "@as Alice /broadcasts", "@as Alice /broadcasts next", "@as Alice /sudo Bob /heal", "broadcast From the console")
                .expect("[Alice] Welcome to the server, Alice!", "[Alice] 1. Be respectful to everyone.", "[Alice] Server information",
                "[Alice] Ask for help in chat or with /helpop.", "[Bob] Server information", "Showed the info pages to Bob.",
                "[Bob] [Broadcast] Hello all", "[Bob] [Broadcast] Hello world", "Broadcasts are enabled: every 10s",
                "[Alice] [Allium] Sent the broadcast ", "[Bob] I'm sorry, but you do not have permission",
                "Made Bob run heal.", "[Alice] [Broadcast] From the console");
    }

    @Test
    void entitiesAndExplosivesWithCraterRegeneration() {
        // /god shields the op from the self-explosion. Two ticks later the crater block under the
        // other player cannot yet be broken.
        server.run("@move Alice 30 -60 30", "@move Bob 60 -60 60", "@as Alice /spawnmob zombie 2", "@as Alice /remove monsters 10", "@as Alice /smite Bob",
                "@look Alice 0 60", "@as Alice /antioch", "@as Alice /fireball", "@as Alice /beezooka", "@as Alice /kittycannon",
                "@as Alice /god", "@as Alice /explode 3", "@wait 2", "@break Bob 30 -61 30")
                .expect("Spawned 2 zombie.", "Removed 2 entities.", "Smote Bob.", "has thrown the Holy Hand Grenade of Antioch!", "action=fireball",
                "action=beezooka", "action=kittycannon", "Exploded yourself with power 3.");
        server.notSaid("Bob broke GRASS_BLOCK at world 30 -61 30");
        // After 40 more ticks the 0.5 second delay has passed and the grass is back, so breaking
        // it works.
        server.run("@wait 40", "@break Bob 30 -61 30").expect("Bob broke GRASS_BLOCK at world 30 -61 30");
        // The second /god turns god mode off, and the moves return both players to the origin.
        server.run("@as Alice /nuke Bob", "@as Alice /god", "@move Alice 0.5 -60 0.5", "@move Bob 0.5 -60 0.5")
                .expect("May death rain upon them.", "Nuked Bob.");
    }

    @Test
    void xrayAlertsForMinedOres() {
        server.run("@as Alice /xray alerts on", "@place Bob 40 -61 40 DIAMOND_ORE", "@place Bob 41 -61 40 DIAMOND_ORE");
        // Two adjacent diamond ores mined by the same player give one alert counting both.
        server.run("@break Bob 40 -61 40", "@break Bob 41 -61 40").expect("[Alice] [X-ray] Bob found 2 Diamond in world at 40, -61, 40");
        server.said("@as Alice /xray stats Bob", "- Diamond: mined 2, found 2");
    }

    @Test
    void theConsoleRunsThemOnPlayers() {
        // Player-only forms without a target get usage replies, and an out-of-range speed of 99
        // answers with the command's description.
        server.run("heal", "feed Bob", "speed 2 Bob", "ptime 1000 Bob", "weather clear world", "xp give Bob 10",
                "sudo Bob /ping", "inform Bob", "skull Bob", "glow red Bob", "smite Bob", "gc", "customtext example", "ptime reset Bob",
                "glow off Bob", "speed 99 Bob")
                .expect("Usage: /heal <player>", "[Allium] Fed Bob.", "[Bob] [Allium] Walk speed set to 2.", "Set Bob's time to 1000 ticks",
                "Set the weather in world to clear.", "Bob now has 10 experience points", "Made Bob run ping.", "[Bob] Server information",
                "Usage: /skull <owner> <player>", "[Bob] [Allium] You now glow red.", "[Bob] [Allium] You have been smitten!",
                "TPS: 20.00", "This is an example section.", "Description: Change walk or fly speed");
    }
}
