/*
 * Checks the static helpers of the addon catalogue. They find entries by key or display name,
 * build release download and checksum URLs from a configurable base, and read the per-addon enable
 * switches from YAML. The checksum helpers parse a manifest, compare digests, compute SHA-256 and
 * read a pinned digest from config. Each test builds its own YamlConfiguration, so no state passes
 * between tests.
 */
package codes.castled.allium.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The official addon catalogue, its download addresses and the checksum helpers. */
class AddonCatalogTest {

    @Test
    void entriesAreFoundByKeyOrName() {
        // Lookup is case-insensitive: the display-style "PartyLocator" resolves to the lowercase
        // key.
        assertEquals("partylocator", AddonCatalog.find("PartyLocator").orElseThrow().key());
        // Surrounding spaces are trimmed, and a lowercase name still finds the entry whose display
        // name is "Importer".
        assertEquals("Importer", AddonCatalog.find(" importer ").orElseThrow().displayName());
        assertTrue(AddonCatalog.find("nothing").isEmpty());
    }

    @Test
    void downloadsComeFromTheConfiguredBase() {
        AddonCatalog.Entry importer = AddonCatalog.find("importer").orElseThrow();
        // A tag that already starts with "v" is used as the folder as is, while the jar name
        // carries the bare version, and the base's trailing slash does not double.
        assertEquals("https://127.0.0.1:8443/releases/v1.4.0/Allium-Importer-1.4.0.jar",
                AddonCatalog.downloadUrl("https://127.0.0.1:8443/releases/", "v1.4.0", importer));
        // Here the version lacks the "v" and the base lacks the slash, yet both come out as in the
        // URL above.
        assertEquals("https://127.0.0.1:8443/releases/v1.4.0/SHA256SUMS.txt",
                AddonCatalog.checksumsUrl("https://127.0.0.1:8443/releases", "1.4.0"));
        assertFalse(AddonCatalog.isOfficialReleaseBase("https://127.0.0.1:8443/releases"));
        // The official base still matches with a trailing slash added, while any other host does
        // not.
        assertTrue(AddonCatalog.isOfficialReleaseBase(AddonCatalog.OFFICIAL_RELEASE_BASE + "/"));
        // A non-blank override wins after trimming; an empty one falls back to the first argument.
        assertEquals("2.0", AddonCatalog.releaseVersion("1.0.0", " 2.0 "));
        assertEquals("1.0.0", AddonCatalog.releaseVersion("1.0.0", ""));
    }

    @Test
    void enabledUnlessSwitchedOffButDownloadedOnlyWhenSwitchedOn() {
        YamlConfiguration config = new YamlConfiguration();
        AddonCatalog.Entry ores = AddonCatalog.find("ores").orElseThrow();
        // With no key set the addon counts as enabled, looked up by display name, yet
        // isExplicitlyEnabled stays false until the key is set to true.
        assertTrue(AddonCatalog.isEnabledInConfig(config, "Ores"));
        assertFalse(AddonCatalog.isExplicitlyEnabled(config, ores));
        config.set("addons.enabled.ores", true);
        assertTrue(AddonCatalog.isExplicitlyEnabled(config, ores));
        config.set("addons.enabled.ores", false);
        assertFalse(AddonCatalog.isEnabledInConfig(config, "Ores"));
    }

    @Test
    void checksumsAreReadComparedAndPinned(@TempDir Path folder) throws IOException {
        String digest = "A".repeat(64);
        // The manifest holds a comment line, an uppercase digest followed by two spaces, a digest
        // with the binary-mode "*" marker, and a malformed line.
        Map<String, String> parsed = AddonChecksums.parseManifest(
                "# sums\n" + digest + "  Allium-Ores-1.0.jar\n" + "b".repeat(64) + " *Other.jar\nbad line\n");
        // Comment and malformed lines are dropped, the "*" is stripped from the file name and
        // digests are lowercased.
        assertEquals(Map.of("Allium-Ores-1.0.jar", "a".repeat(64), "Other.jar", "b".repeat(64)), parsed);
        // Comparison ignores hex letter case.
        assertTrue(AddonChecksums.digestsEqual(digest, "a".repeat(64)));

        Path file = folder.resolve("x.txt");
        Files.writeString(file, "abc", StandardCharsets.UTF_8);
        // The expected value is the SHA-256 of the three bytes "abc" written above, in lowercase
        // hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                AddonChecksums.sha256Hex(file));

        AddonCatalog.Entry ores = AddonCatalog.find("ores").orElseThrow();
        YamlConfiguration config = new YamlConfiguration();
        config.set("addons.checksums.ores", digest);
        // A configured pin is returned lowercased.
        assertEquals("a".repeat(64), AddonChecksums.configuredPin(config, ores, "1.0").orElseThrow());
        config.set("addons.checksums.ores", "short");
        // A pin that is not a full digest fails with IOException rather than giving an empty
        // result.
        assertThrows(IOException.class, () -> AddonChecksums.configuredPin(config, ores, "1.0"));
    }
}
