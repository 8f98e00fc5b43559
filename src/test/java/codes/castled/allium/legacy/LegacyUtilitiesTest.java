package codes.castled.allium.legacy;

import static codes.castled.allium.StandInHarness.assertSaid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.StandInHarness;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Player utility, tool and explosive jobs of the legacy runtime at 1.16.5. */
class LegacyUtilitiesTest {

    /**
     * A single static harness serves every test in the class; its version string picks the server
     * build the legacy code runs against.
     */
    @RegisterExtension
    static final StandInHarness s = StandInHarness.at("1.16.5-R0.1-SNAPSHOT");

    /**
     * God mode is checked by damage: while it is on, 5 damage leaves health at 20, and once it is
     * toggled off the same hit brings it to 15.
     */
    @Test
    void healFeedGodGamemodeSpeedFlyAndSlowFall() {
        s.join("Hal op");
        // The first `/fly` runs in creative and no reply is asserted for it; the fly reply is
        // checked later, after the switch to survival.
        List<String> out = s.as("Hal", "/heal", "/feed", "/god", "/gamemode creative", "/speed 2", "/fly", "/toggleslowfall");
        assertSaid(out, "You have been healed.", "You have been fed.", "God mode enabled for Hal.", "Gamemode set to creative.",
                "Walk speed set to 2.0.", "Slow fall protection disabled.");
        assertTrue(s.state("Hal").contains("mode=CREATIVE"), s.state("Hal"));
        assertTrue(s.state("Hal").contains("walk=0.28"), s.state("Hal"));
        // Console commands carry no slash and name the target player explicitly.
        out = s.out("gamemode survival Hal", "fly Hal");
        assertSaid(out, "Fly mode enabled for Hal.");
        assertTrue(s.state("Hal").contains("mode=SURVIVAL fly=true"), s.state("Hal"));
        s.out("@damage Hal 5");
        assertTrue(s.state("Hal").contains("health=20.0"), s.state("Hal"));
        s.as("Hal", "/god");
        s.out("@damage Hal 5");
        assertTrue(s.state("Hal").contains("health=15.0"), s.state("Hal"));
    }

    @Test
    void experienceAndBottles() {
        s.join("Xena op");
        // Giving 100 points reports level 7; bottling 10 leaves 90, and using the bottle with
        // `@use` brings the total back to 100.
        List<String> out = s.as("Xena", "/xp give Xena 100", "/xp", "/xpbottle 10", "/xp");
        assertSaid(out, "Xena now has 100 experience points (level 7).", "Created an XP bottle for 10 XP.",
                "You have 90 experience points");
        assertTrue(s.state("Xena").contains("hand=EXPERIENCE_BOTTLE"), s.state("Xena"));
        out = s.out("@use Xena", "@as Xena /xp");
        assertSaid(out, "You have 100 experience points");
    }

    @Test
    void hatWorkstationsRepairEnchantAndGive() {
        s.join("Gus op", "Gia");
        s.out("@give Gus DIAMOND_HELMET 1");
        List<String> out = s.as("Gus", "/hat", "/workbench", "/anvil", "/enderchest", "/grindstone", "/stonecutter", "/loom", "/smithing");
        assertSaid(out, "Enjoy your new hat!", "(opened) Workbench", "(opened) Anvil", "(opened) Ender Chest", "(opened) Grindstone",
                "(opened) Stonecutter", "(opened) Loom", "(opened) Smithing");
        // The live player is read from the server so that the helmet slot and held item can be
        // inspected and set directly.
        Player gus = s.server.server().getPlayerExact("Gus");
        assertEquals(Material.DIAMOND_HELMET, gus.getInventory().getHelmet().getType());
        // A sword with 40 damage gives `/repair` something to reset to 0.
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        Damageable meta = (Damageable) sword.getItemMeta();
        meta.setDamage(40);
        sword.setItemMeta(meta);
        gus.getInventory().setItemInMainHand(sword);
        out = s.as("Gus", "/repair", "/enchant sharpness 3", "/give Gia DIAMOND 2");
        // Version 1.16.5 names sharpness `DAMAGE_ALL`, so both the reply and the level check use
        // that name.
        assertSaid(out, "Repaired held item.", "Applied DAMAGE_ALL 3.", "Gave 2x DIAMOND to Gia.");
        ItemStack held = gus.getInventory().getItemInMainHand();
        assertEquals(0, ((Damageable) held.getItemMeta()).getDamage());
        assertEquals(3, held.getEnchantmentLevel(Enchantment.DAMAGE_ALL));
        assertTrue(s.state("Gia").contains("DIAMONDx2"), s.state("Gia"));
    }

    @Test
    void powertoolsVouchersAndRestraints() throws Exception {
        // Paul joins with only the powertool-use and balance permissions, so he is the target of
        // the handcuffs and the holder of the voucher.
        s.join("Pam op", "Paul allium.powertool.use allium.balance");
        List<String> out = s.as("Pam", "/pt list", "/pt give Pam handcuffs", "/voucher list", "/unrestrain Paul");
        assertSaid(out, "Powertools: handcuffs (on)", "Gave 1x handcuffs to Pam.", "No vouchers yet", "Paul is not restrained.");
        // Using the handcuffs on Paul restrains him, and `/unrestrain` then releases him, with a
        // message to each player.
        out = s.out("@useentity Pam Paul", "@as Pam /unrestrain Paul");
        assertSaid(out, "[Pam] [Allium] You restrained Paul.", "[Paul] [Allium] You have been restrained by Pam!",
                "[Paul] [Allium] You were released by Pam.");
        s.out("@as Pam /clear", "@as Pam /clear");
        // The voucher definition is written into the plugin's tools folder before `/voucher
        // reload`, so the reload finds exactly one voucher; its single right-click use runs a
        // console command that pays the holder 25.
        Files.writeString(s.folder.resolve("plugins/Allium/tools/voucher_cash.yml"), String.join("\n", "name: Cash voucher",
                "item:", "  material: paper", "uses:", "  max: 1", "  consume-on-empty: true", "bindings:", "  right:",
                "    actions:", "    - type: console", "      value: 'eco give {player} 25'", ""));
        out = s.as("Pam", "/voucher reload", "/voucher give Paul cash");
        assertSaid(out, "1 voucher(s) loaded.", "Gave 1x voucher_cash to Paul.");
        out = s.out("@use Paul", "@as Paul /balance");
        // The balance includes the 25 paid by the voucher's console action.
        assertSaid(out, "Balance: $125.00");
        // With one use and `consume-on-empty`, the voucher is gone from Paul's inventory after the
        // single use.
        assertTrue(s.state("Paul").contains("items=[]"), s.state("Paul"));
    }

    @Test
    void explosives() {
        s.join("Boom op", "Bart");
        List<String> out = s.as("Boom", "/beezooka", "/kittycannon", "/nuke Bart");
        assertSaid(out, "beezooka used by Boom", "kittycannon used by Boom", "[Bart] [Allium] May death rain upon them.",
                "[Boom] [Allium] Nuked Bart.");
    }
}
