/*
 * An addon item: its bare id (registered as allium:id), the carrier material, the optional custom
 * model data and display name (Allium text), the state it starts with, and whether its stacks are
 * signed so that forged copies are refused.
 */
package codes.castled.allium.api;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

public record ItemDefinition(String id, Material carrier, @Nullable Integer customModelData,
                             @Nullable String displayName, Map<String, String> defaultState,
                             boolean signed) {

    public ItemDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(carrier, "carrier");
        if (!id.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid item id: " + id);
        }
        defaultState = defaultState == null ? Map.of() : Map.copyOf(defaultState);
    }

    /** An unsigned item with no model data, name or state. */
    public ItemDefinition(String id, Material carrier) {
        this(id, carrier, null, null, Map.of(), false);
    }
}
