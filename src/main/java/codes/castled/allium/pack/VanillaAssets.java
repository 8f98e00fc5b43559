/*
 * Reads a client jar once and keeps an immutable index of it: the resource IDs of the models,
 * textures and item definitions found under assets/, plus the UTF-8 text of every model and item
 * definition file, keyed by its full entry name. fromClientJar walks the zip entries and turns
 * each path into a namespace:path ID with resourceId. It then hands the collections to the
 * constructor, which freezes them. Afterwards the has* lookups take IDs while file takes a raw
 * entry path, so callers must hold the right form for each.
 */
package codes.castled.allium.pack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Snapshot of the vanilla client jar's pack-reference assets: the model,
 * texture and item definition IDs it contains and the raw text of its model
 * and item definition files.
 */
public final class VanillaAssets {

    private final String label;
    private final Set<String> models;
    private final Set<String> textures;
    private final Set<String> itemDefinitions;
    private final Map<String, String> files;

    public VanillaAssets(String label, Set<String> models, Set<String> textures, Set<String> itemDefinitions, Map<String, String> files) {
        this.label = label;
        // Set.copyOf and Map.copyOf make unmodifiable copies, so later changes to the caller's
        // collections never show up here; they also reject null elements, keys and values.
        this.models = Set.copyOf(models);
        this.textures = Set.copyOf(textures);
        this.itemDefinitions = Set.copyOf(itemDefinitions);
        this.files = Map.copyOf(files);
    }

    /** Builds the snapshot from a client jar on disk. */
    public static VanillaAssets fromClientJar(Path clientJar) throws IOException {
        Set<String> models = new HashSet<>();
        Set<String> textures = new HashSet<>();
        Set<String> items = new HashSet<>();
        Map<String, String> files = new HashMap<>();
        try (ZipFile zip = new ZipFile(clientJar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (!name.startsWith("assets/") || entry.isDirectory()) {
                    continue;
                }
                Optional<String> model = resourceId(name, "models", ".json");
                Optional<String> texture = resourceId(name, "textures", ".png");
                Optional<String> item = resourceId(name, "items", ".json");
                model.ifPresent(models::add);
                texture.ifPresent(textures::add);
                item.ifPresent(items::add);
                // Only JSON model and item definition files have their text kept; textures are
                // recorded by ID alone, so file returns empty for any PNG path.
                if (model.isPresent() || item.isPresent()) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        // The label is just the jar's file name, without its directory.
        return new VanillaAssets(clientJar.getFileName().toString(), models, textures, items, files);
    }

    static Optional<String> resourceId(String entryName, String directory, String extension) {
        if (!entryName.startsWith("assets/") || !entryName.endsWith(extension)) {
            return Optional.empty();
        }
        String rest = entryName.substring("assets/".length());
        int namespaceEnd = rest.indexOf('/');
        // The directory must sit directly under the namespace: for
        // assets/demo/models/block/stone.json, rest is demo/models/block/stone.json, namespaceEnd
        // is 4 and models/ starts at 5. An entry such as assets/demo/x/models/a.json gives empty.
        if (namespaceEnd < 0 || !rest.startsWith(directory + "/", namespaceEnd + 1)) {
            return Optional.empty();
        }
        String namespace = rest.substring(0, namespaceEnd);
        // The path starts after namespace, slash, directory and slash (4+1+6+1 = 12 in the
        // example) and drops the extension, so the result is demo:block/stone.
        String path = rest.substring(namespaceEnd + 1 + directory.length() + 1, rest.length() - extension.length());
        return Optional.of(namespace + ":" + path);
    }

    public String label() {
        return label;
    }

    public boolean hasModel(String modelId) {
        return models.contains(modelId);
    }

    public boolean hasTexture(String textureId) {
        return textures.contains(textureId);
    }

    public boolean hasItemDefinition(String itemId) {
        return itemDefinitions.contains(itemId);
    }

    /** Raw file content for a {@code assets/...} path, or empty if absent. */
    public Optional<String> file(String entryName) {
        return Optional.ofNullable(files.get(entryName));
    }
}
