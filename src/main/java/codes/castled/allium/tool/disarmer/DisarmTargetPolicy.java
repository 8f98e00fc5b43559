/*
 * Judges whether an entity may be disarmed from plain facts: the player, mob and NPC flags plus a
 * type key. The constructor normalises the exclusion list once, and evaluate normalises each
 * target's type the same way. Both sides therefore meet in lower-case namespace:key form.
 */
package codes.castled.allium.tool.disarmer;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Decides what a disarmer may touch: mobs only, never a player, optionally no NPCs, and
 * never an excluded entity type.
 *
 * <p>The policy judges facts the caller extracted ({@link TargetFacts}) rather than
 * Bukkit objects.
 */
public final class DisarmTargetPolicy {

    /** The entity types excluded by default. */
    public static final Set<String> DEFAULT_EXCLUDED_TYPES = Set.of(
            "minecraft:ender_dragon",
            "minecraft:wither",
            "minecraft:elder_guardian",
            "minecraft:warden");

    /**
     * The outcome of {@link #evaluate}. {@link #ALLOWED} means the target may be disarmed;
     * every other member names one refusal.
     */
    public enum Verdict {
        /** The entity may be disarmed. */
        ALLOWED,
        /** The entity is a player. */
        PLAYER,
        /** The entity is not a mob. */
        NOT_A_MOB,
        /** The entity's type is on the excluded list. */
        EXCLUDED_TYPE,
        /** The entity is an NPC and NPCs are excluded. */
        NPC
    }

    /**
     * The facts {@link #evaluate} reads.
     *
     * @param entityType the entity-type key, e.g. {@code minecraft:zombie}.
     * @param player     whether the entity is a player.
     * @param mob        whether it is a mob.
     * @param npc        whether it is an NPC.
     */
    public record TargetFacts(String entityType, boolean player, boolean mob, boolean npc) {

        /**
         * A null type throws here, so evaluate can rely on it being present; a blank type is
         * allowed.
         */
        public TargetFacts {
            Objects.requireNonNull(entityType, "entityType");
        }
    }

    private final Set<String> excludedTypes;
    private final boolean excludeNpcs;

    /**
     * @param excludedTypes type keys that are never disarmed; normalised here, so
     *                      {@code zombie} and {@code minecraft:zombie} match the same
     *                      entity, and blank entries are dropped.
     * @param excludeNpcs   whether to refuse NPCs.
     */
    public DisarmTargetPolicy(Collection<String> excludedTypes, boolean excludeNpcs) {
        // Entries are sorted as they are collected and then copied into an immutable set.
        // Duplicates such as zombie and minecraft:zombie collapse to one entry.
        Set<String> normalised = new TreeSet<>();
        for (String type : excludedTypes) {
            // Null or blank entries normalise to null and are skipped.
            String key = normalizeType(type);
            if (key != null) {
                normalised.add(key);
            }
        }
        this.excludedTypes = Set.copyOf(normalised);
        this.excludeNpcs = excludeNpcs;
    }

    /**
     * Evaluates one entity. The checks run in order, so a player who is also flagged as an
     * NPC is a {@link Verdict#PLAYER}.
     */
    public Verdict evaluate(TargetFacts facts) {
        Objects.requireNonNull(facts, "facts");
        if (facts.player()) {
            return Verdict.PLAYER;
        }
        if (!facts.mob()) {
            return Verdict.NOT_A_MOB;
        }
        // When excludeNpcs is off, NPC mobs fall through to the type check.
        if (this.excludeNpcs && facts.npc()) {
            return Verdict.NPC;
        }
        // The target's type is normalised like the list, so an entity reported as Zombie still
        // matches minecraft:zombie. A blank type never matches.
        String type = normalizeType(facts.entityType());
        if (type != null && this.excludedTypes.contains(type)) {
            return Verdict.EXCLUDED_TYPE;
        }
        return Verdict.ALLOWED;
    }

    /** The normalised exclusion list. */
    public Set<String> excludedTypes() {
        // Returns the immutable set built in the constructor.
        return this.excludedTypes;
    }

    /**
     * Normalises an entity-type reference to lower-case {@code namespace:key} form, adding
     * the {@code minecraft} namespace when none is given.
     *
     * @return the normalised key, or {@code null} for a null or blank input.
     */
    public static String normalizeType(String raw) {
        if (raw == null) {
            return null;
        }
        // Trims and lower-cases first, so " Minecraft:Warden " becomes minecraft:warden, while
        // "husk" gains the namespace and becomes minecraft:husk.
        String key = raw.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return null;
        }
        // Any colon counts as a namespace, and the key is not checked further.
        return key.indexOf(':') >= 0 ? key : "minecraft:" + key;
    }
}
