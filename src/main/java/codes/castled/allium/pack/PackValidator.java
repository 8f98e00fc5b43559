/*
 * Validates a built resource pack against its asset manifest and against how a client of a given
 * pack format would read it. `unzip` turns the archive into a sorted path-to-bytes map.
 * `structure` runs the manifest checks, parses every JSON and mcmeta file, checks PNG headers,
 * walks references out from fixed entry points to find missing and unused files, and checks
 * dispatch values. `lane` builds a `View` of the files one client sees after its selected overlays
 * are applied. It then resolves every model and item reference, simulates rendering for each state
 * CMD and the values that must fall back, and compares carrier files with vanilla through
 * `parity`. Problems are collected as strings rather than thrown, and `Report` bundles one lane's
 * outcome.
 */
package codes.castled.allium.pack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Checks a rendered pack as the client will: structure (every JSON parses,
 * every texture has a usable PNG header, nothing unreachable), manifest consistency (unique
 * CMDs, owned values inside the tool's range), and - per declared format - correct
 * resolution of every reference down to the vanilla files,
 * {@code custom_model_data} dispatch on the single scalar, and overrides only
 * where the format still reads them.
 */
public final class PackValidator {
    /** Where float comparison stops being exact; beyond this a {@code threshold} cannot be trusted. */
    public static final int FLOAT_EXACT_LIMIT = 1 << 24;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private PackValidator() {}

    /** The outcome of one format lane. {@code clean()} means the lane is correct. */
    public record Report(String lane, PackFormatRules.Result format, List<String> errors, List<String> notes,
            Map<String, String> renders) {
        /**
         * Copies every collection into an unmodifiable one, so a report cannot change after it is
         * built. `Map.copyOf` does not promise the insertion order of the `LinkedHashMap` that
         * `lane` fills.
         */
        public Report(String lane, PackFormatRules.Result format, List<String> errors, List<String> notes,
                Map<String, String> renders) {
            this.lane = lane;
            this.format = format;
            this.errors = List.copyOf(errors);
            this.notes = List.copyOf(notes);
            this.renders = Map.copyOf(renders);
        }

        /**
         * Both conditions must hold: a lane with no errors is still not clean when the format
         * result is incompatible.
         */
        public boolean clean() {
            return errors.isEmpty() && format.compatible();
        }
    }

    /** Zip bytes to path → bytes. Rejects duplicate names. */
    public static SortedMap<String, byte[]> unzip(byte[] zip) throws IOException {
        // A `TreeMap` keeps paths sorted, so the later passes in `structure` report problems in a
        // fixed, repeatable order.
        SortedMap<String, byte[]> files = new TreeMap<>();
        // Entry names are decoded as UTF-8.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Directory entries carry no content and are dropped, so only real files end up in
                // the map.
                if (entry.isDirectory()) {
                    continue;
                }
                // `put` returns the earlier value for a repeated name, which turns a silent
                // last-one-wins overwrite into a failure. `readAllBytes` reads only up to the end
                // of the current entry.
                if (files.put(entry.getName(), in.readAllBytes()) != null) {
                    throw new IOException("duplicate zip entry " + entry.getName());
                }
            }
        }
        return files;
    }

    /** Format-agnostic structure checks. */
    public static List<String> structure(SortedMap<String, byte[]> files, AssetManifest manifest) {
        // Uses `local = false`, so every non-distributable texture counts as a problem.
        return structure(files, manifest, false);
    }

    /**
     * Manifest problems come first, then per-file parse and type problems, then graph problems.
     * Files that fail to parse are left out of `json`, so reachability treats them as leaves and
     * `dispatchValues` skips them. A missing `pack.mcmeta` is reported here and again by
     * `reachability` as a missing entry point.
     */
    public static List<String> structure(SortedMap<String, byte[]> files, AssetManifest manifest, boolean local) {
        List<String> problems = new ArrayList<>(manifest(manifest, local));
        Map<String, Object> json = new HashMap<>();
        for (var entry : files.entrySet()) {
            String path = entry.getKey();
            // `.mcmeta` files are JSON as well and go through the same parser.
            if (path.endsWith(".json") || path.endsWith(".mcmeta")) {
                try {
                    json.put(path, Json.parse(new String(entry.getValue(), StandardCharsets.UTF_8)));
                } catch (IllegalArgumentException e) {
                    // Only `IllegalArgumentException` from the parser becomes a problem; any other
                    // exception propagates to the caller.
                    problems.add(path + ": " + e.getMessage());
                }
            } else if (path.endsWith(".png")) {
                // `png` returns empty for an accepted image, so only failures add a line.
                png(entry.getValue()).ifPresent(p -> problems.add(path + ": " + p));
            } else {
                // Anything that is not JSON, mcmeta or PNG is reported, because the pack is
                // expected to hold only these three kinds of file.
                problems.add(path + ": unexpected file type");
            }
        }
        if (!files.containsKey("pack.mcmeta")) {
            problems.add("pack.mcmeta is missing");
        }
        reachability(files, json, manifest, problems);
        dispatchValues(json, manifest, problems);
        return problems;
    }

    /** Manifest internal consistency, including vanilla-visible structure. */
    public static List<String> manifest(AssetManifest manifest) {
        // Uses `local = false`, the stricter, distributable mode.
        return manifest(manifest, false);
    }

    /**
     * `local` only relaxes the distributable-texture rule; every other check is the same in both
     * modes.
     */
    public static List<String> manifest(AssetManifest manifest, boolean local) {
        List<String> problems = new ArrayList<>();
        // `ids` and `behaviors` are shared by all tools. `itemModels` also spans every tool and
        // state, aliases included, so an alias may not repeat another state's `item_model`.
        Set<String> ids = new HashSet<>(), behaviors = new HashSet<>();
        Set<String> itemModels = new HashSet<>();
        Set<String> textures = new HashSet<>();
        for (AssetManifest.Texture texture : manifest.textures()) {
            if (!textures.add(texture.id())) {
                problems.add("texture " + texture.id() + " is listed twice");
            }
            // The declared file must be exactly the path derived from the id, so the pack builder
            // and the manifest can never disagree on where a texture lives.
            if (!texture.file().equals(CorePackBuilder.texturePath(texture.id()))) {
                problems.add("texture " + texture.id() + " must live at " + CorePackBuilder.texturePath(texture.id()));
            }
            if (!texture.distributable() && !local) {
                problems.add("texture " + texture.id() + " is not distributable; server-only art belongs in a local export, not the manifest");
            }
        }
        // An index loop lets each pair of tools be compared once, with `j > i`. With n tools that
        // is n(n-1)/2 overlap checks, and each collision is reported once, under the earlier tool.
        List<AssetManifest.Tool> tools = manifest.tools();
        for (int i = 0; i < tools.size(); i++) {
            AssetManifest.Tool tool = tools.get(i);
            if (!ids.add(tool.id())) {
                problems.add("tool " + tool.id() + " is listed twice");
            }
            if (!behaviors.add(tool.behavior())) {
                problems.add("behavior " + tool.behavior() + " is listed twice");
            }
            // Dispatch thresholds are compared as floats, so values must stay below 2^24. That
            // gives the range 1..16777215. For example, 16777217 has no exact float and rounds to
            // 16777216, which would make two CMDs indistinguishable.
            if (tool.allocation().first() < 1 || tool.allocation().last() >= FLOAT_EXACT_LIMIT) {
                problems.add(tool.id() + " allocation " + tool.allocation() + " cannot use values outside 1.." + (FLOAT_EXACT_LIMIT - 1));
            }
            for (int j = i + 1; j < tools.size(); j++) {
                AssetManifest.Tool other = tools.get(j);
                if (tool.allocation().overlaps(other.allocation())) {
                    problems.add(tool.id() + " allocation " + tool.allocation() + " collides with " + other.id() + " " + other.allocation());
                }
            }
            // These sets are per tool. Repeats across tools are caught only through the allocation
            // overlap check above.
            Set<String> stateKeys = new HashSet<>();
            Set<Integer> cmds = new HashSet<>();
            for (AssetManifest.State state : tool.states()) {
                if (!stateKeys.add(state.key())) {
                    problems.add(tool.id() + " state " + state.key() + " is listed twice");
                }
                if (!cmds.add(state.customModelData())) {
                    problems.add(tool.id() + " uses " + state.customModelData() + " twice");
                }
                if (!tool.allocation().contains(state.customModelData())) {
                    problems.add(tool.id() + " state " + state.key() + " value " + state.customModelData()
                            + " is outside its allocation " + tool.allocation());
                }
                // `!=` is left-associative, so this reads `(itemModel != null) != usesItemModel`.
                // It fails when a state's use of `item_model` disagrees with the tool's flag, or
                // when a state has aliases but no `item_model` for them to belong to.
                if (state.itemModel() != null != tool.usesItemModel() || (state.itemModel() == null && !state.modelAliases().isEmpty())) {
                    problems.add(tool.id() + " must use the same model selection method for each state");
                }
                // Item model ids must be unique across the whole manifest, because each one
                // becomes its own item definition file.
                if (state.itemModel() != null && !itemModels.add(state.itemModel())) {
                    problems.add("item_model " + state.itemModel() + " is listed twice");
                }
                for (String alias : state.modelAliases()) {
                    if (!itemModels.add(alias)) {
                        problems.add("item_model " + alias + " is listed twice");
                    }
                }
                // Texture and provenance checks apply only to ready tools. `continue` skips the
                // provenance check when there is no texture to look up.
                if (tool.ready()) {
                    if (state.texture() == null) {
                        problems.add(tool.id() + " state " + state.key() + " has no texture");
                        continue;
                    }
                    // Only ids with an explicit `minecraft:` prefix count as vanilla; any other
                    // id, including a bare one, needs a manifest texture entry.
                    if (!state.texture().startsWith("minecraft:") && manifest.texture(state.texture()).isEmpty()) {
                        problems.add(tool.id() + " state " + state.key() + " texture " + state.texture() + " has no provenance entry");
                    }
                }
            }
            // Carrier and parent requirements also apply only to ready tools, matching the tools
            // that `reachability` and `lane` seed.
            if (tool.ready()) {
                if (!manifest.carriers().containsKey(tool.carrier())) {
                    problems.add(tool.id() + " carrier " + tool.carrier() + " has no vanilla files in the manifest");
                }
                if (tool.modelParent() == null) {
                    problems.add(tool.id() + " needs a modelParent");
                }
            }
        }
        return problems;
    }

    /** Every generated file must be reachable from an entry point, and every reference must exist. */
    private static void reachability(SortedMap<String, byte[]> files, Map<String, Object> json,
            AssetManifest manifest, List<String> problems) {
        // Carrier item definitions are generated inside this overlay directory, not in the base
        // tree.
        String overlayRoot = manifest.pack().overlayDirectory() + "/";
        // Overlay directories declared by `pack.mcmeta`, used below to pull in overlay copies of
        // reached asset files.
        List<String> overlays = PackMerger.overlayDirectories(files.get("pack.mcmeta"));
        Deque<String> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        queue.add("pack.mcmeta");
        // The command-hint files are always entry points, whatever the manifest holds.
        queue.addAll(CommandHintAssets.PATHS);
        for (String path : CommandHintAssets.PATHS) {
            // Each hint file must have parsed to an object with exactly one string entry under
            // `command.unknown.command`. A file that failed to parse has no node and fails here
            // too. Adding a second key also fails.
            if (!(json.get(path) instanceof Map<?, ?> strings)
                    || strings.size() != 1
                    || !(strings.get("command.unknown.command") instanceof String)) {
                problems.add(path + " must contain only the unknown-command hint");
            }
        }
        // `pack.png` is optional, but when present it counts as reachable.
        if (files.containsKey("pack.png")) {
            queue.add("pack.png");
        }
        // Seeds for each ready tool: the carrier model, the overlay item definition when the tool
        // does not use item models, each state's item definition, and for every alias both its
        // definition and its target model.
        for (AssetManifest.Tool tool : manifest.readyTools()) {
            queue.add("assets/minecraft/models/item/" + tool.carrier() + ".json");
            if (!tool.usesItemModel()) {
                queue.add(overlayRoot + "assets/minecraft/items/" + tool.carrier() + ".json");
            }
            for (AssetManifest.State state : tool.states()) {
                if (state.itemModel() != null) {
                    queue.add(CorePackBuilder.itemDefinitionPath(state.itemModel()));
                    for (String alias : state.modelAliases()) {
                        queue.add(CorePackBuilder.itemDefinitionPath(alias));
                        queue.add(CorePackBuilder.modelPath(CorePackBuilder.itemModelTarget(alias)));
                    }
                }
            }
        }
        // Breadth-first walk. `visited` stops revisits, so a parent cycle or a shared parent
        // cannot loop forever or be counted twice.
        while (!queue.isEmpty()) {
            String path = queue.poll();
            if (!visited.add(path)) {
                continue;
            }
            // Only seeded paths can be reported as missing here. References found inside files are
            // queued only if the pack holds them, so references to vanilla files are left for
            // `lane` to resolve.
            if (!files.containsKey(path)) {
                problems.add("entry point or reference " + path + " is missing from the pack");
                continue;
            }
            // Reaching a base asset also reaches every overlay file with the same relative path,
            // so overlay replacements are not reported as unused while their base file is in use.
            if (path.startsWith("assets/")) {
                for (String overlay : overlays) {
                    String override = overlay + "/" + path;
                    if (files.containsKey(override)) {
                        queue.add(override);
                    }
                }
            }
            // PNGs and JSON that failed to parse have no node, so the walk stops at them.
            Object node = json.get(path);
            if (node == null) {
                continue;
            }
            for (String reference : modelReferences(node)) {
                // References are normalized to namespaced ids before being mapped to pack paths,
                // so `item/foo` and `minecraft:item/foo` reach the same file.
                String target = CorePackBuilder.modelPath(normalize(reference));
                if (files.containsKey(target)) {
                    queue.add(target);
                }
            }
            for (String reference : textureReferences(node)) {
                String target = CorePackBuilder.texturePath(normalize(reference));
                if (files.containsKey(target)) {
                    queue.add(target);
                }
            }
        }
        // The check covers overlay paths too, since `files` still holds them under their prefixed
        // names.
        for (String path : files.keySet()) {
            if (!visited.contains(path)) {
                problems.add(path + " is not referenced by any entry point (unused file)");
            }
        }
    }

    /** Every generated dispatch entry must name a CMD owned by its tool and correspond to one. */
    private static void dispatchValues(Map<String, Object> json, AssetManifest manifest, List<String> problems) {
        // Maps each carrier file to the CMDs it must dispatch. The carrier model gets every state.
        // The overlay item definition gets only states without an `item_model`, because the others
        // are reached through their own definition.
        Map<String, Set<Integer>> ownedByFile = new HashMap<>();
        String overlayRoot = manifest.pack().overlayDirectory() + "/";
        for (AssetManifest.Tool tool : manifest.readyTools()) {
            String carrierModel = "assets/minecraft/models/item/" + tool.carrier() + ".json";
            String carrierItem = overlayRoot + "assets/minecraft/items/" + tool.carrier() + ".json";
            for (AssetManifest.State state : tool.states()) {
                ownedByFile.computeIfAbsent(carrierModel, key -> new HashSet<>()).add(state.customModelData());
                if (state.itemModel() == null) {
                    ownedByFile.computeIfAbsent(carrierItem, key -> new HashSet<>()).add(state.customModelData());
                }
            }
        }
        // `HashMap` iteration order is unspecified, so problems from this loop may come out in any
        // order.
        for (var entry : ownedByFile.entrySet()) {
            String file = entry.getKey();
            Object node = json.get(file);
            // Absent or unparsed files are skipped here; `reachability` and `structure` already
            // report them.
            if (node == null) {
                continue;
            }
            Set<Integer> owned = entry.getValue();
            Set<Integer> seen = new HashSet<>();
            // Each value may appear once per file, whether it comes from an override predicate or
            // a range entry.
            for (int value : dispatchedValues(node)) {
                if (!seen.add(value)) {
                    problems.add(file + " dispatches " + value + " twice");
                }
                // A value is accepted if a state owns it or owns the value just below it, which is
                // the closing value that returns to vanilla. With owned {100, 101}, 102 passes
                // because 101 is owned, and 103 is reported.
                if (!owned.contains(value) && !owned.contains(value - 1)) {
                    problems.add(file + " dispatches " + value + ", which no manifest state owns");
                }
            }
            // Every owned value must be dispatched, and each run of consecutive owned values must
            // be followed by a dispatched closing value. With owned {100, 101}, 100 needs nothing
            // more because 101 is owned, and 101 needs 102 to be dispatched.
            for (int value : owned) {
                if (!seen.contains(value)) {
                    problems.add(file + " does not dispatch manifest value " + value);
                }
                if (!owned.contains(value + 1) && !seen.contains(value + 1)) {
                    problems.add(file + " has no closing value after " + value);
                }
            }
        }
    }

    /** Evaluate one lane end to end. */
    public static Report lane(String name, PackFormatRules.Format format, SortedMap<String, byte[]> files,
            AssetManifest manifest, VanillaAssets vanilla) {
        List<String> errors = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        Map<String, String> renders = new LinkedHashMap<>();

        // Parsed `pack.mcmeta` that `PackFormatRules` reads to decide compatibility and overlays
        // for this client.
        Map<String, Object> mcmeta;
        try {
            mcmeta = Json.parseObject(new String(files.getOrDefault("pack.mcmeta", new byte[0]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            // An unreadable `pack.mcmeta` ends the lane at once with a result marked incompatible
            // under format "none". No later check runs, and `clean()` is false.
            errors.add("pack.mcmeta: " + e.getMessage());
            return new Report(name, new PackFormatRules.Result(false, "none", List.of(), List.of(e.getMessage()), List.of()),
                    errors, notes, renders);
        }
        // The format rules decide compatibility and which overlays this client applies; their
        // errors and notes become this lane's.
        PackFormatRules.Result result = PackFormatRules.evaluate(mcmeta, format);
        errors.addAll(result.errors());
        notes.addAll(result.notes());

        // What this client's resource list actually is: base files overlaid by the
        // overlays the format rules selected, in order.
        View view = new View(files, result.overlays(), vanilla, format);

        // Every model resolves its parent and textures; every item definition resolves its models.
        for (String path : view.paths()) {
            // Paths are classified by resource kind. Anything that is neither a model nor an item
            // definition, such as a texture, is not resolved in this loop.
            Optional<String> model = VanillaAssets.resourceId(path, "models", ".json");
            Optional<String> item = VanillaAssets.resourceId(path, "items", ".json");
            if (model.isPresent()) {
                checkModel(path, view, errors, notes);
            } else if (item.isPresent()) {
                // Item definitions in a pack for a client below format 46 are only noted, not
                // treated as errors.
                if (format.major() < 46) {
                    notes.add(path + " is not read before format 46");
                } else {
                    // `view.json` falls back to vanilla, so references are checked against the
                    // same file the client would load.
                    for (String reference : modelReferences(view.json(path))) {
                        if (!view.hasModel(normalize(reference))) {
                            errors.add(path + " references missing model " + reference);
                        }
                    }
                }
            }
        }

        // Simulate the client for every state CMD of every carrier, plus the ranges that must fall back.
        String namespace = manifest.namespace();
        // Records which CMDs were render-tested on each carrier, so their neighbours can later be
        // probed for a vanilla fallback.
        Map<String, Set<Integer>> byCarrier = new LinkedHashMap<>();
        for (AssetManifest.Tool tool : manifest.readyTools()) {
            String carrier = tool.carrier();
            // This works out to `!(major >= 46 && usesItemModel)`. The carrier is tested in every
            // case except format 46 and above for item-model tools, whose states render through
            // their own definitions instead.
            boolean testCarrier = format.major() >= 46 && tool.usesItemModel() ? false : true;
            for (AssetManifest.State state : tool.states()) {
                // The model id this state must render, the single expectation that every route
                // below is compared against.
                String expect = CorePackBuilder.stateModel(namespace, tool, state);
                if (testCarrier) {
                    String render = view.renderCarrier(carrier, state.customModelData());
                    checkRender(carrier + " cmd=" + state.customModelData(), expect, render, renders, errors);
                    byCarrier.computeIfAbsent(carrier, key -> new HashSet<>()).add(state.customModelData());
                }
                // The `item_model` route is simulated only from format 42.
                if (format.major() >= 42 && state.itemModel() != null) {
                    checkRender("item_model " + state.itemModel(), expect,
                            view.renderItemModel(state.itemModel(), state.customModelData()), renders, errors);
                    for (String alias : state.modelAliases()) {
                        // From format 46 an alias definition must render the state's model. Before
                        // that, the alias id maps straight to its own target model, so that target
                        // is what must render.
                        String aliasExpect = format.major() >= 46 ? expect : CorePackBuilder.itemModelTarget(alias);
                        checkRender("item_model " + alias, aliasExpect,
                                view.renderItemModel(alias, state.customModelData()), renders, errors);
                    }
                }
            }
        }
        for (var entry : byCarrier.entrySet()) {
            String carrier = entry.getKey();
            Set<Integer> owned = entry.getValue();
            // Carrier files are compared with vanilla once per tested carrier, before the fallback
            // probes.
            parity(carrier, manifest, view, vanilla, format, errors);
            // A `LinkedHashSet` keeps probe order and allows null, which stands for no
            // `custom_model_data`. 1 and 0xFFFFFF (16777215, the largest allowed value) are the
            // range ends, probed unless owned. For each owned run its outer neighbours are added,
            // so {100, 101} adds 99 and 102. Duplicates collapse.
            Set<Integer> cmds = new LinkedHashSet<>();
            cmds.add(null);
            if (!owned.contains(1)) {
                cmds.add(1);
            }
            if (!owned.contains(0xFFFFFF)) {
                cmds.add(0xFFFFFF);
            }
            for (int value : owned) {
                if (!owned.contains(value - 1)) {
                    cmds.add(value - 1);
                }
                if (!owned.contains(value + 1)) {
                    cmds.add(value + 1);
                }
            }
            for (Integer cmd : cmds) {
                String render = view.renderCarrier(carrier, cmd);
                // Fallback renders are stored under "none" when no CMD is set, so they can be told
                // apart from the state renders above.
                renders.put(carrier + " cmd=" + (cmd == null ? "none" : cmd), render);
                // Every probe must render either vanilla's own model or a `item/vanilla/<carrier>`
                // copy.
                if (!view.vanillaEquivalent(carrier, render)) {
                    errors.add(carrier + " with custom_model_data " + cmd + " renders " + render
                            + " instead of vanilla " + carrier);
                }
            }
        }
        return new Report(name, result, errors, notes, renders);
    }

    /**
     * Stores the actual render even when it matches, so the report shows every route. A later call
     * with the same label overwrites an earlier entry.
     */
    private static void checkRender(String label, String expected, String actual,
            Map<String, String> renders, List<String> errors) {
        renders.put(label, actual);
        if (!expected.equals(actual)) {
            errors.add(label + " renders " + actual + ", expected " + expected);
        }
    }

    /**
     * Resolves a model's direct parent, its texture values and, where the format still reads them,
     * its override targets.
     */
    private static void checkModel(String path, View view, List<String> errors, List<String> notes) {
        // Anything other than a JSON object is an error, and nothing further is checked for it.
        if (!(view.json(path) instanceof Map<?, ?> model)) {
            errors.add(path + " is not a JSON object");
            return;
        }
        // The parent is normalized before lookup; `hasModel` treats every `minecraft:builtin/` id
        // as present.
        if (model.get("parent") instanceof String parent && !view.hasModel(normalize(parent))) {
            errors.add(path + " parent " + parent + " does not resolve");
        }
        if (model.get("textures") instanceof Map<?, ?> textures) {
            for (Object value : textures.values()) {
                // Values starting with `#` point to other texture slots rather than to files, so
                // they are not resolved.
                if (value instanceof String texture && !texture.startsWith("#") && !view.hasTexture(normalize(texture))) {
                    errors.add(path + " texture " + texture + " does not resolve");
                }
            }
        }
        // From format 46 overrides are only noted. Below it, each override target must resolve.
        if (model.get("overrides") instanceof List<?> overrides) {
            if (view.client.major() >= 46) {
                notes.add(path + " overrides are ignored from format 46 (kept for 1.20 to 1.21.3)");
            } else {
                for (Object override : overrides) {
                    if (override instanceof Map<?, ?> entry && entry.get("model") instanceof String target
                            && !view.hasModel(normalize(target))) {
                        errors.add(path + " override model " + target + " does not resolve");
                    }
                }
            }
        }
    }

    /**
     * Compare our carrier file with the vanilla one selected by the declared
     * version set: the view, the manifest's recorded copy, and our vanilla model copy.
     * Pre-46 carriers are additive (vanilla comes first), so the file must hold
     * vanilla's own overrides in order with ours after them.
     */
    private static void parity(String carrier, AssetManifest manifest, View view, VanillaAssets vanilla,
            PackFormatRules.Format format, List<String> errors) {
        // Only vanilla's carrier model and item definition are compared here, not any of the
        // pack's own models.
        String modelPath = "assets/minecraft/models/item/" + carrier + ".json";
        Optional<String> vanillaSource = vanilla.file(modelPath);
        if (vanillaSource.isEmpty()) {
            errors.add(vanilla.label() + " has no " + modelPath);
            return;
        }
        // The vanilla source is parsed directly here rather than through the view's cache.
        Object vanillaModel = Json.parse(vanillaSource.get());
        AssetManifest.Carrier recorded = manifest.carriers().get(carrier);
        // Below format 46 the vanilla overrides belong to the model, so the manifest copy and the
        // namespace copy must match them too.
        boolean legacy = format.major() < 46;
        if (!sameModel(vanillaModel, recorded.vanillaModel(), legacy)) {
            errors.add("manifest vanillaModel for " + carrier + " differs from " + vanilla.label()
                    + ": " + Json.write(vanillaModel));
        }
        if (view.json(modelPath) instanceof Map<?, ?> ours) {
            // Our carrier model must equal vanilla in every field except `overrides`.
            if (!sameModel(ours, vanillaModel, false)) {
                errors.add(modelPath + " differs from vanilla beyond its overrides");
            }
            // From format 46 vanilla's overrides are treated as empty, so the prefix check below
            // always passes.
            List<?> vanillaOverrides = legacy && vanillaModel instanceof Map<?, ?> old
                    && old.get("overrides") instanceof List<?> list ? list : List.of();
            List<?> ourOverrides = ours.get("overrides") instanceof List<?> list ? list : List.of();
            // Our overrides must begin with vanilla's, in the same order. With vanilla [A, B], [A,
            // B, X] passes and [X, A, B] fails. The size check runs first so `subList` never goes
            // out of bounds.
            if (ourOverrides.size() < vanillaOverrides.size()
                    || !normalizeIds(ourOverrides.subList(0, vanillaOverrides.size())).equals(normalizeIds(vanillaOverrides))) {
                errors.add(modelPath + " drops vanilla's own overrides " + Json.write(vanillaOverrides));
            }
        }
        // The namespace copy of vanilla is optional; it is checked only when the client's view
        // contains it.
        String copyPath = CorePackBuilder.modelPath(manifest.namespace() + ":item/vanilla/" + carrier);
        if (view.has(copyPath) && !sameModel(view.json(copyPath), vanillaModel, legacy)) {
            errors.add(copyPath + " is not an exact copy of vanilla " + modelPath);
        }
        // Item definitions exist only from format 46, so the definition parity runs only there.
        if (format.major() >= 46) {
            String itemPath = "assets/minecraft/items/" + carrier + ".json";
            Optional<String> vanillaItemSource = vanilla.file(itemPath);
            if (vanillaItemSource.isEmpty()) {
                errors.add(vanilla.label() + " has no " + itemPath);
                return;
            }
            Map<String, Object> vanillaDefinition = Json.parseObject(vanillaItemSource.get());
            // Plain `Map` equality is used here, so unlike model comparisons, bare and namespaced
            // ids do not count as equal.
            if (!vanillaDefinition.equals(recorded.vanillaItem())) {
                errors.add("manifest vanillaItem for " + carrier + " differs from " + vanilla.label()
                        + ": " + Json.write(vanillaDefinition));
            }
            if (view.json(itemPath) instanceof Map<?, ?> ours) {
                // The view's cached tree is copied before `model` is removed, so the cache is
                // never mutated.
                Map<Object, Object> withoutModel = new LinkedHashMap<>(ours);
                Object fallback = withoutModel.remove("model");
                Map<String, Object> original = new LinkedHashMap<>(vanillaDefinition);
                Object originalModel = original.remove("model");
                // Every field except `model` must be exactly vanilla's.
                if (!withoutModel.equals(original)) {
                    errors.add(itemPath + " changes vanilla item definition fields other than model");
                }
                // Our `model` must be an object whose `fallback` is vanilla's whole model
                // definition, so any value not dispatched renders as vanilla.
                if (!(fallback instanceof Map<?, ?> wrapper)
                        || !Objects.equals(wrapper.get("fallback"), originalModel)) {
                    errors.add(itemPath + " fallback is not the vanilla model definition");
                }
            }
        }
    }

    /**
     * Two parsed models are equal when their fields match, with bare ids read as
     * minecraft ids. Key order is irrelevant. The {@code overrides} field only counts
     * when {@code withOverrides} is set.
     */
    static boolean sameModel(Object a, Object b, boolean withOverrides) {
        // Non-objects are compared as they are. Objects are copied before `overrides` is removed,
        // so the caller's trees stay unchanged.
        if (!(a instanceof Map<?, ?> ma) || !(b instanceof Map<?, ?> mb)) {
            return Objects.equals(a, b);
        }
        Map<Object, Object> ca = new LinkedHashMap<>(ma);
        Map<Object, Object> cb = new LinkedHashMap<>(mb);
        if (!withOverrides) {
            ca.remove("overrides");
            cb.remove("overrides");
        }
        // `Map.equals` compares entries regardless of order, which is why key order does not
        // matter.
        return normalizeIds(ca).equals(normalizeIds(cb));
    }

    /**
     * Returns a rebuilt copy of the tree. Strings that look like bare resource paths (containing
     * `/`, with no `:` and no leading `#`) get the `minecraft:` prefix. `item/generated` becomes
     * `minecraft:item/generated`, while `layer0` and `#layer0` are unchanged.
     */
    static Object normalizeIds(Object node) {
        if (node instanceof Map<?, ?> map) {
            LinkedHashMap<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, normalizeIds(v)));
            return out;
        }
        if (node instanceof List<?> list) {
            ArrayList<Object> out = new ArrayList<>();
            list.forEach(v -> out.add(normalizeIds(v)));
            return out;
        }
        if (node instanceof String s && !s.startsWith("#") && !s.contains(":") && s.contains("/")) {
            return "minecraft:" + s;
        }
        return node;
    }

    /** A client's resource list: base files with its declared overlays applied in order. */
    private static final class View {
        /**
         * `files` holds the resolved resource list. `json` is a lazy parse cache that also holds
         * vanilla files looked up through this view.
         */
        private final Map<String, byte[]> files = new HashMap<>();
        private final Map<String, Object> json = new HashMap<>();
        private final VanillaAssets vanilla;
        private final PackFormatRules.Format client;

        View(SortedMap<String, byte[]> built, List<String> overlays, VanillaAssets vanilla,
                PackFormatRules.Format client) {
            this.vanilla = vanilla;
            this.client = client;
            // Any top-level directory other than `assets/` is treated as an overlay root, so
            // `ovl/assets/x.json` yields `ovl/`. Files with no slash, such as `pack.mcmeta` and
            // `pack.png`, stay in the base.
            Set<String> overlayRoots = new HashSet<>();
            for (String path : built.keySet()) {
                int slash = path.indexOf('/');
                if (slash > 0 && !path.startsWith("assets/")) {
                    overlayRoots.add(path.substring(0, slash + 1));
                }
            }
            // The base keeps only files outside every overlay root. Overlays this client did not
            // select never appear in the view.
            for (var entry : built.entrySet()) {
                if (overlayRoots.stream().noneMatch(entry.getKey()::startsWith)) {
                    files.put(entry.getKey(), entry.getValue());
                }
            }
            // Selected overlays in order; a later overlay replaces earlier files.
            for (String overlay : overlays) {
                String prefix = overlay + "/";
                for (var entry : built.entrySet()) {
                    if (entry.getKey().startsWith(prefix)) {
                        files.put(entry.getKey().substring(prefix.length()), entry.getValue());
                    }
                }
            }
        }

        /**
         * Returns a sorted snapshot, so lane checks run in a fixed order.
         */
        List<String> paths() {
            return files.keySet().stream().sorted().toList();
        }

        boolean has(String path) {
            return files.containsKey(path);
        }

        /**
         * The pack's file wins over vanilla. `computeIfAbsent` does not store a null result, so a
         * path found in neither source is looked up again on each call. Parse exceptions
         * propagate.
         */
        Object json(String path) {
            return json.computeIfAbsent(path, p -> {
                byte[] content = files.get(p);
                if (content != null) {
                    return Json.parse(new String(content, StandardCharsets.UTF_8));
                }
                return vanilla.file(p).map(Json::parse).orElse(null);
            });
        }

        /**
         * Builtin models have no file, so any `minecraft:builtin/` id counts as present.
         */
        boolean hasModel(String id) {
            return id.startsWith("minecraft:builtin/") || files.containsKey(CorePackBuilder.modelPath(id))
                    || vanilla.hasModel(id);
        }

        boolean hasTexture(String id) {
            return files.containsKey(CorePackBuilder.texturePath(id)) || vanilla.hasTexture(id);
        }

        /** What the carrier renders for this CMD, as a model id. */
        String renderCarrier(String carrier, Integer cmd) {
            // From format 46 the client renders through the carrier's item definition; before
            // that, through overrides on the carrier's item model.
            if (client.major() >= 46) {
                return evaluate(json("assets/minecraft/items/" + carrier + ".json"), cmd);
            }
            return applyOverrides("minecraft:item/" + carrier, cmd);
        }

        /** What an item_model renders for this CMD. */
        String renderItemModel(String itemModel, Integer cmd) {
            // Missing definitions and models render as a `missing:` marker, which never equals an
            // expected model id and so always produces an error.
            if (client.major() >= 46) {
                Object definition = json(CorePackBuilder.itemDefinitionPath(itemModel));
                return definition == null ? "missing:" + itemModel : evaluate(definition, cmd);
            }
            // `foo:bar` becomes `foo:item/bar`, the model the older path reads for that id.
            String model = itemModel.replaceFirst(":", ":item/");
            return hasModel(model) ? applyOverrides(model, cmd) : "missing:" + model;
        }

        /**
         * Overrides are scanned in order and the last match wins. Only predicates whose single key
         * is `custom_model_data` take part. With 100→A, 101→B and 102→vanilla copy, CMD 101 gives
         * B, CMD 150 gives the vanilla copy, and CMD 50 keeps `modelId`.
         */
        private String applyOverrides(String modelId, Integer cmd) {
            Object model = json(CorePackBuilder.modelPath(modelId));
            String rendered = modelId;
            if (model instanceof Map<?, ?> map && map.get("overrides") instanceof List<?> overrides) {
                // A missing CMD compares as 0. Integers below 2^24 convert to float exactly.
                float value = cmd == null ? 0 : cmd;
                for (Object override : overrides) {
                    if (override instanceof Map<?, ?> entry && entry.get("predicate") instanceof Map<?, ?> predicate
                            && predicate.get("custom_model_data") instanceof Number threshold
                            && predicate.size() == 1 && value >= threshold.floatValue()
                            && entry.get("model") instanceof String target) {
                        rendered = normalize(target);
                    }
                }
            }
            return rendered;
        }

        /** Evaluate an items/ definition as the client does: highest threshold wins. */
        private String evaluate(Object definition, Integer cmd) {
            // Unwraps the top-level `{"model": {...}}` wrapper. A node whose `model` is a string
            // is already a model node and is used as it is.
            Object node = definition instanceof Map<?, ?> wrapper
                    && wrapper.containsKey("model") && !(wrapper.get("model") instanceof String)
                    ? wrapper.get("model") : definition;
            if (!(node instanceof Map<?, ?> model)) {
                return "unreadable";
            }
            String type = normalize(String.valueOf(model.get("type")));
            if (type.equals("minecraft:model")) {
                return normalize(String.valueOf(model.get("model")));
            }
            if (type.equals("minecraft:condition")) {
                // Conditions always take `on_false`, so `on_true` branches are not simulated.
                // `Map.of` rejects null, which is why the null check comes first.
                return model.get("on_false") == null ? "missing" : evaluate(Map.of("model", model.get("on_false")), cmd);
            }
            if (type.equals("minecraft:range_dispatch")
                    && "minecraft:custom_model_data".equals(normalize(String.valueOf(model.get("property"))))) {
                // The entry with the largest threshold not above the value wins, and `>=` lets a
                // later entry win a tie. With entries 100→A and 102→vanilla, CMD 101 gives A, CMD
                // 99 gives the fallback, and CMD 102 or more gives vanilla.
                float value = cmd == null ? 0 : cmd;
                Object fallback = model.get("fallback");
                float best = Float.NEGATIVE_INFINITY;
                if (model.get("entries") instanceof List<?> entries) {
                    for (Object entry : entries) {
                        if (entry instanceof Map<?, ?> map && map.get("threshold") instanceof Number threshold
                                && threshold.floatValue() <= value && threshold.floatValue() >= best) {
                            best = threshold.floatValue();
                            fallback = map.get("model");
                        }
                    }
                }
                return fallback == null ? "missing" : evaluate(Map.of("model", fallback), cmd);
            }
            // Any other node type returns an `unsupported:` marker, which never matches an
            // expected render.
            return "unsupported:" + type;
        }

        /**
         * A render counts as vanilla when it is the carrier's own model or any namespace's
         * `item/vanilla/<carrier>` copy.
         */
        boolean vanillaEquivalent(String carrier, String rendered) {
            return rendered.equals("minecraft:item/" + carrier) || rendered.endsWith(":item/vanilla/" + carrier);
        }
    }

    /**
     * Structural model references: the top-level parent, the model of every
     * {@code minecraft:model} node, and override models, searching nested values
     * outside {@code overrides} and {@code textures}.
     */
    static List<String> modelReferences(Object node) {
        // Passes `topLevel = true` so that only the outermost `parent` is collected.
        ArrayList<String> references = new ArrayList<>();
        collect(node, references, true);
        return references;
    }

    /**
     * Nested `minecraft:model` nodes are collected at any depth, and so are override targets
     * wherever `overrides` appears. The recursion skips `overrides`, so its models are not counted
     * twice, and `textures`, so texture ids are never read as models.
     */
    private static void collect(Object node, List<String> out, boolean topLevel) {
        if (node instanceof Map<?, ?> map) {
            if (topLevel && map.get("parent") instanceof String parent) {
                out.add(parent);
            }
            Object type = map.get("type");
            if (type != null
                    && normalize(String.valueOf(type)).equals("minecraft:model")
                    && map.get("model") instanceof String model) {
                out.add(model);
            }
            if (map.get("overrides") instanceof List<?> overrides) {
                for (Object override : overrides) {
                    if (override instanceof Map<?, ?> entry && entry.get("model") instanceof String model) {
                        out.add(model);
                    }
                }
            }
            for (var entry : map.entrySet()) {
                if (!"overrides".equals(entry.getKey()) && !"textures".equals(entry.getKey())) {
                    collect(entry.getValue(), out, false);
                }
            }
        } else if (node instanceof List<?> list) {
            for (Object item : list) {
                collect(item, out, false);
            }
        }
    }

    /**
     * Only the top-level `textures` object is read, and `#` slot references are skipped.
     */
    static List<String> textureReferences(Object node) {
        List<String> out = new ArrayList<>();
        if (node instanceof Map<?, ?> map && map.get("textures") instanceof Map<?, ?> textures) {
            for (Object value : textures.values()) {
                if (value instanceof String texture && !texture.startsWith("#")) {
                    out.add(texture);
                }
            }
        }
        return out;
    }

    /** CMDs a carrier file dispatches on: override predicates and the top-level model's range entries. */
    private static List<Integer> dispatchedValues(Object node) {
        List<Integer> out = new ArrayList<>();
        if (node instanceof Map<?, ?> map) {
            if (map.get("overrides") instanceof List<?> overrides) {
                for (Object override : overrides) {
                    if (override instanceof Map<?, ?> entry && entry.get("predicate") instanceof Map<?, ?> predicate
                            && predicate.get("custom_model_data") instanceof Number value) {
                        out.add(value.intValue());
                    }
                }
            }
            if (map.get("model") instanceof Map<?, ?> model && model.get("entries") instanceof List<?> entries) {
                for (Object entry : entries) {
                    if (entry instanceof Map<?, ?> value && value.get("threshold") instanceof Number threshold) {
                        out.add(threshold.intValue());
                    }
                }
            }
        }
        return out;
    }

    /**
     * Any string without a colon gets the `minecraft:` prefix. Unlike `normalizeIds`, this does
     * not require a slash.
     */
    static String normalize(String id) {
        return id.indexOf(':') >= 0 ? id : "minecraft:" + id;
    }

    /** Returns a problem description when {@code data} is not a decodable PNG, else empty. */
    static Optional<String> png(byte[] data) {
        byte[] magic = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        if (data.length < 33 || !Arrays.equals(Arrays.copyOf(data, 8), magic)) {
            return Optional.of("not a PNG");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // IHDR must be the first chunk, with a data length of 13. `0x49484452` is the ASCII chunk
        // type `IHDR`.
        if (buffer.getInt(8) != 13 || buffer.getInt(12) != 0x49484452) {
            return Optional.of("PNG does not start with IHDR");
        }
        // Width and height are read big-endian, `ByteBuffer`'s default order, as PNG stores them.
        int width = buffer.getInt(16), height = buffer.getInt(20);
        byte depth = data[24], color = data[25];
        // Textures must be square and a multiple of 16 wide, so 32x32 passes while 16x32, which
        // could be an animation strip, fails.
        if (width < 1 || width % 16 != 0 || height != width) {
            return Optional.of("texture is " + width + "x" + height + "; expected a square multiple of 16 (no animation is declared)");
        }
        // Only 8-bit samples are accepted, in any standard color type.
        if (depth != 8 || (color != 6 && color != 2 && color != 3 && color != 0 && color != 4)) {
            return Optional.of("unsupported PNG depth " + depth + " / color type " + color);
        }
        return Optional.empty();
    }
}
