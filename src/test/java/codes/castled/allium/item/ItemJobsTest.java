package codes.castled.allium.item;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /give and /i in the stand-in server: item specs and their errors, itemdb aliases, items of the
 * Oraxen, Nexo and CraftEngine stand-ins, Allium's items in NightCore's bridge, and the signing
 * key audit of inventories on join.
 */
class ItemJobsTest {

    @TempDir
    static Path folder;
    @AutoClose
    static StandInHarness s;

    @BeforeAll
    static void start() {
        s = StandInHarness.start(folder, "Oraxen,Nexo,CraftEngine,NightCore", null);
        s.join("Ida op", "Gil");
    }

    @Test
    void giveAndIWithSpecsAliasesAndErrors() {
        // Giving to another player sends a message to both the receiver and the giver.
        s.said("@as Ida /give Gil diamond 5", "[Gil] [Allium] You received 5 Diamond.", "[Ida] [Allium] Gave 5 Diamond to Gil.");
        // "&cBlade" becomes the display name, and the report uses it in place of the material
        // name.
        s.said("@as Ida /i stone_sword 1 name:&cBlade sharpness:3", "[Ida] [Allium] Gave 1 Blade to Ida.");
        // /itemdb reports on the stone sword given just before, listing its short names and the
        // sharpness level the spec set.
        s.said("@as Ida /itemdb", "[Ida] [Allium] Short names: stone_sword, ssword", "[Ida] [Allium] Enchantments: sharpness:3");
        // Level 9 is above Diamond Sword's maximum, so the gift still succeeds with level 5 and a
        // notice.
        s.said("@as Ida /i dsword 1 sharpness:9", "[Ida] [Allium] Gave 1 Diamond Sword to Ida.",
                "Sharpness is above its maximum level for Diamond Sword; level 5 was applied instead.");
        // Two items of 2 each give a reported total of 4.
        s.said("@as Ida /i diamond,emerald 2", "[Ida] [Allium] Gave 4 Diamond, Emerald to Ida.");
        s.said("@as Ida /i notanitem", "[Ida] [Allium] Could not give notanitem: unknown item (Unknown or disallowed vanilla material: 'notanitem')");
        // The position is zero-based 6, the '0', so the message reports character 7.
        s.said("@as Ida /i stone 0", "[Ida] [Allium] Invalid give command: amount must be a whole number of at least 1 (at character 7)");
        s.said("@as Ida /i diamond 5 bogus:1", "[Ida] [Allium] Could not give diamond: unknown token 'bogus'");
        s.said("@as Ida /i stone[a", "[Ida] [Allium] Invalid give command: unbalanced or trailing text after the item's [...] components");
        // Gil's inventory holds only the five diamonds from the first give, since the other
        // commands gave to Ida or failed.
        s.said("@state Gil", "items=[DIAMONDx5]");
    }

    @Test
    void aLegacyEffectWithoutItsLevelIsReported() {
        // Only the type and seconds are given, so the level the format requires is missing.
        s.said("@as Ida /i potion 1 legacy-effect:speed:30",
                "[Ida] [Allium] Could not give potion: legacy effect is <type>:<seconds>:<level>[:<particles>[:<icon>]]");
    }

    @Test
    void itemsOfTheItemPlugins() {
        // Oz joins with an empty inventory, so the state check below lists only these three gifts.
        s.join("Oz op");
        s.said("@as Oz /i oraxen:ruby 2", "[Oz] [Allium] Gave 2 Ruby to Oz.");
        s.said("@as Oz /itemdb", "[Oz] [Allium] Allium ID: oraxen:ruby");
        s.said("@as Oz /i nexo:sapphire 2", "[Oz] [Allium] Gave 2 Sapphire to Oz.");
        s.said("@as Oz /i craftengine:default:ruby 2", "[Oz] [Allium] Gave 2 Ruby to Oz.");
        s.said("@state Oz", "items=[EMERALDx2, DIAMONDx2, EMERALDx2]");
        // Allium publishes its own items to NightCore's item bridge.
        ItemStack axe = su.nightexpress.nightcore.integration.item.ItemBridge.getAdapter("allium").createItem("lazy_axe");
        // The adapter registered under "allium" must build Allium's lazy_axe item.
        assertNotNull(axe);
    }

    @Test
    void itemsSignedWithAnUnknownKeyAreReportedOnJoin() {
        // Uma starts empty, so the axe lands in slot 0, where it is read back below.
        s.join("Uma");
        s.said("@as Ida /give Uma allium:lazy_axe", "[Ida] [Allium] Gave 1 Lazy Axe to Uma.");
        // The axe is signed with the server's key; one re-signed with a key the server never held is reported.
        Player uma = s.server.server().getPlayer("Uma");
        ItemStack axe = uma.getInventory().getItem(0);
        ItemMeta meta = axe.getItemMeta();
        // The signature is read from the item's persistent data under ItemService's key.
        String signature = meta.getPersistentDataContainer().get(ItemService.KEY_SIGNATURE, PersistentDataType.STRING);
        assertNotNull(signature);
        // Only the key id between "v2:" and the second colon is replaced; the mac is left as it
        // was.
        meta.getPersistentDataContainer().set(ItemService.KEY_SIGNATURE, PersistentDataType.STRING,
                signature.replaceFirst("^v2:[^:]+:", "v2:klost:"));
        // The changed meta must be set back on the stack, and the stack back in the slot, before
        // the rejoin.
        axe.setItemMeta(meta);
        uma.getInventory().setItem(0, axe);
        // Rejoining loads the inventory again, which runs the audit of item signatures.
        s.run("@quit Uma", "@join Uma");
        s.expect("CRITICAL HMAC KEY MISMATCH: loaded inventory contains item signed with unknown key ID 'klost'");
    }
}
