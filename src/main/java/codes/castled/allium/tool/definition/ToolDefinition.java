/*
 * Immutable, validated tool definition whose slot lookups give callers their permission node, lang
 * key, sound or particle list by slot name. The compact constructor rejects nulls in the required
 * fields and stores unmodifiable copies of every collection, including each particle list. Slot
 * accessors throw IllegalArgumentException for a slot name missing from their map instead of
 * returning null.
 */
package codes.castled.allium.tool.definition;

import codes.castled.allium.item.ProviderKey;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A parsed and validated tool definition. The per-behavior settings are already typed
 * (see {@link #parameters(Class)}); permissions, messages, sounds and particles have the slot
 * defaults already filled in. The built-in item is present only while the file declares one.
 */
public record ToolDefinition(
        String file,
        String id,
        String name,
        String behavior,
        boolean enabled,
        @Nullable BuiltInItemSpec item,
        ProviderKey appearance,
        List<ProviderKey> aliases,
        Map<String, String> permissions,
        Map<String, String> messages,
        Map<String, ToolSound> sounds,
        Map<String, List<String>> particles,
        ToolParameters parameters) {

    public ToolDefinition {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(behavior, "behavior");
        Objects.requireNonNull(appearance, "appearance");
        Objects.requireNonNull(parameters, "parameters");
        // List.copyOf and Map.copyOf throw NullPointerException on a null collection or null
        // element, so null aliases or slot maps are rejected here too.
        aliases = List.copyOf(aliases);
        permissions = Map.copyOf(new LinkedHashMap<>(permissions));
        messages = Map.copyOf(new LinkedHashMap<>(messages));
        sounds = Map.copyOf(new LinkedHashMap<>(sounds));
        Map<String, List<String>> copied = new LinkedHashMap<>();
        // Each slot's list is copied separately, so the stored lists are unmodifiable as well as
        // the outer map.
        particles.forEach((slot, values) -> copied.put(slot, List.copyOf(values)));
        particles = Map.copyOf(copied);
    }

    /** The particle effects declared for a slot; empty means the slot plays nothing. */
    public List<String> particles(String slot) {
        List<String> effects = particles.get(slot);
        if (effects == null) {
            throw new IllegalArgumentException(id + " has no particle slot " + slot);
        }
        return effects;
    }

    /** The part after {@code allium:}. */
    public String localId() {
        // For 'allium:pick', indexOf gives 6 and 'pick' is returned; an id without a colon gives
        // -1 + 1 = 0 and the whole id.
        return id.substring(id.indexOf(':') + 1);
    }

    /** The typed parameters of this definition's behavior; the cast fails loudly on a wrong type. */
    public <P extends ToolParameters> P parameters(Class<P> type) {
        // Class.cast throws ClassCastException when the stored parameters are not of the requested
        // type.
        return type.cast(parameters);
    }

    /** Every ID this definition binds: default, aliases and behavior-specific extras, default first. */
    public Set<ProviderKey> boundAppearances() {
        // The LinkedHashSet keeps insertion order and drops duplicates, so an extra appearance
        // equal to an alias is listed once.
        Set<ProviderKey> all = new LinkedHashSet<>();
        all.add(appearance);
        all.addAll(aliases);
        all.addAll(parameters.extraAppearances());
        return all;
    }

    public String permission(String slot) {
        String node = permissions.get(slot);
        if (node == null) {
            throw new IllegalArgumentException(id + " has no permission slot " + slot);
        }
        return node;
    }

    public String message(String slot) {
        String key = messages.get(slot);
        if (key == null) {
            throw new IllegalArgumentException(id + " has no message slot " + slot);
        }
        return key;
    }

    public ToolSound sound(String slot) {
        ToolSound sound = sounds.get(slot);
        if (sound == null) {
            throw new IllegalArgumentException(id + " has no sound slot " + slot);
        }
        return sound;
    }

    public @Nullable BuiltInItemSpec item() {
        return item;
    }
}
