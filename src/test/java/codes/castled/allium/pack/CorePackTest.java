/*
 * Checks the core item pack: the manifest bundled as a resource, the pack files built from it, and
 * the zip and info file that the build step put into the jar. The manifest is loaded once per test
 * from the test class loader and turned into item definitions, which are compared by id and order.
 * The built files are checked with the pack validator, and the packaged zip is unzipped, zipped
 * again and hashed to compare against the info file.
 */
package codes.castled.allium.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.item.AlliumItemDefinition;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.SortedMap;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The bundled manifest gives the six core tools, and the pack built from it is sound. */
class CorePackTest {

    @Test
    void manifestDefinesTheSixCoreTools() throws Exception {
        // Definitions come out in manifest order, so index 5 is the lazy axe.
        AssetManifest manifest = CoreItems.loadManifest(getClass().getClassLoader());
        List<AlliumItemDefinition> definitions = CoreItems.definitions(manifest);
        assertEquals(List.of("handcuffs", "claim_handcuffs", "mob_disarmer", "phantom_obliterator",
                "item_renamer", "lazy_axe"), definitions.stream().map(AlliumItemDefinition::id).toList());
        assertEquals(Material.IRON_AXE, definitions.get(5).carrierMaterial());
        assertTrue(PackValidator.manifest(manifest).isEmpty(), () -> PackValidator.manifest(manifest).toString());
    }

    @Test
    void builtPackPassesTheStructureCheck() throws Exception {
        AssetManifest manifest = CoreItems.loadManifest(getClass().getClassLoader());
        // Textures are read from the source pack folder by a relative path, so the test relies on
        // the working directory being one level below that folder.
        Path textures = Path.of("..", "src", "main", "pack");
        SortedMap<String, byte[]> files = CorePackBuilder.files(manifest,
                texture -> Files.readAllBytes(textures.resolve(texture.file())), true);
        assertTrue(PackValidator.structure(files, manifest).isEmpty(),
                () -> PackValidator.structure(files, manifest).toString());
        // The built files must include every command hint asset path.
        assertTrue(files.keySet().containsAll(CommandHintAssets.PATHS));
    }

    @Test
    void buildStepPutTheZipAndItsInfoIntoTheJar() throws Exception {
        try (InputStream zip = getClass().getClassLoader().getResourceAsStream(CoreItems.PACK_RESOURCE);
             InputStream info = getClass().getClassLoader().getResourceAsStream(CoreItems.PACK_INFO_RESOURCE)) {
            assertNotNull(zip);
            assertNotNull(info);
            // The packaged zip must unzip to a pack that has `pack.mcmeta`.
            SortedMap<String, byte[]> files = PackValidator.unzip(zip.readAllBytes());
            assertTrue(files.containsKey("pack.mcmeta"));
            // The SHA-1 recorded at build time must equal the hash of the same files zipped again,
            // so zipping the same files must give the same bytes.
            assertEquals(CorePackBuilder.sha1(CorePackBuilder.zip(files)),
                    Json.parseObject(new String(info.readAllBytes())).get("sha1"));
        }
    }
}
