/*
 * Defines the built-in tree families, each a set of log, leaf and ground material names, and looks
 * them up by id. TreeScanner uses isLog to pick a family and follow a trunk, the leaf set to count
 * natural leaves and the ground set to accept the base.
 */
package codes.castled.allium.tool.felltree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A species family with its own logs, leaves and ground blocks.
 */
public record TreeFamily(String id, Set<String> logs, Set<String> leaves, Set<String> ground,
        boolean leafless) {

    public TreeFamily {
        // Unmodifiable copies, so the shared families in ALL cannot be changed through these
        // accessors; a null set or element throws.
        logs = Set.copyOf(logs);
        leaves = Set.copyOf(leaves);
        ground = Set.copyOf(ground);
    }

    /**
     * Declared above ALL because static fields initialize in order, and ALL reads this list while
     * it is being built.
     */
    private static final List<String> OVERWORLD_GROUND = List.of(
            "dirt", "grass_block", "podzol", "coarse_dirt", "rooted_dirt", "mycelium", "moss_block",
            "snow_block", "mud", "farmland");

    /**
     * Keyed by the same id each family carries, so of() finds a family by its id. Stems is the one
     * leafless family, and its leaf set holds wart blocks and shroomlight.
     */
    public static final Map<String, TreeFamily> ALL = Map.of(
            "overworld_logs", family("overworld_logs", List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak"),
                    List.of("oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves",
                            "acacia_leaves", "dark_oak_leaves", "azalea_leaves", "flowering_azalea_leaves"),
                    OVERWORLD_GROUND, false),
            "cherry", family("cherry", List.of("cherry"), List.of("cherry_leaves"),
                    OVERWORLD_GROUND, false),
            "mangrove", new TreeFamily("mangrove",
                    Set.of("mangrove_log", "mangrove_wood", "stripped_mangrove_log", "stripped_mangrove_wood"),
                    Set.of("mangrove_leaves"),
                    Set.of("mangrove_roots", "muddy_mangrove_roots", "mud", "dirt", "grass_block",
                            "coarse_dirt", "rooted_dirt", "podzol", "moss_block", "clay", "sand",
                            "gravel", "water", "snow_block"),
                    false),
            "pale_oak", family("pale_oak", List.of("pale_oak"), List.of("pale_oak_leaves"),
                    concat(OVERWORLD_GROUND, List.of("pale_moss_block")), false),
            "stems", new TreeFamily("stems",
                    Set.of("crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae",
                            "stripped_crimson_stem", "stripped_warped_stem",
                            "stripped_crimson_hyphae", "stripped_warped_hyphae"),
                    Set.of("nether_wart_block", "warped_wart_block", "shroomlight"),
                    Set.of("crimson_nylium", "warped_nylium", "netherrack"),
                    true));

    /** Blocks inside a trunk that always block the whole chop. */
    public static final Set<String> NEVER_BREAK = Set.of("creaking_heart");

    /**
     * Empty, never null, for an unknown id.
     */
    public static Optional<TreeFamily> of(final String id) {
        return Optional.ofNullable(ALL.get(id));
    }

    public boolean isLog(final String material, final boolean strippedOk) {
        // Stripped names count only when strippedOk is set; for example stripped_oak_log is a log
        // of overworld_logs with strippedOk true and not with false.
        return logs.contains(material) && (strippedOk || !material.startsWith("stripped_"));
    }

    private static TreeFamily family(final String id, final List<String> kinds, final List<String> leaves,
            final List<String> ground, final boolean leafless) {
        // For each kind, adds kind_log, stripped_kind_log, kind_wood and stripped_kind_wood, so
        // cherry gives four names; the LinkedHashSet drops repeats before the record copies it.
        final var logs = new LinkedHashSet<String>();
        for (final var kind : kinds) {
            for (final var suffix : List.of("_log", "_wood")) {
                logs.add(kind + suffix);
                logs.add("stripped_" + kind + suffix);
            }
        }
        return new TreeFamily(id, logs, Set.copyOf(leaves), Set.copyOf(ground), leafless);
    }

    private static List<String> concat(final List<String> base, final List<String> extra) {
        // Returns a new list and leaves the shared base list untouched.
        final var out = new ArrayList<String>(base);
        out.addAll(extra);
        return out;
    }
}
