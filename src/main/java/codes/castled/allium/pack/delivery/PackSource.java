/*
 * Picks which zip is served: either the bundled core pack or a configured archive under the plugin
 * root that still holds every structural entry of the bundled one. choose never throws for a bad
 * configuration; it sends each rejection reason to warn and returns the bundled pack instead.
 * missingStructure compares the entry names of the two archives, which it reads through entries.
 */
package codes.castled.allium.pack.delivery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The pack archive served to clients, with its SHA-1 and a description of where it came from.
 *
 * <p>Allium serves this exact archive untouched. A configured archive must contain the bundled
 * core pack's structure to be served; otherwise the bundled pack is delivered.
 */
public record PackSource(byte[] bytes, String sha1, String source, boolean override) {

    /** The bundled generated archive. */
    public static PackSource bundled(byte[] bytes) {
        // override is false here; choose sets it to true only for an accepted configured file.
        return new PackSource(bytes, PackExport.sha1(bytes),
                "the bundled core pack", false);
    }

    /**
     * Resolves the served archive: the configured file when it lies inside the root and retains
     * the bundled core pack's structure, otherwise the bundled pack.
     */
    public static PackSource choose(Path root, String configuredPath, byte[] bundledBytes,
                                    Consumer<String> warn) {
        if (configuredPath == null || configuredPath.isBlank()) {
            return bundled(bundledBytes);
        }

        // Both paths are normalized before startsWith, so a value like ../other.zip resolves
        // outside the root and is refused.
        Path serverRoot = root.toAbsolutePath().normalize();
        Path file = serverRoot.resolve(configuredPath).normalize();
        if (!file.startsWith(serverRoot)) {
            warn.accept("resource-pack.pack-file must be a path inside plugins/Allium/; delivering the bundled core pack");
            return bundled(bundledBytes);
        }

        byte[] configuredBytes;
        try {
            configuredBytes = Files.readAllBytes(file);
        } catch (IOException e) {
            warn.accept("resource-pack.pack-file " + file + " could not be read (" + e
                    + "); delivering the bundled core pack");
            return bundled(bundledBytes);
        }

        List<String> missing;
        try {
            // Also throws when the file holds no readable entries, which is how non-zip data is
            // caught here.
            missing = missingStructure(bundledBytes, configuredBytes);
        } catch (IOException e) {
            warn.accept("resource-pack.pack-file " + file + " is not a zip (" + e.getMessage()
                    + "); delivering the bundled core pack");
            return bundled(bundledBytes);
        }

        if (missing.isEmpty()) {
            // Its files are served verbatim — Allium merges into nothing, overwrites nothing.
            return new PackSource(configuredBytes, PackExport.sha1(configuredBytes), file.toString(), true);
        }

        warn.accept("resource-pack.pack-file " + file + " lacks the core pack's " + missing
                + "; rebuild it from Allium's manifest. Delivering the bundled core pack");
        return bundled(bundledBytes);
    }

    /** Core pack archive entries absent from {@code pack}: its pack.mcmeta and JSON files outside assets/minecraft/lang/. */
    static List<String> missingStructure(byte[] bundled, byte[] pack) throws IOException {
        Set<String> needed = new TreeSet<>();
        for (String name : entries(bundled)) {
            // Required entries are pack.mcmeta and every JSON entry except language files, so
            // assets/minecraft/models/item/x.json counts but assets/minecraft/lang/en_us.json does
            // not.
            if (name.equals("pack.mcmeta") || (name.endsWith(".json") && !name.startsWith("assets/minecraft/lang/"))) {
                needed.add(name);
            }
        }
        needed.removeAll(entries(pack));
        // The TreeSet keeps the missing names sorted, so the warning lists them in a stable order.
        return new ArrayList<>(needed);
    }

    private static Set<String> entries(byte[] zip) throws IOException {
        Set<String> names = new TreeSet<>();
        try (ZipInputStream stream = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) names.add(entry.getName());
        }
        // ZipInputStream returns no entries instead of failing on data that is not a zip, so an
        // empty result is turned into an error here.
        if (names.isEmpty()) throw new IOException("no entries");
        return names;
    }
}
