package codes.castled.allium.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

/** Player utility, tool and explosive jobs of the legacy runtime at 1.16.5. */
class LegacyUtilitiesTest extends LegacyStandIn {

    @Test
    void healFeedGodGamemodeSpeedFlyAndSlowFall() {
        join("Hal op");
        List<String> out = as("Hal", "/heal", "/feed", "/god", "/gamemode creative", "/speed 2", "/fly", "/toggleslowfall");
        assertSaid(out, "You have been healed.", "You have been fed.", "God mode enabled for Hal.", "Gamemode set to creative.",
                "Walk speed set to 2.0.", "Slow fall protection disabled.");
        assertTrue(state("Hal").contains("mode=CREATIVE"), state("Hal"));
        assertTrue(state("Hal").contains("walk=0.28"), state("Hal"));
        out = run("gamemode survival Hal", "fly Hal");
        assertSaid(out, "Fly mode enabled for Hal.");
        assertTrue(state("Hal").contains("mode=SURVIVAL fly=true"), state("Hal"));
        run("@damage Hal 5");
        assertTrue(state("Hal").contains("health=20.0"), state("Hal"));
        as("Hal", "/god");
        run("@damage Hal 5");
        assertTrue(state("Hal").contains("health=15.0"), state("Hal"));
    }

    @Test
    void experienceAndBottles() {
        join("Xena op");
        List<String> out = as("Xena", "/xp give Xena 100", "/xp", "/xpbottle 10", "/xp");
        assertSaid(out, "Xena now has 100 experience points (level 7).", "Created an XP bottle for 10 XP.",
                "You have 90 experience points");
        assertTrue(state("Xena").contains("hand=EXPERIENCE_BOTTLE"), state("Xena"));
        out = run("@use Xena", "@as Xena /xp");
        assertSaid(out, "You have 100 experience points");
    }

    @Test
    void hatWorkstationsRepairEnchantAndGive() {
        join("Gus op", "Gia");
        run("@give Gus DIAMOND_HELMET 1");
        List<String> out = as("Gus", "/hat", "/workbench", "/anvil", "/enderchest", "/grindstone", "/stonecutter", "/loom", "/smithing");
        assertSaid(out, "Enjoy your new hat!", "(opened) Workbench", "(opened) Anvil", "(opened) Ender Chest", "(opened) Grindstone",
                "(opened) Stonecutter", "(opened) Loom", "(opened) Smithing");
        Player gus = server.server().getPlayerExact("Gus");
        assertEquals(Material.DIAMOND_HELMET, gus.getInventory().getHelmet().getType());
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        Damageable meta = (Damageable) sword.getItemMeta();
        meta.setDamage(40);
        sword.setItemMeta(meta);
        gus.getInventory().setItemInMainHand(sword);
        out = as("Gus", "/repair", "/enchant sharpness 3", "/give Gia DIAMOND 2");
        assertSaid(out, "Repaired held item.", "Applied DAMAGE_ALL 3.", "Gave 2x DIAMOND to Gia.");
        ItemStack held = gus.getInventory().getItemInMainHand();
        assertEquals(0, ((Damageable) held.getItemMeta()).getDamage());
        assertEquals(3, held.getEnchantmentLevel(Enchantment.DAMAGE_ALL));
        assertTrue(state("Gia").contains("DIAMONDx2"), state("Gia"));
    }

    @Test
    void powertoolsVouchersAndRestraints() throws Exception {
        join("Pam op", "Paul allium.powertool.use allium.balance");
        List<String> out = as("Pam", "/pt list", "/pt give Pam handcuffs", "/voucher list", "/unrestrain Paul");
        assertSaid(out, "Powertools: handcuffs (on)", "Gave 1x handcuffs to Pam.", "No vouchers yet", "Paul is not restrained.");
        out = run("@useentity Pam Paul", "@as Pam /unrestrain Paul");
        assertSaid(out, "[Pam] [Allium] You restrained Paul.", "[Paul] [Allium] You have been restrained by Pam!",
                "[Paul] [Allium] You were released by Pam.");
        run("@as Pam /clear", "@as Pam /clear");
        Files.writeString(folder.resolve("plugins/Allium/tools/voucher_cash.yml"), String.join("\n", "name: Cash voucher",
                "item:", "  material: paper", "uses:", "  max: 1", "  consume-on-empty: true", "bindings:", "  right:",
                "    actions:", "    - type: console", "      value: 'eco give {player} 25'", ""));
        out = as("Pam", "/voucher reload", "/voucher give Paul cash");
        assertSaid(out, "1 voucher(s) loaded.", "Gave 1x voucher_cash to Paul.");
        out = run("@use Paul", "@as Paul /balance");
        assertSaid(out, "Balance: $125.00");
        assertTrue(state("Paul").contains("items=[]"), state("Paul"));
    }

    @Test
    void explosives() {
        join("Boom op", "Bart");
        List<String> out = as("Boom", "/beezooka", "/kittycannon", "/nuke Bart");
        assertSaid(out, "beezooka used by Boom", "kittycannon used by Boom", "[Bart] [Allium] May death rain upon them.",
                "[Boom] [Allium] Nuked Bart.");
    }
}
