/*
 * Merges resource-pack zips held as byte arrays. merge reads the base pack and each contribution
 * into path-sorted maps with readZip, walks the contribution entries in list order, and sends each
 * collision to mergeEntry, which picks a JSON merge rule by the shape of the path or keeps the
 * base bytes with a warning. pack.mcmeta is handled before that dispatch because its overlay
 * directory list, recomputed after every change to it, decides which overlay copies of root item
 * definitions also receive an addon's entries. setTranslations reuses readZip, the overlay list
 * and writeZip to patch single keys in language files. Every merge helper parses, copies only the
 * maps it changes and re-serialises; on any runtime failure it keeps the base bytes and records a
 * warning.
 */
package codes.castled.allium.pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Merges addon contribution resource packs into the core pack. The merge works on in-memory zip bytes only.
 * Item models, item definitions, font, atlas, lang and sounds JSON files are merged by their own rules; any other
 * conflicting entry keeps the base entry and adds a warning.
 */
public final class PackMerger {

    /** Fixed ZIP-entry mtime (2000-01-01T00:00:00) so identical inputs produce identical bytes. */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2000, 1, 1, 0, 0, 0);

    /** One addon's bundled resource pack, tagged with the addon name for warning messages. */
    public record Contribution(String addonName, byte[] zipBytes) {}

    /** Merged zip bytes plus human-readable warnings for every conflict that was resolved by keeping the base entry. */
    public record Result(byte[] bytes, List<String> warnings) {}

    private PackMerger() {}

    /**
     * Merges the contributions onto the core pack zip. Deterministic: same inputs (in order) yield byte-equal output.
     * @throws IOException if a zip cannot be read or written.
     */
    public static Result merge(byte[] baseZip, List<Contribution> contributions) throws IOException {
        // With nothing to merge, the base array is returned as given and is never re-zipped, so
        // readZip's empty-zip check is not applied to it.
        if (contributions == null || contributions.isEmpty()) {
            return new Result(baseZip, List.of());
        }
        // Later contributions see the entries of earlier ones already merged in, so the order of
        // the list decides which addon's entry counts as the base in a conflict.
        SortedMap<String, byte[]> merged = readZip(baseZip);
        List<String> warnings = new ArrayList<>();
        // Overlay directories declared by the merged pack.mcmeta; refreshed whenever an addon's pack.mcmeta is merged.
        List<String> overlayDirs = overlayDirectories(merged.get("pack.mcmeta"));
        // A base without pack.mcmeta starts with an empty overlay list until some addon supplies
        // one.
        for (Contribution contribution : contributions) {
            String addon = contribution.addonName();
            // An unreadable or empty contribution zip makes readZip throw IOException, which
            // aborts the whole merge instead of skipping that addon.
            for (Map.Entry<String, byte[]> entry : readZip(contribution.zipBytes()).entrySet()) {
                String path = entry.getKey();
                byte[] bytes = entry.getValue();
                if ("pack.png".equals(path)) {
                    // Addon pack icons are ignored.
                    continue;
                }
                // pack.mcmeta never reaches mergeEntry. The first one is taken whole when the base
                // has none; later ones go through mergePackMcmeta, which only adds overlay
                // entries.
                if ("pack.mcmeta".equals(path)) {
                    byte[] base = merged.get("pack.mcmeta");
                    if (base == null) {
                        merged.put(path, bytes);
                        // readZip yields paths in sorted order, so this addon's root "assets/..."
                        // entries were already handled with the previous list; the refreshed list
                        // applies to later contributions.
                        overlayDirs = overlayDirectories(bytes);
                    } else {
                        byte[] mergedMcmeta = mergePackMcmeta(base, bytes, addon, warnings);
                        merged.put("pack.mcmeta", mergedMcmeta);
                        overlayDirs = overlayDirectories(mergedMcmeta);
                    }
                    continue;
                }
                // A root item definition is also merged into every overlay copy of the same path, so the addon's
                // entries are present whichever overlay is active.
                if (isRootItemDefinition(path)) {
                    // Example: with overlays ["ov1"], an addon's assets/x/items/a.json is also
                    // merged into ov1/assets/x/items/a.json, but only when that overlay copy
                    // already exists; no overlay copy is ever created here.
                    for (String dir : overlayDirs) {
                        String variant = dir + "/" + path;
                        byte[] shadowed = merged.get(variant);
                        if (shadowed != null) {
                            merged.put(variant, mergeEntry(variant, shadowed, bytes, addon, warnings));
                        }
                    }
                }

                // For the path itself, a new path is stored, byte-identical content changes
                // nothing, and different content goes to mergeEntry.
                byte[] existing = merged.get(path);
                if (existing == null) {
                    // Only newly added item definitions are normalised, so a namespaced
                    // custom_model_data property becomes the short spelling that
                    // mergeItemDefinition also writes.
                    merged.put(path, isItemDefinition(path) ? normalizeItemDefinition(bytes) : bytes);
                } else if (!Arrays.equals(existing, bytes)) {
                    merged.put(path, mergeEntry(path, existing, bytes, addon, warnings));
                }
            }
        }
        // Once there is at least one contribution, the zip is always rewritten, even if no entry
        // changed.
        return new Result(writeZip(merged), List.copyOf(warnings));
    }

    /**
     * Sets one translation key to the given value (or removes it when the value is null) in each listed lang file and
     * in every copy of that file under the pack's overlay directories. Returns the input bytes when nothing changed.
     */
    public static byte[] setTranslations(byte[] zipBytes, List<String> keys, String language,
            String value) throws IOException {
        // Each element of keys is a zip path; language is the JSON property set or removed inside
        // that file.
        SortedMap<String, byte[]> files = readZip(zipBytes);
        boolean changed = false;
        List<String> overlayDirs = overlayDirectories(files.get("pack.mcmeta"));
        for (String key : keys) {
            changed |= setTranslation(files, key, language, value);
            // A translation may live in the core pack or in an overlay. Patch each copy of the same path.
            for (String dir : overlayDirs) {
                String path = dir + "/" + key;
                if (files.containsKey(path)) {
                    changed |= setTranslation(files, path, language, value);
                }
            }
        }
        // An unchanged pack keeps its exact input array and is not re-zipped.
        return changed ? writeZip(files) : zipBytes;
    }

    /**
     * Returns whether files changed. A missing file given a value becomes a one-key file; a
     * removal that leaves the object empty deletes the entry.
     */
    private static boolean setTranslation(Map<String, byte[]> files, String key, String language,
            String value) throws IOException {
        byte[] original = files.get(key);
        // Nothing to remove from a file that does not exist.
        if (original == null && value == null) return false;
        Map<String, Object> translations;
        try {
            // The parsed map is copied into a LinkedHashMap so key order is preserved and the
            // parsed object itself is not modified.
            translations = original == null ? new LinkedHashMap<>() : new LinkedHashMap<>(Json.parseObject(utf8(original)));
        } catch (RuntimeException e) {
            // Unlike the merge helpers, which warn and keep the base, a bad language file here
            // fails the whole call with the path in the message.
            throw new IOException("Invalid pack language entry " + key, e);
        }
        if (value == null) {
            if (!translations.containsKey(language)) return false;
            translations.remove(language);
        } else if (value.equals(translations.put(language, value))) {
            return false;
        }
        // An empty object is dropped rather than written as "{}".
        if (translations.isEmpty()) files.remove(key);
        else files.put(key, utf8Bytes(Json.write(translations)));
        return true;
    }

    /**
     * Each test strips any overlay prefix first, so ov1/assets/x/lang/en_us.json is merged like
     * the root lang file. The tests run in this order; for example assets/x/models/item/a.json
     * goes to mergeItemModel.
     */
    private static byte[] mergeEntry(String path, byte[] base, byte[] addon, String addonName,
                                     List<String> warnings) {
        if (isItemModel(path)) {
            return mergeItemModel(path, base, addon, addonName, warnings);
        }
        if (isItemDefinition(path)) {
            return mergeItemDefinition(path, base, addon, addonName, warnings);
        }
        if (isFontJson(path)) {
            return mergeListField(path, base, addon, "providers", addonName, warnings);
        }
        if (isAtlasJson(path)) {
            return mergeListField(path, base, addon, "sources", addonName, warnings);
        }
        if (isLangOrSoundsJson(path)) {
            return mergeMapKeys(path, base, addon, addonName, warnings);
        }
        // Textures, models outside models/item and every other path end here with the base bytes
        // unchanged.
        warnings.add("Pack merge conflict at " + path + " from addon " + addonName + "; kept base pack entry.");
        return base;
    }

    /** Combine overlay directories from both pack.mcmeta files; a directory already declared keeps the base entry. */
    private static byte[] mergePackMcmeta(byte[] base, byte[] addon, String addonName, List<String> warnings) {
        try {
            Map<String, Object> baseRoot = Json.parseObject(utf8(base));
            Map<String, Object> addonRoot = Json.parseObject(utf8(addon));
            List<Object> addonEntries = extractOverlayEntries(addonRoot);
            // An addon mcmeta without overlay entries changes nothing; its other fields are never
            // merged in.
            if (addonEntries.isEmpty()) {
                return base;
            }
            // Copy every level that is changed instead of modifying the parsed maps.
            Map<String, Object> root = new LinkedHashMap<>(baseRoot);
            // A base "overlays" value that is not an object is replaced by a fresh map holding
            // only the entries list.
            Map<String, Object> overlays = root.get("overlays") instanceof Map<?, ?> existingOverlays
                ? new LinkedHashMap<>((Map<String, Object>) existingOverlays)
                : new LinkedHashMap<>();
            // extractOverlayEntries can return the parsed list itself, so it is copied before
            // addon entries are appended.
            List<Object> entries = new ArrayList<>(extractOverlayEntries(baseRoot));
            Set<String> seenDirs = new LinkedHashSet<>();
            for (Object entry : entries) {
                String dir = overlayDir(entry);
                if (dir != null) {
                    seenDirs.add(dir);
                }
            }
            boolean changed = false;
            for (Object entry : addonEntries) {
                String dir = overlayDir(entry);
                if (dir == null) {
                    continue; // entry without a string directory
                }
                // Set.add is false for a directory already seen, including one added by an earlier
                // entry of this same addon.
                if (seenDirs.add(dir)) {
                    entries.add(entry);
                    changed = true;
                } else {
                    warnings.add("Pack merge skipped duplicate overlay directory '" + dir + "' from addon " + addonName + ".");
                }
            }
            // When every addon directory was a duplicate or missing, the exact base bytes come
            // back.
            if (!changed) {
                return base;
            }
            overlays.put("entries", entries);
            root.put("overlays", overlays);
            return utf8Bytes(Json.write(root));
        } catch (RuntimeException e) {
            // Any runtime failure while parsing or casting keeps the base file, with the exception
            // message in the warning.
            warnings.add("Could not merge pack.mcmeta from addon " + addonName + " (" + e.getMessage() + "); kept base.");
            return base;
        }
    }

    /** Merges item-model overrides — plain overrides merge by predicate, custom_model_data predicates merge by value. */
    private static byte[] mergeItemModel(String path, byte[] base, byte[] addon, String addonName,
                                         List<String> warnings) {
        try {
            Map<String, Object> baseRoot = Json.parseObject(utf8(base));
            Map<String, Object> addonRoot = Json.parseObject(utf8(addon));
            // Both files need an overrides array; otherwise the base is kept, so the addon's other
            // top-level fields are never used.
            if (!(baseRoot.get("overrides") instanceof List<?> baseOv)
                || !(addonRoot.get("overrides") instanceof List<?> addonOv)) {
                warnings.add("Pack merge conflict at " + path + " from addon " + addonName + " (no overrides array); kept base.");
                return base;
            }
            List<Map<String, Object>> plainBase = new ArrayList<>();
            // custom_model_data overrides, kept sorted by their value and written after the plain overrides.
            TreeMap<Long, Map<String, Object>> cmdOverrides = new TreeMap<>();
            List<Map<String, Object>> plainAddon = new ArrayList<>();
            Set<String> basePredicateKeys = new LinkedHashSet<>();
            // A base override counts as custom_model_data only when its predicate is exactly one
            // numeric custom_model_data key. If two base overrides share a value, the later one
            // replaces the earlier in the TreeMap.
            for (Object o : baseOv) {
                // Items that are not JSON objects are skipped and so are dropped from the written
                // overrides.
                if (!(o instanceof Map<?, ?> raw)) continue;
                Map<String, Object> override = (Map<String, Object>) raw;
                Long cmd = customModelDataOf(override);
                String predicateKey = predicateKey(override);
                if (cmd != null) {
                    cmdOverrides.put(cmd, override);
                    basePredicateKeys.add(predicateKey);
                } else {
                    plainBase.add(override);
                    basePredicateKeys.add(predicateKey);
                }
            }
            for (Object o : addonOv) {
                if (!(o instanceof Map<?, ?> raw)) continue;
                Map<String, Object> override = (Map<String, Object>) raw;
                Long cmd = customModelDataOf(override);
                String predicateKey = predicateKey(override);
                if (cmd != null) {
                    // The same value with identical JSON is removed silently; the same value with
                    // different JSON keeps the base override and warns.
                    Map<String, Object> existing = cmdOverrides.get(cmd);
                    if (existing == null) {
                        cmdOverrides.put(cmd, override);
                        basePredicateKeys.add(predicateKey);
                    } else if (!Json.write(existing).equals(Json.write(override))) {
                        warnings.add("Pack merge conflict at " + path + " custom_model_data=" + cmd + " from addon "
                            + addonName + "; kept base.");
                    }
                } else {
                    // Plain overrides match on their full predicate: a new predicate is appended, an already known
                    // predicate keeps the base override and warns.
                    if (basePredicateKeys.add(predicateKey)) {
                        plainAddon.add(override);
                    } else {
                        warnings.add("Pack merge conflict at " + path + " override " + predicateKey + " from addon "
                            + addonName + "; kept base.");
                    }
                }
            }
            // Output order is base plain overrides in their order, then new addon plain overrides,
            // then custom_model_data overrides in ascending value. Example: base [{cmd 5},
            // {damaged 1}] plus addon [{cmd 2}] gives [{damaged 1}, {cmd 2}, {cmd 5}].
            List<Map<String, Object>> overrides = new ArrayList<>(plainBase);
            overrides.addAll(plainAddon);
            overrides.addAll(cmdOverrides.values());
            // Every top-level field other than overrides comes from the base file.
            Map<String, Object> root = new LinkedHashMap<>(baseRoot);
            root.put("overrides", overrides);
            return utf8Bytes(Json.write(root));
        } catch (RuntimeException e) {
            warnings.add("Could not merge item model " + path + " from addon " + addonName + " (" + e.getMessage() + "); kept base.");
            return base;
        }
    }

    /**
     * Merges two item definitions whose models are custom_model_data range dispatches with the same index, entry by
     * threshold. Any other pair keeps the base definition and warns.
     */
    private static byte[] mergeItemDefinition(String path, byte[] base, byte[] addon, String addonName,
                                              List<String> warnings) {
        try {
            Map<String, Object> baseRoot = Json.parseObject(utf8(base));
            Map<String, Object> addonRoot = Json.parseObject(utf8(addon));
            if (!(baseRoot.get("model") instanceof Map<?, ?> baseModelRaw)
                || !(addonRoot.get("model") instanceof Map<?, ?> addonModelRaw)) {
                warnings.add("Pack merge conflict at " + path + " from addon " + addonName + "; kept base.");
                return base;
            }
            Map<String, Object> baseModel = (Map<String, Object>) baseModelRaw;
            Map<String, Object> addonModel = (Map<String, Object>) addonModelRaw;
            // A missing or non-numeric index counts as 0 through indexOf, so a file with no index
            // and one with index 0 are compatible.
            if (!isCmdRangeDispatch(baseModel) || !isCmdRangeDispatch(addonModel) || indexOf(baseModel) != indexOf(addonModel)) {
                warnings.add("Pack merge conflict at " + path + " from addon " + addonName + " (incompatible item definition); kept base.");
                return base;
            }
            List<?> baseEntries = baseModel.get("entries") instanceof List<?> list ? list : List.of();
            List<?> addonEntries = addonModel.get("entries") instanceof List<?> list ? list : List.of();
            // Thresholds are keyed as doubles, so 1 and 1.0 are the same entry. Base entries
            // without a numeric threshold are dropped, and a repeated base threshold keeps the
            // later entry.
            TreeMap<Double, Map<String, Object>> entries = new TreeMap<>();
            for (Object o : baseEntries) {
                if (!(o instanceof Map<?, ?> raw)) continue;
                Map<String, Object> entry = (Map<String, Object>) raw;
                if (entry.get("threshold") instanceof Number threshold) {
                    entries.put(threshold.doubleValue(), entry);
                }
            }
            for (Object o : addonEntries) {
                if (!(o instanceof Map<?, ?> raw)) continue;
                Map<String, Object> addonEntry = (Map<String, Object>) raw;
                if (!(addonEntry.get("threshold") instanceof Number thresholdNumber)) continue;
                double threshold = thresholdNumber.doubleValue();
                Map<String, Object> existing = entries.get(threshold);
                if (existing == null) {
                    entries.put(threshold, addonEntry);
                } else if (!Json.write(existing).equals(Json.write(addonEntry))) {
                    warnings.add("Pack merge conflict at " + path + " threshold=" + threshold + " from addon " + addonName + "; kept base.");
                }
            }
            Map<String, Object> model = new LinkedHashMap<>(baseModel);
            // Both files may use either spelling of the property; the result always uses the short
            // one.
            model.put("property", "custom_model_data");
            // The addon's fallback is used only when the base has none.
            if (!model.containsKey("fallback") && addonModel.containsKey("fallback")) {
                model.put("fallback", addonModel.get("fallback"));
            }
            // Entries come out in ascending threshold order. Example: base thresholds [1, 3] plus
            // addon [2, 3 identical] gives [1, 2, 3].
            model.put("entries", new ArrayList<>(entries.values()));
            Map<String, Object> root = new LinkedHashMap<>(baseRoot);
            root.put("model", model);
            return utf8Bytes(Json.write(root));
        } catch (RuntimeException e) {
            warnings.add("Could not merge item definition " + path + " from addon " + addonName + " (" + e.getMessage() + "); kept base.");
            return base;
        }
    }

    /** Unions two same-field arrays (fonts/atlases); duplicates are dropped by exact JSON equality. */
    private static byte[] mergeListField(String path, byte[] base, byte[] addon, String field, String addonName,
                                         List<String> warnings) {
        try {
            Map<String, Object> baseRoot = Json.parseObject(utf8(base));
            Map<String, Object> addonRoot = Json.parseObject(utf8(addon));
            // Both files must hold an array under the same field name (providers for fonts,
            // sources for atlases); otherwise the base is kept.
            if (!(baseRoot.get(field) instanceof List<?> baseList) || !(addonRoot.get(field) instanceof List<?> addonList)) {
                warnings.add("Pack merge conflict at " + path + " from addon " + addonName + "; kept base.");
                return base;
            }
            List<Object> merged = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (Object item : baseList) {
                // The key is the Json.write text, so duplicates within the base are also collapsed
                // and the first copy keeps its position.
                if (seen.add(Json.write(item))) {
                    merged.add(item);
                }
            }
            for (Object item : addonList) {
                if (seen.add(Json.write(item))) {
                    merged.add(item);
                }
            }
            // New addon items follow all base items, and other top-level fields come from the
            // base.
            Map<String, Object> root = new LinkedHashMap<>(baseRoot);
            root.put(field, merged);
            return utf8Bytes(Json.write(root));
        } catch (RuntimeException e) {
            warnings.add("Could not merge " + path + " from addon " + addonName + " (" + e.getMessage() + "); kept base.");
            return base;
        }
    }

    /** Unions top-level keys (lang/sounds); the same key with a different value keeps the base entry. */
    private static byte[] mergeMapKeys(String path, byte[] base, byte[] addon, String addonName, List<String> warnings) {
        try {
            Map<String, Object> baseRoot = Json.parseObject(utf8(base));
            Map<String, Object> addonRoot = Json.parseObject(utf8(addon));
            // Only top-level keys are compared. A sounds.json event present in both files with
            // different contents keeps the base event whole; its sound lists are not combined.
            Map<String, Object> root = new LinkedHashMap<>(baseRoot);
            for (Map.Entry<String, Object> entry : addonRoot.entrySet()) {
                if (!root.containsKey(entry.getKey())) {
                    root.put(entry.getKey(), entry.getValue());
                } else if (!Json.write(root.get(entry.getKey())).equals(Json.write(entry.getValue()))) {
                    warnings.add("Pack merge conflict at " + path + " key '" + entry.getKey() + "' from addon "
                        + addonName + "; kept base.");
                }
            }
            // The file is re-serialised even when the addon added no new key.
            return utf8Bytes(Json.write(root));
        } catch (RuntimeException e) {
            warnings.add("Could not merge " + path + " from addon " + addonName + " (" + e.getMessage() + "); kept base.");
            return base;
        }
    }

    /**
     * Accepts both the namespaced and the bare spelling of the type and of the property.
     */
    private static boolean isCmdRangeDispatch(Map<String, Object> override) {
        Object type = override.get("type");
        Object property = override.get("property");
        return ("minecraft:range_dispatch".equals(type) || "range_dispatch".equals(type))
            && ("minecraft:custom_model_data".equals(property) || "custom_model_data".equals(property));
    }

    private static byte[] normalizeItemDefinition(byte[] base) {
        try {
            Map<String, Object> root = Json.parseObject(utf8(base));
            if (!(root.get("model") instanceof Map<?, ?> rawModel)) return base;
            Map<String, Object> model = (Map<String, Object>) rawModel;
            // Only the namespaced property triggers a rewrite; a definition already using the
            // short spelling is returned as its original bytes.
            if (!isCmdRangeDispatch(model) || !"minecraft:custom_model_data".equals(model.get("property"))) return base;
            Map<String, Object> normalizedModel = new LinkedHashMap<>(model);
            normalizedModel.put("property", "custom_model_data");
            Map<String, Object> normalizedRoot = new LinkedHashMap<>(root);
            normalizedRoot.put("model", normalizedModel);
            return utf8Bytes(Json.write(normalizedRoot));
        } catch (RuntimeException ignored) {
            // Definitions that cannot be parsed are kept as they are.
        }
        return base;
    }

    private static int indexOf(Map<String, Object> dispatch) {
        // intValue truncates, so an index of 1.9 compares as 1.
        return dispatch.get("index") instanceof Number index ? index.intValue() : 0;
    }

    private static Long customModelDataOf(Map<String, Object> override) {
        if (!(override.get("predicate") instanceof Map<?, ?> raw)) {
            return null;
        }
        Map<?, ?> predicate = raw;
        // A predicate with any second key, for example {custom_model_data: 1, damaged: 0}, is
        // treated as a plain override. longValue truncates, so 1.5 becomes 1.
        if (predicate.size() != 1 || !(predicate.get("custom_model_data") instanceof Number value)) {
            return null;
        }
        return value.longValue();
    }

    /** Canonical identity of an override's predicate ("{}" when it has none). */
    private static String predicateKey(Map<String, Object> override) {
        Object predicate = override.get("predicate");
        // Plain overrides are matched on this text, so two predicates count as equal only when
        // Json.write produces the same string.
        return predicate == null ? "{}" : Json.write(predicate);
    }

    private static boolean isItemModel(String path) {
        String relative = stripOverlayPrefix(path);
        return relative.startsWith("assets/") && relative.contains("/models/item/") && relative.endsWith(".json");
    }

    private static boolean isItemDefinition(String path) {
        String relative = stripOverlayPrefix(path);
        return relative.startsWith("assets/") && relative.contains("/items/") && relative.endsWith(".json");
    }

    /** Item definitions at the pack root only; overlay paths do not start with "assets/". */
    private static boolean isRootItemDefinition(String path) {
        return path.startsWith("assets/") && path.contains("/items/") && path.endsWith(".json");
    }

    private static boolean isFontJson(String path) {
        String relative = stripOverlayPrefix(path);
        return relative.startsWith("assets/") && relative.contains("/font/") && relative.endsWith(".json");
    }

    private static boolean isAtlasJson(String path) {
        String relative = stripOverlayPrefix(path);
        return relative.startsWith("assets/") && relative.contains("/atlases/") && relative.endsWith(".json");
    }

    private static boolean isLangOrSoundsJson(String path) {
        String relative = stripOverlayPrefix(path);
        // A sounds.json at any depth under assets matches, as does any .json file inside a lang
        // directory.
        return relative.startsWith("assets/")
            && ((relative.contains("/lang/") && relative.endsWith(".json")) || relative.endsWith("/sounds.json"));
    }

    /** The path inside its overlay: everything before the first "/assets/" is dropped. */
    private static String stripOverlayPrefix(String path) {
        // Example: "ov1/assets/x/font/default.json" becomes "assets/x/font/default.json". A root
        // path such as "assets/x/font/default.json" has no slash before "assets/" and is returned
        // unchanged.
        int assets = path.indexOf("/assets/");
        return assets >= 0 ? path.substring(assets + 1) : path;
    }

    /**
     * The overlay directories declared by a pack.mcmeta, in declaration order. Missing or malformed input yields an
     * empty list; entries without a non-blank string directory are skipped.
     */
    static List<String> overlayDirectories(byte[] packMcmeta) {
        // Callers pass the result of a map lookup, so a pack without pack.mcmeta gives an empty
        // list.
        if (packMcmeta == null) {
            return List.of();
        }
        try {
            List<String> directories = new ArrayList<>();
            for (Object entry : extractOverlayEntries(Json.parseObject(utf8(packMcmeta)))) {
                String dir = overlayDir(entry);
                // Blank directories are dropped here, while mergePackMcmeta still keeps them as
                // entries when merging.
                if (dir != null && !dir.isBlank()) {
                    directories.add(dir);
                }
            }
            return directories;
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /** The overlays.entries array of a pack.mcmeta, or an empty list when it is missing or malformed. */
    private static List<Object> extractOverlayEntries(Map<String, Object> root) {
        if (root.get("overlays") instanceof Map<?, ?> overlays
            && overlays.get("entries") instanceof List<?> entries) {
            // The parsed list itself is returned, not a copy, so a caller that adds entries must
            // copy it first.
            return (List<Object>) entries;
        }
        return List.of();
    }

    /** String directory of one overlay entry, or null when it has none. */
    private static String overlayDir(Object entry) {
        // A directory given as a number or any other non-string value yields null.
        return entry instanceof Map<?, ?> map && map.get("directory") instanceof String dir ? dir : null;
    }

    /**
     * Reads every file entry of the zip, keyed by its path with backslashes turned into slashes and leading slashes
     * removed.
     */
    public static SortedMap<String, byte[]> readZip(byte[] zipBytes) throws IOException {
        // The TreeMap keeps paths sorted, which fixes the order in which merge visits entries.
        SortedMap<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Example: "\\assets\\x.json" becomes "assets/x.json". Two entries that normalise
                // to the same path leave the later entry's bytes.
                String path = entry.getName().replace('\\', '/');
                while (path.startsWith("/")) {
                    path = path.substring(1);
                }
                // .. would let a contribution address entries outside the pack.
                if (!path.isEmpty() && !path.contains("..")) {
                    // readAllBytes reads only the current entry, because ZipInputStream ends its
                    // stream at the entry boundary.
                    entries.put(path, in.readAllBytes());
                }
            }
        }
        // A zip that holds only directories or only rejected paths also counts as empty.
        if (entries.isEmpty()) {
            throw new IOException("resource pack zip contains no entries");
        }
        return entries;
    }

    /** Writes entries in path order with a fixed mtime. */
    public static byte[] writeZip(SortedMap<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(buffer)) {
            List<String> names = new ArrayList<>(entries.keySet());
            names.sort(Comparator.naturalOrder()); // identical inputs yield byte-identical output
            for (String name : names) {
                byte[] bytes = entries.get(name);
                ZipEntry entry = new ZipEntry(name);
                // setTimeLocal keeps the stored timestamp independent of the clock, so only names
                // and contents vary between runs.
                entry.setTimeLocal(ENTRY_TIME);
                out.putNextEntry(entry);
                out.write(bytes);
                out.closeEntry();
            }
        }
        return buffer.toByteArray();
    }

    private static String utf8(byte[] bytes) {
        // Invalid UTF-8 sequences are replaced, not rejected, so broken text reaches the JSON
        // parser as replacement characters.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] utf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
