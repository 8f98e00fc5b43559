/*
 * Turns one loaded definition map into either a ToolDefinition or a list of diagnostics. parse
 * reads the top-level keys through a ConfigReader in a fixed order: schema, id, name, behavior,
 * enabled, built-in item and appearances. It then reads the behavior's permission, message, sound
 * and particle slots and its own parameters. Every check records an error and carries on with a
 * fallback, so one pass reports all problems, and the definition is built only when no error was
 * recorded. Server questions such as materials, lang keys, particles and core ids go to the
 * ToolEnvironment.
 */
package codes.castled.allium.tool.definition;

import codes.castled.allium.item.ProviderKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Parses and validates one tool definition.
 *
 * <p>A malformed field is a per-file diagnostic naming the file and field, never a broken tool
 * and never a half-applied file. Schema&nbsp;1 is pinned. Permissions, messages, sounds and
 * particle IDs are validated fully, the latter two against the {@link ToolEnvironment}. The
 * built-in item is required unless the id is a core pack item or the default appearance is a
 * provider item.
 */
public final class ToolDefinitionParser {

    /** The definition schema version this Allium reads. */
    public static final int SCHEMA = 1;

    /** {@code allium:<id>} — the only ID a definition may claim as its own appearance. */
    private static final Pattern ID = Pattern.compile("allium:[a-z0-9_]{1,64}");
    /** Lowercase permission nodes, not starting with a separator. */
    private static final Pattern NODE = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,127}");
    /** Lowercase dot-separated lang keys, not starting with a separator. */
    private static final Pattern LANG_KEY = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,127}");
    /** Sound keys: plain names and {@code namespace:key} pairs. */
    private static final Pattern SOUND = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    private ToolDefinitionParser() {}

    /** The outcome of one parse; exactly one of {@link #definition()} and {@link #errors()} matters. */
    public record Result(
            String file,
            @Nullable ToolDefinition definition,
            List<String> errors) {

        public Result {
            Objects.requireNonNull(file, "file");
            errors = List.copyOf(errors);
        }

        public boolean valid() {
            return definition != null;
        }

        /** Diagnostics are written with the file prefix. */
        public List<String> diagnostics() {
            // Reader errors already start with their field path, so file 'pick.yml' and error
            // 'item.material: is required' give 'pick.yml: item.material: is required'.
            return errors.stream().map(error -> file + ": " + error).toList();
        }

        /** A result without a definition, carrying only errors. */
        public static Result rejected(String file, List<String> errors) {
            return new Result(file, null, errors);
        }
    }

    public static Result parse(
            String file,
            Map<?, ?> root,
            Map<String, ToolBehaviorType<?>> behaviorTypes,
            ToolEnvironment environment) {
        ConfigReader reader = ConfigReader.of(root);

        // A missing schema defaults to SCHEMA and is accepted. The unbounded range lets any whole
        // number through, so a mismatch gets the specific message below instead of a range error.
        long schema = reader.whole("schema", SCHEMA, Long.MIN_VALUE, Long.MAX_VALUE);
        if (schema != SCHEMA) {
            reader.error("schema", "must be " + SCHEMA + "; this Allium reads tool definition schema "
                    + SCHEMA + " (got " + schema + ")");
        }

        String id = reader.requiredString("id");
        String localId = null;
        if (id != null) {
            // The id is trimmed before matching. localId stays null unless the id is valid, and
            // later steps use that null to skip checks that need an id.
            id = id.trim();
            if (ID.matcher(id).matches()) {
                // E.g. 'allium:ice_pick' gives localId 'ice_pick'.
                localId = id.substring("allium:".length());
            } else {
                reader.error("id", "must be allium:<name> using a-z, 0-9 and _ (got '" + id + "')");
            }
        }

        // Defaults to the id, or to 'tool' when the id is missing; a missing id already rejects
        // the file.
        String name = reader.string("name", id == null ? "tool" : id);

        String behaviorId = reader.requiredString("behavior");
        ToolBehaviorType<?> behavior = null;
        if (behaviorId != null) {
            // Looked up by trimmed id; on failure the error lists every registered behavior id.
            behavior = behaviorTypes.get(behaviorId.trim());
            if (behavior == null) {
                reader.error("behavior", "unknown behavior '" + behaviorId + "'; available: "
                        + String.join(", ", behaviorTypes.keySet()));
            }
        }

        boolean enabled = reader.bool("enabled", true);

        // A definition aimed at a core tool must use the behavior that core tool is bound to.
        if (localId != null && environment.isCoreItem(localId) && behavior != null) {
            Optional<String> coreBehavior = environment.coreItemBehavior(localId);
            // An empty core behavior also fails here and produces the 'not available yet' wording.
            if (coreBehavior.isEmpty() || !coreBehavior.get().equals(behavior.id())) {
                reader.error("id", id + " is reserved for a core tool "
                        + coreBehavior.map(loaded -> "with behavior " + loaded)
                                .orElse("that is not available yet"));
            }
        }

        BuiltInItemSpec builtInItem = parseItem(reader, localId, environment);

        ConfigReader appearance = reader.section("appearance");
        ProviderKey ownAppearance = localId == null ? null : ProviderKey.allium(localId);
        // appearance.string runs first, so the 'default' key is marked known and type-checked even
        // when appearanceKey then rejects the value.
        ProviderKey defaultAppearance = appearanceKey(appearance, "default",
                appearance.string("default", null), ownAppearance);
        if (defaultAppearance == null) {
            // Absent or invalid default: fall back to the tool's own built-in item.
            defaultAppearance = ownAppearance;
        }
        // The item is demanded only when the tool shows as its own allium item. Pointing the
        // default at a provider item, or using a core pack id, lifts the requirement;
        // ownAppearance is non-null here because localId is.
        if (localId != null && ownAppearance.equals(defaultAppearance)
                && builtInItem == null && !environment.isCoreItem(localId)) {
            reader.error("item", "is required: allium:" + localId
                    + " is not a core pack item, so this definition must declare its built-in item"
                    + " (or set appearance.default to a provider item)");
        }
        List<ProviderKey> aliases = new ArrayList<>();
        List<String> declaredAliases = appearance.stringList("aliases", List.of());
        // Each alias is validated like the default. Invalid ones are skipped after their error,
        // and duplicates of the default or of an earlier alias are reported with their index.
        for (int i = 0; i < declaredAliases.size(); i++) {
            ProviderKey alias = appearanceKey(appearance, "aliases[" + i + "]",
                    declaredAliases.get(i), ownAppearance);
            if (alias == null) {
                continue;
            }
            if (alias.equals(defaultAppearance) || aliases.contains(alias)) {
                appearance.error("aliases[" + i + "]", alias + " is listed twice");
                continue;
            }
            aliases.add(alias);
        }

        Map<String, String> permissions = new LinkedHashMap<>();
        Map<String, String> messages = new LinkedHashMap<>();
        Map<String, ToolSound> sounds = new LinkedHashMap<>();
        Map<String, List<String>> particles = new LinkedHashMap<>();
        ToolParameters parameters = null;
        // Slot and parameter parsing depend on the behavior's declared slots, so they run only for
        // a known behavior.
        if (behavior != null) {
            parseSlots(reader, behavior, localId, environment, permissions, messages, sounds);
            parseParticles(reader, behavior, environment, particles);
            parameters = behavior.parse(reader, environment);
            // This must come after behavior.parse, whose reads mark its keys known. With an
            // unknown behavior no unknown-key check runs at all.
            reader.rejectUnknown();
        }

        // If nothing was recorded but a value is still missing, a generic line is used, so a
        // rejected result always carries an error.
        if (reader.hasErrors() || behavior == null || id == null || localId == null
                || defaultAppearance == null) {
            return Result.rejected(file, reader.errors().isEmpty()
                    ? List.of("(file): could not be read") : reader.errors());
        }

        return new Result(file, new ToolDefinition(file, id, name, behavior.id(), enabled, builtInItem,
                defaultAppearance, aliases, permissions, messages, sounds, particles, parameters), List.of());
    }

    /** The optional built-in item; present requires the material (the only field with no default). */
    private static @Nullable BuiltInItemSpec parseItem(ConfigReader reader, @Nullable String localId,
            ToolEnvironment environment) {
        // has() marks 'item' known; when it is absent the tool has no built-in item and no fields
        // are read.
        if (!reader.has("item")) {
            return null;
        }
        ConfigReader item = reader.section("item");
        // A core id still has its item section parsed, so field errors inside it are reported
        // alongside this one.
        if (localId != null && environment.isCoreItem(localId)) {
            reader.error("item", "allium:" + localId + " is a core pack item, which brings its own"
                    + " item; remove this section");
        }
        String material = item.requiredString("material");
        // The material is checked trimmed, and the trimmed form is what the spec stores.
        if (material != null && !environment.isItemMaterial(material.trim())) {
            item.error("material", "'" + material + "' is not a vanilla item material");
        }
        String name = item.string("name", null);
        // The range is 0 to 0xFFFFFF (16777215). Reading only when present keeps null as 'not
        // set', distinct from 0.
        Integer customModelData = item.has("custom-model-data")
                ? item.integer("custom-model-data", 0, 0, 0xFF_FFFF) : null;

        List<String> lore = new ArrayList<>();
        if (item.has("lore")) {
            Object raw = item.raw("lore").orElse(null);
            // Lore lines are kept as written, untrimmed and possibly blank, unlike stringList
            // entries; each non-text entry is reported with its index.
            if (raw instanceof List<?> values) {
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i) instanceof String line) {
                        lore.add(line);
                    } else {
                        item.error("lore[" + i + "]", "must be text");
                    }
                }
            } else if (raw != null) {
                item.error("lore", "must be a list of text lines");
            }
        }

        Map<String, Integer> enchantments = new LinkedHashMap<>();
        if (item.has("enchantments")) {
            ConfigReader declared = item.section("enchantments");
            // keys() marks every enchantment name known; each level must be 1 to 255 and is 1
            // after an error.
            for (String enchantment : declared.keys()) {
                int level = declared.integer(enchantment, 1, 1, 255);
                // Names are trimmed and lowercased, so 'Sharpness' and 'sharpness' collapse into
                // one entry and the later one wins.
                enchantments.put(enchantment.trim().toLowerCase(Locale.ROOT), level);
            }
        }

        boolean unbreakable = item.bool("unbreakable", false);
        List<String> hideFlags = item.stringList("hide-flags", List.of());
        // Without material there is nothing to build; the error above already explains that.
        return material == null ? null : new BuiltInItemSpec(material.trim(), name, customModelData,
                lore, enchantments, unbreakable, hideFlags);
    }

    /** One appearance field: an item ID or null after an error, never the vanilla bindings. */
    private static @Nullable ProviderKey appearanceKey(ConfigReader appearance, String field,
            @Nullable String value, @Nullable ProviderKey ownAppearance) {
        // A null value means the field was absent or already reported, so nothing more is added.
        if (value == null) {
            return null;
        }
        ProviderKey key;
        try {
            // ProviderKey.parse signals bad syntax with IllegalArgumentException, whose message is
            // quoted in the error.
            key = ProviderKey.parse(value.trim());
        } catch (IllegalArgumentException invalid) {
            appearance.error(field, "invalid item reference '" + value + "' (" + invalid.getMessage() + ")");
            return null;
        }
        if (key.isVanilla()) {
            appearance.error(field, "'" + value + "' is a vanilla item; every such item would become"
                    + " this tool. Use allium:, nexo:, oraxen: or craftengine:");
            return null;
        }
        // Any allium key except the tool's own is refused. When the id was invalid, ownAppearance
        // is null, so every allium key is refused and the hint shows 'allium:<id>'.
        if (key.isAllium() && !key.equals(ownAppearance)) {
            appearance.error(field, key + " is another tool's built-in item; a definition can only use"
                    + " its own (" + (ownAppearance == null ? "allium:<id>" : ownAppearance)
                    + ") or a provider item");
            return null;
        }
        return key;
    }

    private static void parseSlots(
            ConfigReader reader,
            ToolBehaviorType<?> behavior,
            @Nullable String localId,
            ToolEnvironment environment,
            Map<String, String> permissions,
            Map<String, String> messages,
            Map<String, ToolSound> sounds) {
        ConfigReader permissionSection = reader.section("permissions");
        // Every slot the behavior declares gets a node, defaulting to
        // 'allium.tool.<localId>.<slot>', e.g. 'allium.tool.ice_pick.use'. 'unknown' is used when
        // the id is invalid, which already rejects the file.
        for (String slot : behavior.permissionSlots().keySet()) {
            String node = permissionSection.string(slot,
                    "allium.tool." + (localId == null ? "unknown" : localId) + "." + slot);
            // The trimmed node is what is matched and stored.
            if (node != null && NODE.matcher(node.trim()).matches()) {
                permissions.put(slot, node.trim());
            } else if (node != null) {
                permissionSection.error(slot, "'" + node + "' is not a valid permission node"
                        + " (lowercase a-z, 0-9, _, - and .)");
            }
        }

        ConfigReader messageSection = reader.section("messages");
        for (Map.Entry<String, String> slot : behavior.messageSlots().entrySet()) {
            // Defaults come from the behavior's message slots and pass the same syntax and
            // lang-file checks as configured keys.
            String key = messageSection.string(slot.getKey(), slot.getValue());
            if (key == null) {
                continue;
            }
            key = key.trim();
            if (!LANG_KEY.matcher(key).matches()) {
                messageSection.error(slot.getKey(), "'" + key + "' is not a valid lang key");
            } else if (!environment.hasLangKey(key)) {
                messageSection.error(slot.getKey(), "lang key '" + key + "' is not in the lang files");
            } else {
                messages.put(slot.getKey(), key);
            }
        }

        ConfigReader soundSection = reader.section("sounds");
        for (Map.Entry<String, ToolSound> slot : behavior.soundSlots().entrySet()) {
            // parseSound returns null only after reporting the slot's problem, so the slot is left
            // out and the file is rejected.
            ToolSound sound = parseSound(soundSection, slot.getKey(), slot.getValue());
            if (sound != null) {
                sounds.put(slot.getKey(), sound);
            }
        }
    }

    private static void parseParticles(
            ConfigReader reader,
            ToolBehaviorType<?> behavior,
            ToolEnvironment environment,
            Map<String, List<String>> particles) {
        // Without particle slots the 'particles' key is never looked up, so a particles section in
        // such a file is reported as unknown.
        if (behavior.particleSlots().isEmpty()) {
            return;
        }
        ConfigReader section = reader.section("particles");
        for (Map.Entry<String, List<String>> slot : behavior.particleSlots().entrySet()) {
            Object raw = section.raw(slot.getKey()).orElse(null);
            List<String> entries;
            // An absent key keeps the behavior's default list, which is still validated below.
            if (raw == null) {
                entries = slot.getValue();
            } else if (raw instanceof String single) {
                // A single string is one effect; a blank string gives an empty list, so the slot
                // plays nothing.
                entries = single.isBlank() ? List.of() : List.of(single.trim());
            } else {
                // Anything else goes through stringList, which reports a non-list or bad entries;
                // only a non-list falls back to the default.
                entries = section.stringList(slot.getKey(), slot.getValue());
            }
            List<String> valid = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                // Lowercasing happens before the prefix check, so 'MINECRAFT:Flame' becomes
                // 'flame'.
                String particle = entries.get(i).trim().toLowerCase(Locale.ROOT);
                if (particle.startsWith("minecraft:")) {
                    particle = particle.substring("minecraft:".length());
                }
                if (environment.isParticle(particle)) {
                    valid.add(particle);
                } else {
                    // The index suffix is added only when the value was a list; a single string or
                    // the default is reported under the slot name alone.
                    section.error(slot.getKey() + (raw instanceof List<?> ? "[" + i + "]" : ""),
                            "'" + entries.get(i) + "' is not a particle on this server");
                }
            }
            // The slot is stored even when some entries were rejected, because those errors
            // already reject the file.
            particles.put(slot.getKey(), valid);
        }
    }

    /**
     * A sound slot is either a bare sound ID (default volume and pitch) or a section with
     * {@code sound}, {@code volume} and {@code pitch}. An explicitly empty ID silences the slot.
     */
    private static @Nullable ToolSound parseSound(ConfigReader reader, String slot, ToolSound fallback) {
        // An absent slot keeps the behavior's default sound unchanged.
        if (!reader.has(slot)) {
            return fallback;
        }
        Object raw = reader.raw(slot).orElse(null);
        String id;
        // Volume and pitch start from the default, so a bare ID keeps the default volume and
        // pitch.
        float volume = fallback.volume();
        float pitch = fallback.pitch();
        ConfigReader section = null;
        if (raw instanceof String single) {
            id = single;
        } else if (raw instanceof Map<?, ?>) {
            // A section requires 'sound'. Volume is limited to 0–10 and pitch to 0.5–2, and each
            // falls back to the default after an error.
            section = reader.section(slot);
            id = section.requiredString("sound");
            volume = (float) section.decimal("volume", fallback.volume(), 0.0D, 10.0D);
            pitch = (float) section.decimal("pitch", fallback.pitch(), 0.5D, 2.0D);
        } else {
            // A null raw means the key was written with no value, which the reader has already
            // reported.
            if (raw != null) {
                reader.error(slot, "must be a sound ID or a section with sound, volume and pitch");
            }
            return null;
        }
        if (id == null) {
            return null;
        }
        id = id.trim();
        // An ID that trims to empty skips the pattern and yields a ToolSound with an empty ID.
        // 'minecraft:block.note_block.pling' matches the pattern, while 'Bad Sound' does not and
        // is reported on the section's 'sound' key or on the slot.
        if (!id.isEmpty() && !SOUND.matcher(id).matches()) {
            (section == null ? reader : section).error(
                    section == null ? slot : "sound", "'" + id + "' is not a valid sound ID");
            return null;
        }
        return new ToolSound(id, volume, pitch);
    }
}
