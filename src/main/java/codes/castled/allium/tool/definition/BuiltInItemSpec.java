/*
 * Immutable description of a tool's vanilla-based item, built by the definition parser from an
 * item section. The compact constructor turns absent collections into empty ones and stores
 * unmodifiable copies, so a spec never holds the caller's lists or maps.
 */
package codes.castled.allium.tool.definition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The built-in (vanilla-based) item of a tool definition: its material, optional name and
 * custom model data, plus lore, enchantments, unbreakable flag and hidden flags.
 */
public record BuiltInItemSpec(
        String material,
        @Nullable String name,
        @Nullable Integer customModelData,
        List<String> lore,
        Map<String, Integer> enchantments,
        boolean unbreakable,
        List<String> hideFlags) {

    public BuiltInItemSpec {
        // Material is the one field with no default; a null material fails here with a
        // NullPointerException naming it.
        Objects.requireNonNull(material, "material");
        lore = lore == null ? List.of() : List.copyOf(lore);
        // A null or empty map becomes Map.of(); otherwise Map.copyOf makes an unmodifiable copy,
        // which throws on a null name or level.
        enchantments = enchantments == null || enchantments.isEmpty() ? Map.of() : Map.copyOf(new LinkedHashMap<>(enchantments));
        hideFlags = hideFlags == null ? List.of() : List.copyOf(hideFlags);
    }

    /** Convenience for callers that only build the three primary values. */
    public BuiltInItemSpec(String material, @Nullable String name, @Nullable Integer customModelData) {
        this(material, name, customModelData, List.of(), Map.of(), false, List.of());
    }
}
