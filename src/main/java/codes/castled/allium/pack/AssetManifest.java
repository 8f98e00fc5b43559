/*
 * Holds the parsed asset manifest and builds it from a JSON document, rejecting anything
 * malformed. parse reads the document through Json.parseObject, checks the schema, then builds the
 * pack settings, carriers, tools with their states, and textures in that order. It passes a dotted
 * path such as tools[1].states[0]. into every helper, so the IllegalArgumentException names the
 * first broken field. The compact constructors copy the collections, so a built manifest and its
 * tools and states do not change after parse returns. Lookups by id scan the lists and return the
 * first match.
 */
package codes.castled.allium.pack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The versioned asset manifest: the pack settings, carriers, tools with their render
 * states, and textures Allium uses.
 */
public record AssetManifest(
        int schema,
        String namespace,
        PackSpec pack,
        Map<String, Carrier> carriers,
        List<Tool> tools,
        List<Texture> textures
) {

    /**
     * Only this schema number is accepted; parse rejects any other before reading further.
     */
    public static final int SCHEMA = 1;

    /**
     * Plain ids: lowercase letters, digits, underscore, dot and hyphen, with no colon.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+");
    /**
     * Namespaced resource ids: a plain id, a colon, then a path that may also contain slashes,
     * e.g. allium:item/handcuffs.
     */
    private static final Pattern RESOURCE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public AssetManifest {
        // The LinkedHashMap keeps carriers in document order, and the wrapper makes the copy
        // read-only.
        carriers = Collections.unmodifiableMap(new LinkedHashMap<>(carriers));
        tools = List.copyOf(tools);
        textures = List.copyOf(textures);
    }

    public record PackSpec(
            String description,
            int baseFormat,
            int maxFormat,
            String overlayDirectory,
            int overlayMinFormat
    ) {
    }

    /** An inclusive {@code custom_model_data} numeric-id range. */
    public record Range(int first, int last) {

        public boolean contains(int value) {
            // Both ends are inclusive: 10..20 contains 10 and 20 but not 21.
            return value >= first && value <= last;
        }

        public boolean overlaps(Range other) {
            // Ranges that share even one value overlap: 10..20 and 20..30 do, while 10..19 and
            // 20..30 do not.
            return first <= other.last && other.first <= last;
        }

        @Override
        public String toString() {
            return first + ".." + last;
        }
    }

    /** The vanilla model and item definition a carrier is based on. */
    public record Carrier(String id, Map<String, Object> vanillaModel, Map<String, Object> vanillaItem) {
    }

    public record Tool(
            String id,
            String behavior,
            String carrier,
            String name,
            String status,
            Range allocation,
            String modelParent,
            List<State> states
    ) {

        public Tool {
            states = List.copyOf(states);
        }

        /**
         * Only the exact status ready counts; parse admits only ready and planned.
         */
        public boolean ready() {
            return "ready".equals(status);
        }

        public State defaultState() {
            // The first state is the default. parse rejects a tool with no states, so index 0
            // exists for parsed tools.
            return states.get(0);
        }

        public Optional<State> state(String key) {
            // A linear scan that returns the first state whose key matches exactly.
            return states.stream().filter(state -> state.key().equals(key)).findFirst();
        }

        /** Whether the tool's default state names an {@code itemModel}. */
        public boolean usesItemModel() {
            return defaultState().itemModel() != null;
        }
    }

    /**
     * One render state on a carrier.
     *
     * <p>{@code itemModel} is optional; {@code modelAliases} are further models that also
     * count as showing this state.
     */
    public record State(
            String key,
            int customModelData,
            String texture,
            String meaning,
            String itemModel,
            List<String> modelAliases
    ) {

        public State {
            // Copied into an unmodifiable list, so later changes to the caller's list do not reach
            // the state.
            modelAliases = List.copyOf(modelAliases);
        }

        /**
         * Shorthand for a state with no item model and no aliases.
         */
        public State(String key, int customModelData, String texture, String meaning) {
            this(key, customModelData, texture, meaning, null, List.of());
        }

        /** Whether an item whose {@code item_model} is {@code model} already shows this state. */
        public boolean matchesItemModel(String model) {
            // A state with no itemModel can still match through its aliases. model must not be
            // null, since equals is called on it.
            return model.equals(itemModel) || modelAliases.contains(model);
        }
    }

    public record Texture(
            String id,
            String file,
            String sha256,
            String author,
            String origin,
            String license,
            boolean distributable
    ) {
    }

    public Optional<Tool> tool(String id) {
        // Returns only the first tool with this exact id; parse does not check tool ids for
        // duplicates.
        return tools.stream().filter(tool -> tool.id().equals(id)).findFirst();
    }

    public Optional<Texture> texture(String id) {
        return textures.stream().filter(texture -> texture.id().equals(id)).findFirst();
    }

    public List<Tool> readyTools() {
        // Keeps manifest order.
        return tools.stream().filter(Tool::ready).toList();
    }

    /**
     * Parses and validates a manifest document. Throws {@link IllegalArgumentException}
     * naming the first broken field.
     */
    public static AssetManifest parse(String json) {
        Map<String, Object> root = Json.parseObject(json);
        // The empty path prefix means top-level fields are reported by bare name, e.g. schema is
        // required.
        int schema = integer(root, "schema", "");
        if (schema != SCHEMA) {
            throw new IllegalArgumentException("manifest schema " + schema + " is not supported (expected " + SCHEMA + ")");
        }
        String namespace = id(string(root, "namespace", ""), "namespace");

        Map<String, Object> packNode = object(root, "pack", "");
        // The overlay settings are a required object nested under pack, and its directory must be
        // a plain id.
        Map<String, Object> overlay = object(packNode, "itemDefinitionsOverlay", "pack.");
        PackSpec pack = new PackSpec(
                string(packNode, "description", "pack."),
                integer(packNode, "baseFormat", "pack."),
                integer(packNode, "maxFormat", "pack."),
                id(string(overlay, "directory", "pack.itemDefinitionsOverlay."), "pack.itemDefinitionsOverlay.directory"),
                integer(overlay, "minFormat", "pack.itemDefinitionsOverlay.")
        );

        Map<String, Carrier> carriers = new LinkedHashMap<>();
        // Every carrier key must be a plain id, and its node must hold vanillaModel and
        // vanillaItem objects. The key becomes both the map key and the carrier id, and document
        // order is kept.
        for (Map.Entry<String, Object> entry : object(root, "carriers", "").entrySet()) {
            String path = "carriers." + entry.getKey() + ".";
            Map<String, Object> node = asObject(entry.getValue(), path);
            carriers.put(id(entry.getKey(), path), new Carrier(
                    entry.getKey(),
                    object(node, "vanillaModel", path),
                    object(node, "vanillaItem", path)
            ));
        }

        List<Tool> tools = new ArrayList<>();
        int index = 0;
        for (Object value : list(root, "tools", "")) {
            // Post-increment numbers paths from zero, so the first tool is reported as tools[0].
            String path = "tools[" + index++ + "].";
            Map<String, Object> node = asObject(value, path);
            List<State> states = new ArrayList<>();
            int stateIndex = 0;
            for (Object stateValue : list(node, "states", path)) {
                String statePath = path + "states[" + stateIndex++ + "].";
                Map<String, Object> stateNode = asObject(stateValue, statePath);
                // texture and itemModel are optional: absent, non-string or blank values become
                // null, and any value that is present must be a namespaced id.
                String texture = optionalString(stateNode, "texture");
                if (texture != null && !RESOURCE.matcher(texture).matches()) {
                    throw new IllegalArgumentException(statePath + "texture '" + texture + "' is not a namespaced id");
                }
                String stateItemModel = optionalString(stateNode, "itemModel");
                if (stateItemModel != null && !RESOURCE.matcher(stateItemModel).matches()) {
                    throw new IllegalArgumentException(statePath + "itemModel '" + stateItemModel + "' is not a namespaced id");
                }
                List<String> aliases = new ArrayList<>();
                // modelAliases may be omitted, but when present it must be an array in which every
                // element is a namespaced string.
                if (stateNode.containsKey("modelAliases")) {
                    for (Object alias : list(stateNode, "modelAliases", statePath)) {
                        if (!(alias instanceof String resource) || !RESOURCE.matcher(resource).matches()) {
                            throw new IllegalArgumentException(statePath + "modelAliases must contain namespaced ids");
                        }
                        aliases.add(resource);
                    }
                }
                // key must be a plain id, and cmd must be an integer; cmd becomes the state's
                // customModelData.
                states.add(new State(
                        id(string(stateNode, "key", statePath), statePath + "key"),
                        integer(stateNode, "cmd", statePath),
                        texture,
                        optionalString(stateNode, "meaning"),
                        stateItemModel,
                        aliases
                ));
            }
            // Checked after the loop, so a tool with an empty states array fails here;
            // defaultState relies on this.
            if (states.isEmpty()) {
                throw new IllegalArgumentException(path + "states must not be empty");
            }
            String status = string(node, "status", path);
            if (!status.equals("ready") && !status.equals("planned")) {
                throw new IllegalArgumentException(path + "status must be ready or planned");
            }
            // carrier is lowercased before the id check, so STONE_SWORD is stored as stone_sword.
            // allocation must be an object whose first does not exceed last.
            tools.add(new Tool(
                    id(string(node, "id", path), path + "id"),
                    string(node, "behavior", path),
                    id(string(node, "carrier", path).toLowerCase(Locale.ROOT), path + "carrier"),
                    string(node, "name", path),
                    status,
                    range(object(node, "allocation", path), path + "allocation."),
                    optionalString(node, "modelParent"),
                    states
            ));
        }

        List<Texture> textures = new ArrayList<>();
        int textureIndex = 0;
        for (Object value : list(root, "textures", "")) {
            String path = "textures[" + textureIndex++ + "].";
            Map<String, Object> node = asObject(value, path);
            // distributable must be given explicitly as a boolean.
            Object distributable = node.get("distributable");
            // A missing field, null, or a string such as "true" is rejected rather than defaulted.
            if (!(distributable instanceof Boolean)) {
                throw new IllegalArgumentException(path + "distributable must be true or false");
            }
            // Every texture field is a required non-blank string; unlike tool ids, none is checked
            // against a pattern.
            textures.add(new Texture(
                    string(node, "id", path),
                    string(node, "file", path),
                    string(node, "sha256", path),
                    string(node, "author", path),
                    string(node, "origin", path),
                    string(node, "license", path),
                    ((Boolean) distributable).booleanValue()
            ));
        }

        return new AssetManifest(schema, namespace, pack, carriers, tools, textures);
    }

    private static Range range(Map<String, Object> node, String path) {
        // Both bounds are required integers; first equal to last gives a one-value range.
        Range range = new Range(integer(node, "first", path), integer(node, "last", path));
        if (range.first() > range.last()) {
            throw new IllegalArgumentException(path + "first must not exceed last");
        }
        return range;
    }

    private static String id(String value, String field) {
        if (!ID.matcher(value).matches()) {
            throw new IllegalArgumentException(field + " '" + value + "' must match " + ID.pattern());
        }
        return value;
    }

    private static Map<String, Object> object(Map<String, Object> node, String key, String path) {
        return asObject(require(node, key, path), path + key);
    }

    private static Map<String, Object> asObject(Object value, String path) {
        if (!(value instanceof Map<?, ?>)) {
            throw new IllegalArgumentException(path + " must be an object");
        }
        return (Map<String, Object>) value;
    }

    private static List<Object> list(Map<String, Object> node, String key, String path) {
        Object value = require(node, key, path);
        if (!(value instanceof List<?>)) {
            throw new IllegalArgumentException(path + key + " must be an array");
        }
        return (List<Object>) value;
    }

    private static String string(Map<String, Object> node, String key, String path) {
        if (!(require(node, key, path) instanceof String value) || value.isBlank()) {
            throw new IllegalArgumentException(path + key + " must be a non-blank string");
        }
        return value;
    }

    private static String optionalString(Map<String, Object> node, String key) {
        // Absent, non-string and blank values all yield null instead of an error.
        return node.get(key) instanceof String value && !value.isBlank() ? value : null;
    }

    private static int integer(Map<String, Object> node, String key, String path) {
        // Only a Long within int range passes, so 3000000000 is rejected. A value of any other
        // type, including other numeric types, also fails as not an integer.
        if (!(require(node, key, path) instanceof Long value) || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(path + key + " must be an integer");
        }
        return value.intValue();
    }

    private static Object require(Map<String, Object> node, String key, String path) {
        Object value = node.get(key);
        // A key that is absent or maps to null is reported as required.
        if (value == null) {
            throw new IllegalArgumentException(path + key + " is required");
        }
        return Objects.requireNonNull(value);
    }
}
