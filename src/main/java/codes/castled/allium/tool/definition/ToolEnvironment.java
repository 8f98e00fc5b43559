/*
 * Server-facing lookups the definition parser calls while validating: item materials, lang keys,
 * particles, and which local ids are core pack items with the behavior each needs. Keeping them
 * behind an interface lets either a test or the running server supply the answers.
 */
package codes.castled.allium.tool.definition;

import java.util.Optional;

/**
 * What the definition parser needs to know about the running server. It is an interface so the
 * parser stays pure and testable without a server runtime.
 */
public interface ToolEnvironment {

    /** {@code true} for a plain vanilla material name, e.g. {@code blaze_rod}. */
    boolean isItemMaterial(String material);

    /** {@code true} for a vanilla entity type, e.g. {@code zombie} or {@code creeper}. */
    boolean isEntityType(String entityType);

    /** {@code true} for a particle type; only probed by behaviors that declare particle slots. */
    default boolean isParticle(String particle) {
        // Accepts every name by default, so an implementation that does not override this lets all
        // particle entries pass.
        return true;
    }

    /** {@code true} when the lang files carry this (dot-separated) translation key. */
    boolean hasLangKey(String key);

    /** {@code true} for an id (the part after {@code allium:}) that the server pack already ships. */
    boolean isCoreItem(String localId);

    /**
     * The behavior a core tool must be declared with. Empty for a core id this environment does
     * not know.
     */
    Optional<String> coreItemBehavior(String localId);
}
