/*
 * Builds the default item definitions from the manifest bundled as a class-path resource.
 * loadManifest reads and parses that resource. definitions then looks up six fixed tools by id,
 * maps each tool's carrier to a Bukkit Material, and adds the per-item flags and starting state.
 * The manifest must therefore be loaded before definitions is called.
 */
package codes.castled.allium.pack;

import codes.castled.allium.item.AlliumItemDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * The item definitions Allium ships by default, built from the core pack manifest.
 */
public final class CoreItems {

    public static final String MANIFEST_RESOURCE = "pack/manifest.json";
    public static final String PACK_RESOURCE = "pack/allium-core-pack.zip";
    public static final String PACK_INFO_RESOURCE = "pack/allium-core-pack.zip.json";

    private CoreItems() {
    }

    public static AssetManifest loadManifest(ClassLoader loader) throws IOException {
        // Try-with-resources closes the stream. A missing resource yields null, which becomes an
        // IOException, while a malformed manifest surfaces as the parser's
        // IllegalArgumentException.
        try (InputStream in = loader.getResourceAsStream(MANIFEST_RESOURCE)) {
            if (in == null) {
                throw new IOException(MANIFEST_RESOURCE + " is missing from the plugin jar");
            }
            return AssetManifest.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static List<AlliumItemDefinition> definitions(AssetManifest manifest) {
        // Order and flags are fixed here rather than read from the manifest. Both handcuffs are
        // privileged, signed and unbreakable, the renamer is neither privileged nor signed, and
        // the phantom obliterator starts with charges set to 3. Tool status is not consulted.
        return List.of(
                unbreakable(definition(manifest, "handcuffs", true, true, Map.of())),
                unbreakable(definition(manifest, "claim_handcuffs", true, true, Map.of())),
                definition(manifest, "mob_disarmer", false, true, Map.of()),
                definition(manifest, "phantom_obliterator", true, true, Map.of("charges", "3")),
                definition(manifest, "item_renamer", false, false, Map.of()),
                definition(manifest, "lazy_axe", false, true, Map.of())
        );
    }

    private static AlliumItemDefinition unbreakable(AlliumItemDefinition source) {
        // Copies the first eight fields and rebuilds through the longer constructor, passing an
        // empty list and map, true, and the HIDE_UNBREAKABLE flag.
        return new AlliumItemDefinition(
                source.id(), source.carrierMaterial(), source.behaviorId(),
                source.privileged(), source.customModelData(), source.displayName(),
                source.defaultState(), source.signed(),
                List.of(), Map.of(), true, List.of("HIDE_UNBREAKABLE"));
    }

    private static AlliumItemDefinition definition(AssetManifest manifest, String toolId, boolean privileged,
                                                   boolean signed, Map<String, String> state) {
        AssetManifest.Tool tool = manifest.tool(toolId)
                .orElseThrow(() -> new IllegalArgumentException("the core pack manifest has no tool " + toolId));
        // A carrier name that is unknown, not an item, or air makes the whole definitions call
        // fail.
        Material carrier = Material.matchMaterial(tool.carrier());
        if (carrier == null || !carrier.isItem() || carrier.isAir()) {
            throw new IllegalArgumentException("core tool " + toolId
                    + " has unknown carrier " + tool.carrier());
        }
        // The custom model data comes from the tool's first state, and the display name and
        // behavior come straight from the manifest.
        return new AlliumItemDefinition(
                toolId,
                carrier,
                tool.behavior(),
                privileged,
                Integer.valueOf(tool.defaultState().customModelData()),
                tool.name(),
                state,
                signed
        );
    }
}
