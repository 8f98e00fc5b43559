/*
 * The typed, already-validated settings one behavior parsed from a tool definition. Each behavior
 * has its own record; the definition hands it back through ToolDefinition.parameters(Class).
 */
package codes.castled.allium.tool.definition;

import codes.castled.allium.item.ProviderKey;

import java.util.Set;

/**
 * Marker for a behavior's parsed settings.
 */
public interface ToolParameters {

    /**
     * Item IDs this tool binds besides its default appearance and aliases, such as per-charge
     * variants. None by default.
     */
    default Set<ProviderKey> extraAppearances() {
        return Set.of();
    }
}
