/*
 * Turns an asset manifest into a sorted map from pack-relative paths to file bytes, and can then
 * pack that map into an uncompressed zip. files walks each ready tool's states, writes one model
 * and at most one texture per state, and collects Dispatch values per carrier. Two later passes
 * turn those groups into legacy override lists on the vanilla carrier model and into
 * range_dispatch item definitions inside the overlay directory. Both passes use withClosers, so
 * each run of custom model data values ends with a fallback entry. The path helpers map
 * "namespace:path" ids to asset paths, and the digest helpers return lowercase hex hashes for
 * callers.
 */
package codes.castled.allium.pack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the resource pack files from the asset manifest and its textures. */
public final class CorePackBuilder {
    /**
     * Every zip entry gets this fixed local time, so the same file map always yields the same zip
     * bytes and therefore the same hashes.
     */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2000, 1, 1, 0, 0);

    private CorePackBuilder() {}

    @FunctionalInterface
    public interface TextureSource {
        /**
         * Returns the raw bytes of a manifest texture; CorePackMain resolves the texture's file
         * against a root directory.
         */
        byte[] read(AssetManifest.Texture texture) throws java.io.IOException;
    }

    /** Builds the pack files without a local archive. */
    public static SortedMap<String, byte[]> files(AssetManifest manifest, TextureSource source, boolean verifyHashes)
            throws java.io.IOException {
        // A null archive turns off every archive-only path: no textures taken from the archive and
        // no spawner overlay.
        return files(manifest, source, verifyHashes, null);
    }

    static SortedMap<String, byte[]> files(AssetManifest manifest, TextureSource source, boolean verifyHashes,
            Path sfArchive) throws java.io.IOException {
        // The TreeMap keeps paths sorted, which fixes the order of entries in the zip.
        SortedMap<String, byte[]> files = new TreeMap<>();
        String namespace = manifest.namespace();
        // The trailing slash lets the overlay directory be put directly in front of an asset path.
        String overlay = manifest.pack().overlayDirectory() + "/";
        // The spawner overlay is built only when an archive is given and the manifest's
        // spawner_changer tool is ready; the same flag adds its overlay entry to pack.mcmeta.
        boolean modernOnly = sfArchive != null
                && manifest.tool("spawner_changer").filter(AssetManifest.Tool::ready).isPresent();
        files.put("pack.mcmeta", json(packMcmeta(manifest, modernOnly)));
        // The same byte array is stored under every path in CommandHintAssets.PATHS.
        byte[] commandJson = json(java.util.Map.of(
                "command.unknown.command",
                "§c§lERROR §8» §7Unknown command. Type §c/help §7for a list of commands."));
        for (String file : CommandHintAssets.PATHS) {
            files.put(file, commandJson);
        }

        Map<String, List<Dispatch>> grouped = new TreeMap<>();
        Map<String, List<Dispatch>> customGrouped = new TreeMap<>();
        for (AssetManifest.Tool tool : manifest.readyTools()) {
            for (AssetManifest.State state : tool.states()) {
                String model = stateModel(namespace, tool, state);
                // This may also put a texture file into files, and the returned id is what the
                // model's layer0 or the modern spawner model refers to.
                String texture = texture(files, namespace, manifest, tool, state, source, verifyHashes, sfArchive);
                if (modernOnly && tool.id().equals("spawner_changer")) {
                    // Reads the model JSON from the archive; a missing file fails the whole build
                    // with an IOException.
                    java.util.Map<String, Object> modern = LegacySpawnerModel.modern(
                            java.nio.file.Files.readString(sfArchive.resolve("models/items/spawner_changer.json")),
                            texture);
                    // The modern model goes into its overlay, the legacy form into the base pack.
                    files.put("spawnercraft_model_1_21_11/" + modelPath(model), json(modern));
                    files.put(modelPath(model), json(LegacySpawnerModel.legacy(modern)));
                } else {
                    java.util.Map<String, Object> modelObject = new LinkedHashMap<>();
                    modelObject.put("parent", tool.modelParent());
                    modelObject.put("textures", Map.of("layer0", texture));
                    files.put(modelPath(model), json(modelObject));
                }
                // Every state joins its carrier's legacy override group; only states without an
                // item model also join the range dispatch group.
                Dispatch dispatch = new Dispatch(state.customModelData(), model);
                grouped.computeIfAbsent(tool.carrier(), key -> new ArrayList<>()).add(dispatch);
                if (state.itemModel() == null) {
                    // States without an item model are selected through the carrier's range dispatch.
                    customGrouped.computeIfAbsent(tool.carrier(), key -> new ArrayList<>()).add(dispatch);
                } else {
                    // One definition byte array is shared by the state's item model and all its
                    // aliases.
                    byte[] definition = json(java.util.Map.of("model", modelRef(model)));
                    files.put(itemDefinitionPath(state.itemModel()), definition);
                    // Each alias gets a model pointing at the state model and the same item definition.
                    for (String alias : state.modelAliases()) {
                        // For example, alias "ns:foo" gets a model at
                        // assets/ns/models/item/foo.json whose parent is the state model.
                        files.put(modelPath(itemModelTarget(alias)),
                                json(java.util.Map.of("parent", model)));
                        files.put(itemDefinitionPath(alias), definition);
                    }
                }
            }
        }

        for (Map.Entry<String, List<Dispatch>> entry : grouped.entrySet()) {
            // A carrier used by a tool but absent from the manifest's carriers fails the build
            // here.
            AssetManifest.Carrier carrier = manifest.carriers().get(entry.getKey());
            if (carrier == null) {
                throw new java.io.IOException("carrier " + entry.getKey() + " has no vanilla model in the manifest");
            }
            // Closer overrides point at this copy of the vanilla model, so values just past a run
            // render as the plain carrier.
            String parent = namespace + ":item/vanilla/" + entry.getKey();
            files.put(modelPath(parent), json(carrier.vanillaModel()));
            List<Object> overrides = new ArrayList<>();
            for (Dispatch dispatch : withClosers(entry.getValue())) {
                overrides.add(override(dispatch.value(), dispatch.model() == null ? parent : dispatch.model()));
            }
            // The vanilla model's own overrides, if any, stay first, and the generated ones are
            // appended after them.
            Map<String, Object> canonical = new LinkedHashMap<>(carrier.vanillaModel());
            List<Object> existing = carrier.vanillaModel().get("overrides") instanceof List<?> found
                    ? new ArrayList<>(found) : new ArrayList<>();
            existing.addAll(overrides);
            canonical.put("overrides", existing);
            files.put("assets/minecraft/models/item/" + entry.getKey() + ".json", json(canonical));
        }
        for (Map.Entry<String, List<Dispatch>> entry : customGrouped.entrySet()) {
            // Every key here is also a key of grouped, so the first pass has already thrown for
            // any carrier missing from the manifest.
            AssetManifest.Carrier carrier = manifest.carriers().get(entry.getKey());
            // The vanilla item's model node serves both as the range fallback and as the model of
            // each closer entry.
            Object fallback = carrier.vanillaItem().get("model");
            List<Object> entries = new ArrayList<>();
            for (Dispatch dispatch : withClosers(entry.getValue())) {
                entries.add(dispatch.model() == null
                        ? entry(dispatch.value(), fallback)
                        : entry(dispatch.value(), dispatch.model()));
            }
            Map<String, Object> item = new LinkedHashMap<>(carrier.vanillaItem());
            item.put("model", rangeDispatch(entries, fallback));
            // Item definitions go under the overlay directory, so only clients whose format the
            // overlay covers read them.
            files.put(overlay + "assets/minecraft/items/" + entry.getKey() + ".json", json(item));
        }
        return files;
    }

    /** Resolves a state's client texture id, emitting a texture file when one is needed. */
    private static String texture(Map<String, byte[]> files, String namespace, AssetManifest manifest,
            AssetManifest.Tool tool, AssetManifest.State state, TextureSource source, boolean verifyHashes,
            Path sfArchive) throws java.io.IOException {
        // With an archive, some tools take their texture file straight from it.
        String localFile = sfArchive == null ? null : switch (tool.id()) {
            case "lazy_axe" -> "tree_axe.png";
            case "spawner_changer" -> "spawner_changer.png";
            // These cases read state.itemModel() and drop its fixed prefix, so such states need a
            // non-null item model whenever an archive is given.
            case "handcuffs", "claim_handcuffs" -> "handcuffs/" + state.itemModel().substring("nexo:".length()) + ".png";
            case "mob_disarmer", "phantom_obliterator" -> "specials/" + state.itemModel().substring("nexo:".length()) + ".png";
            default -> null;
        };
        if (localFile != null) {
            // For example, namespace "ns", tool "lazy_axe" and state "on" give
            // "ns:item/lazy_axe/on", stored at assets/ns/textures/item/lazy_axe/on.png.
            String id = namespace + ":item/" + tool.id() + "/" + state.key();
            files.put(texturePath(id), java.nio.file.Files.readAllBytes(sfArchive.resolve("textures/items").resolve(localFile)));
            return id;
        }
        // Textures in the minecraft namespace are referenced as they are and never copied into the
        // pack.
        if (state.texture().startsWith("minecraft:")) return state.texture();
        AssetManifest.Texture texture = manifest.texture(state.texture()).orElseThrow(
                () -> new java.io.IOException("no manifest texture " + state.texture()));
        byte[] bytes = source.read(texture);
        // The recorded hash is compared as a string against lowercase hex, and only when
        // verifyHashes is set.
        if (verifyHashes && !texture.sha256().equals(sha256(bytes))) {
            throw new java.io.IOException(texture.file() + " does not match its recorded sha256; update the manifest's provenance");
        }
        files.put(texturePath(state.texture()), bytes);
        return state.texture();
    }

    /**
     * value is the custom model data number; a null model marks a closer that falls back to the
     * plain carrier.
     */
    record Dispatch(int value, String model) {}

    /**
     * Sorts the dispatches and, after each one whose next value is not used by another,
     * adds a closing entry without a model so value N+1 falls back to the plain carrier.
     */
    static List<Dispatch> withClosers(List<Dispatch> dispatches) {
        // The input is copied before sorting, so the caller's list is left unchanged.
        List<Dispatch> ordered = new ArrayList<>(dispatches);
        ordered.sort(java.util.Comparator.comparingInt(Dispatch::value));
        java.util.TreeSet<Integer> values = new java.util.TreeSet<>();
        ordered.forEach(d -> values.add(d.value()));
        List<Dispatch> closed = new ArrayList<>();
        for (Dispatch dispatch : ordered) {
            closed.add(dispatch);
            // For example, values 1, 2, 5 give 1, 2, closer 3, 5, closer 6; a repeated value keeps
            // both dispatches and gets one closer after each.
            if (!values.contains(dispatch.value() + 1)) {
                closed.add(new Dispatch(dispatch.value() + 1, null));
            }
        }
        return closed;
    }

    /**
     * The base range runs from baseFormat to maxFormat and is written both as a list and as
     * min/max fields; each overlay entry states its directory and its own range the same two ways.
     */
    static Map<String, Object> packMcmeta(AssetManifest manifest, boolean modernOnly) {
        AssetManifest.PackSpec pack = manifest.pack();
        java.util.Map<String, Object> descriptor = new LinkedHashMap<>();
        descriptor.put("description", pack.description());
        descriptor.put("pack_format", pack.baseFormat());
        descriptor.put("supported_formats", java.util.List.of(pack.baseFormat(), pack.maxFormat()));
        descriptor.put("min_format", pack.baseFormat());
        descriptor.put("max_format", pack.maxFormat());
        java.util.Map<String, Object> overlay = new LinkedHashMap<>();
        overlay.put("directory", pack.overlayDirectory());
        overlay.put("formats", java.util.List.of(pack.overlayMinFormat(), pack.maxFormat()));
        overlay.put("min_format", pack.overlayMinFormat());
        overlay.put("max_format", pack.maxFormat());
        java.util.List<Object> entries = new ArrayList<>();
        entries.add(overlay);
        if (modernOnly) {
            java.util.Map<String, Object> spawner = new LinkedHashMap<>();
            spawner.put("directory", "spawnercraft_model_1_21_11");
            // The spawner overlay uses a fixed lower format of 75 with the pack's maxFormat as
            // upper bound.
            spawner.put("formats", java.util.List.of(75, pack.maxFormat()));
            spawner.put("min_format", 75);
            spawner.put("max_format", pack.maxFormat());
            entries.add(spawner);
        }
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("pack", descriptor);
        object.put("overlays", java.util.Map.of("entries", entries));
        return object;
    }

    /**
     * Writes entries in the map's sorted key order with the fixed timestamp, so equal maps give
     * identical zip bytes.
     */
    public static byte[] zip(SortedMap<String, byte[]> files) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            // STORED entries need size, compressed size and CRC set before putNextEntry, which is
            // why each entry computes its CRC32 first.
            zip.setMethod(ZipOutputStream.STORED);
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                byte[] content = file.getValue();
                CRC32 checksum = new CRC32();
                checksum.update(content);
                ZipEntry entry = new ZipEntry(file.getKey());
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                entry.setCompressedSize(content.length);
                entry.setCrc(checksum.getValue());
                entry.setTimeLocal(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(content);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * States with an item model use that id moved under item/; the others get an id built from the
     * namespace, tool id and state key.
     */
    public static String stateModel(String namespace, AssetManifest.Tool tool, AssetManifest.State state) {
        return state.itemModel() == null
                ? namespace + ":item/" + tool.id() + "/" + state.key()
                : itemModelTarget(state.itemModel());
    }

    /** Maps an item model id to its model id under the item/ folder of the same namespace. */
    static String itemModelTarget(String itemModel) {
        // Only the first colon changes, so "ns:a/b" becomes "ns:item/a/b".
        return itemModel.replaceFirst(":", ":item/");
    }

    public static String modelPath(String id) {
        // The id must contain a colon; without one, substring(0, -1) throws. "ns:item/x" maps to
        // assets/ns/models/item/x.json.
        int colon = id.indexOf(':');
        return "assets/" + id.substring(0, colon) + "/models/" + id.substring(colon + 1) + ".json";
    }

    public static String texturePath(String id) {
        int colon = id.indexOf(':');
        return "assets/" + id.substring(0, colon) + "/textures/" + id.substring(colon + 1) + ".png";
    }

    public static String itemDefinitionPath(String id) {
        int colon = id.indexOf(':');
        return "assets/" + id.substring(0, colon) + "/items/" + id.substring(colon + 1) + ".json";
    }

    public static String sha1(byte[] bytes) {
        return digest("SHA-1", bytes);
    }

    public static String sha256(byte[] bytes) {
        return digest("SHA-256", bytes);
    }

    /**
     * HexFormat.of() gives lowercase hex; SHA-1 and SHA-256 are required of every Java platform,
     * so the checked exception is rewrapped as unchecked.
     */
    private static String digest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Builds one legacy override that selects the model when custom_model_data reaches the value.
     */
    private static Map<String, Object> override(int value, String model) {
        Map<String, Object> predicate = new LinkedHashMap<>();
        predicate.put("custom_model_data", value);
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("predicate", predicate);
        object.put("model", model);
        return object;
    }

    /**
     * A String model id is wrapped in a minecraft:model node; any other object, such as the
     * vanilla fallback node, is inserted as it is.
     */
    private static Map<String, Object> entry(int threshold, Object model) {
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("threshold", threshold);
        object.put("model", model instanceof String id ? modelRef(id) : model);
        return object;
    }

    /** Wraps a model id in a minecraft:model node. */
    private static Map<String, Object> modelRef(String model) {
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("type", "minecraft:model");
        object.put("model", model);
        return object;
    }

    private static Map<String, Object> rangeDispatch(List<Object> entries, Object fallback) {
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("type", "minecraft:range_dispatch");
        object.put("property", "custom_model_data");
        object.put("entries", entries);
        object.put("fallback", fallback);
        return object;
    }

    private static byte[] json(Object value) {
        // Each JSON file ends with a newline and is encoded as UTF-8.
        return (Json.write(value) + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
