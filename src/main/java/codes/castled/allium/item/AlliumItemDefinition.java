/*
 * Describes one item family as an immutable record whose compact constructor validates and
 * normalizes every field, so all instances share one canonical form. The shorter constructors only
 * supply defaults and pass through that same normalization. providerKey derives its key from the
 * normalized id.
 */
package codes.castled.allium.item;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/** A metadata definition for one Allium-registered item family.
 *
 *  @param id non-empty Allium-local provider id without a namespace; trimmed and lower-cased
 *  @param carrierMaterial Bukkit material used when constructing this item; never null, never
 *      {@link Material#AIR}
 *  @param behaviorId optional behavior id; defaults to {@code allium:<id>}
 *  @param privileged whether this item is privileged; a privileged item is always signed
 *  @param customModelData optional CustomModelData value, null to omit
 *  @param displayName optional display string
 *  @param defaultState default state map with lower-cased keys; empty map allowed
 *  @param signed whether this item is signed
 *  @param lore lore lines; empty when none
 *  @param enchantments extra enchantments; empty when none
 *  @param unbreakable whether the item is unbreakable
 *  @param hideFlags item flag names to hide; empty for no flags hidden
 */
public record AlliumItemDefinition(
        String id,
        Material carrierMaterial,
        @Nullable String behaviorId,
        boolean privileged,
        @Nullable Integer customModelData,
        @Nullable String displayName,
        Map<String, String> defaultState,
        boolean signed,
        List<String> lore,
        Map<String, Integer> enchantments,
        boolean unbreakable,
        List<String> hideFlags) {

    /** Without lore, enchantments, unbreakable flag and hidden flags. */
    public AlliumItemDefinition(
            String id,
            Material carrierMaterial,
            @Nullable String behaviorId,
            boolean privileged,
            @Nullable Integer customModelData,
            @Nullable String displayName,
            Map<String, String> defaultState,
            boolean signed) {
        // Signed is passed through as given, but the compact constructor still forces it true for
        // a privileged item.
        this(id, carrierMaterial, behaviorId, privileged, customModelData, displayName, defaultState, signed, List.of(), Map.of(), false, List.of());
    }

    /** Non-privileged and unsigned; lore, enchantments and hideFlags empty, unbreakable false. */
    public AlliumItemDefinition(
            String id,
            Material carrierMaterial,
            @Nullable String behaviorId,
            @Nullable Integer customModelData,
            @Nullable String displayName,
            Map<String, String> defaultState) {
        // Both privileged and signed are false here.
        this(id, carrierMaterial, behaviorId, false, customModelData, displayName, defaultState, false, List.of(), Map.of(), false, List.of());
    }

    /** Signed = privileged; lore, enchantments and hideFlags empty, unbreakable false. */
    public AlliumItemDefinition(
            String id,
            Material carrierMaterial,
            @Nullable String behaviorId,
            boolean privileged,
            @Nullable Integer customModelData,
            @Nullable String displayName,
            Map<String, String> defaultState) {
        // Signed takes the privileged value, which normalization would force anyway when true.
        this(id, carrierMaterial, behaviorId, privileged, customModelData, displayName, defaultState, privileged, List.of(), Map.of(), false, List.of());
    }

    public AlliumItemDefinition {
        // The id is checked for null before it is trimmed; the material is checked and then
        // reassigned to the same value.
        Objects.requireNonNull(id, "id");
        carrierMaterial = Objects.requireNonNull(carrierMaterial, "carrierMaterial");
        // Trimming and lower-casing come before the checks: " Wand " becomes "wand", "   " becomes
        // empty and is rejected, and "allium:wand" is rejected for its colon.
        id = id.trim().toLowerCase(java.util.Locale.ROOT);
        if (id.isEmpty() || id.contains(":")) {
            throw new IllegalArgumentException(
                    "Allium item id must be a non-empty local id; got '" + id + "'");
        }
        // isAir rejects every air material, not only AIR itself.
        if (carrierMaterial.isAir()) {
            throw new IllegalArgumentException(
                    "Allium item carrierMaterial must never be AIR for 'allium:" + id + "'");
        }
        // A null behavior id becomes "allium:" plus the id, e.g. "allium:wand"; any given value
        // goes through ItemRef.normalizeBehaviorId.
        behaviorId = behaviorId == null
                ? "allium:" + id
                : ItemRef.normalizeBehaviorId(behaviorId);
        // Privileged implies signed: privileged=true with signed=false stores signed=true.
        signed = signed || privileged;
        // A null or empty map becomes an empty map; otherwise keys are normalized into an
        // unmodifiable copy.
        defaultState = defaultState == null || defaultState.isEmpty()
                ? Collections.emptyMap()
                : normalizeDefaults(defaultState);
        // List.copyOf detaches the list from the caller's list and throws on null elements; a null
        // list becomes empty.
        lore = lore == null ? List.of() : List.copyOf(lore);
        // A null or empty map becomes Map.of(); otherwise the result is an unmodifiable copy,
        // which throws on null keys or values.
        enchantments = enchantments == null || enchantments.isEmpty()
                ? Map.of()
                : Map.copyOf(new java.util.LinkedHashMap<>(enchantments));
        hideFlags = hideFlags == null ? List.of() : List.copyOf(hideFlags);
    }

    public ProviderKey providerKey() {
        return ProviderKey.allium(id);
    }

    private static Map<String, String> normalizeDefaults(Map<String, String> source) {
        var out = new java.util.LinkedHashMap<String, String>();
        for (var entry : source.entrySet()) {
            // Entries with a null key or value are dropped. Keys are trimmed and lower-cased, and
            // values are kept as given. When "Color" and "color " both occur, the one met later in
            // iteration wins.
            if (entry.getKey() == null || entry.getValue() == null) continue;
            out.put(entry.getKey().trim().toLowerCase(java.util.Locale.ROOT), entry.getValue());
        }
        return Collections.unmodifiableMap(out);
    }
}
