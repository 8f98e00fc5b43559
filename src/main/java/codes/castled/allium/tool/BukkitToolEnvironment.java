/*
 * Answers the checks a tool definition needs against the running server: whether a name is an item
 * material, an entity type or a particle that needs no data, whether a language key exists, and
 * which ids are core items and what behavior id each one maps to. Only the core-item set and the
 * language-key predicate are per-instance state; everything else is a static lookup.
 */
package codes.castled.allium.tool;

import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.definition.ToolEnvironment;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.EntityType;

/**
 * Bukkit-backed {@link ToolEnvironment}: material / entity-type / particle lookups come from the
 * server registries, and core items resolve to tool behavior ids.
 */
public final class BukkitToolEnvironment implements ToolEnvironment {
    /** Core item -> the tool behavior id it maps to. */
    static final Map<String, String> CORE_TOOL_BEHAVIORS = Map.of(
        "mob_disarmer", "allium:disarm",
        "phantom_obliterator", "allium:obliterate_phantoms",
        "lazy_axe", "allium:fell_tree",
        "handcuffs", "allium:powertool",
        "claim_handcuffs", "allium:powertool"
    );

    private final Set<String> coreItems;
    private final Predicate<String> langKeys;

    public BukkitToolEnvironment(Set<String> coreItems, Predicate<String> langKeys) {
        // Copied, so later changes to the caller's set are not seen; Set.copyOf rejects null
        // elements.
        this.coreItems = Set.copyOf(coreItems);
        this.langKeys = langKeys;
    }

    @Override
    public boolean isItemMaterial(String name) {
        Material material = Material.matchMaterial(name);
        // Materials that are not items, and air, are rejected, so only real non-air items pass.
        return material != null && material.isItem() && !material.isAir();
    }

    @Override
    public boolean isEntityType(String id) {
        // fromString gives null for text that is not a valid key; a bare id such as zombie gets
        // the minecraft namespace.
        NamespacedKey key = NamespacedKey.fromString(id);
        if (key == null) {
            return false;
        }
        // Fall back to scanning the enum if the registry lookup fails.
        try {
            return Registry.ENTITY_TYPE.get(key) != null;
        } catch (RuntimeException | LinkageError ignored) {
            for (EntityType type : EntityType.values()) {
                try {
                    // UNKNOWN is skipped, so it can never count as a real type.
                    if (type != EntityType.UNKNOWN && key.equals(type.getKey())) {
                        return true;
                    }
                } catch (RuntimeException ignoredEnum) {
                    // Types without a key are skipped.
                }
            }
            return false;
        }
    }

    @Override
    public boolean isParticle(String name) {
        // Goes through the shared BukkitParticles cache, so only particles that need no extra data
        // count.
        return BukkitParticles.resolve(name).isPresent();
    }

    @Override
    public boolean hasLangKey(String key) {
        // Built-in message keys are checked first, then the supplied predicate.
        return Messages.fromKey(key) != null || langKeys.test(key);
    }

    @Override
    public boolean isCoreItem(String id) {
        return coreItems.contains(id);
    }

    @Override
    public Optional<String> coreItemBehavior(String id) {
        return Optional.ofNullable(CORE_TOOL_BEHAVIORS.get(id));
    }
}
