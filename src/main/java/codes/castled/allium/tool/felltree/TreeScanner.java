/*
 * Decides whether a clicked log belongs to a natural tree and, if so, which logs to fell, reading
 * blocks only through BlockView. scan() picks a family, flood-fills the trunk under the Limits
 * caps, then checks leaves, nearby building blocks and grounding. It returns a Scan that is FELL
 * only when every check passes, while species, isStructure and isMangroveGrounded supply the
 * material rules. Nothing here keeps state between calls.
 */
package codes.castled.allium.tool.felltree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The tree definition as pure functions over a read-only {@link BlockView},
 * so every rule here is testable with a fake world. Refusals fail closed
 * with a reason.
 */
public final class TreeScanner {

    /**
     * FELL lists the logs to break; NOT_A_TREE and TOO_LARGE carry no logs.
     */
    public enum Result { FELL, NOT_A_TREE, TOO_LARGE }

    public record Pos(int x, int y, int z) {
        /**
         * Returns a new position; Pos is immutable and compared by value, which the trunk set
         * relies on.
         */
        Pos offset(final int dx, final int dy, final int dz) {
            return new Pos(x + dx, y + dy, z + dz);
        }
    }

    /** @param reason a displayable explanation of the result */
    public record Scan(Result result, List<Pos> logs, int size, String reason,
            @Nullable TreeFamily family, @Nullable String species) {

        /**
         * For FELL, logs excludes the start block while size counts it, so a five-log tree gives
         * four logs and size 5; for TOO_LARGE, size is the count reached when the cap tripped.
         */
        public Scan {
            logs = List.copyOf(logs);
        }

        /**
         * Every refusal except TOO_LARGE uses this, with size 0 and no family or species.
         */
        static Scan no(final String reason) {
            return new Scan(Result.NOT_A_TREE, List.of(), 0, reason, null, null);
        }
    }

    public record Limits(int maxBlocks, int maxRadius, int maxHeight, int minNaturalLeaves,
            boolean stripped) {}

    /**
     * The six face neighbours, used only to look past a mangrove bridge block.
     */
    private static final int[][] FACES = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /** Blocks through which a mangrove trunk search may bridge to further logs. */
    private static final Set<String> MANGROVE_BRIDGE =
            Set.of("mangrove_roots", "muddy_mangrove_roots", "mangrove_leaves", "vine", "moss_carpet");
    /** Blocks that ground a mangrove found below a pass-through column. */
    private static final Set<String> MANGROVE_ROOT_BLOCKS =
            Set.of("mangrove_roots", "muddy_mangrove_roots", "mud");
    /** Visual blocks a mangrove trunk may stand on inside water. */
    private static final Set<String> MANGROVE_PASS_THROUGH = Set.of(
            "air", "cave_air", "void_air", "vine", "moss_carpet", "mangrove_leaves",
            "mangrove_propagule", "water");

    /** Fragments that mark obvious player infrastructure. */
    private static final List<String> STRUCTURE = List.of(
            "planks", "_slab", "_stairs", "fence", "door", "glass", "wool", "concrete", "terracotta",
            "brick", "sign", "chest", "barrel", "torch", "lantern", "crafting_table", "furnace",
            "smoker", "bookshelf", "banner", "rail", "ladder", "button", "pressure_plate", "_wall",
            "cobblestone", "smooth_stone", "iron_block", "gold_block", "lectern", "anvil", "campfire",
            "composter", "hopper", "bell", "scaffolding", "chain", "lever", "item_frame");

    private TreeScanner() {}

    /** Runs the full check pipeline for {@code start}, the log the player clicked. */
    public static Scan scan(final BlockView world, final Pos start, final List<TreeFamily> families,
            final Limits limits) {
        Objects.requireNonNull(world, "view");

        // A null material means the chunk is not loaded; the scan refuses rather than reading
        // further.
        final var startMaterial = world.material(start.x(), start.y(), start.z());
        if (startMaterial == null) {
            return Scan.no("its chunk is not loaded");
        }
        // The first family in list order that accepts the start material wins, and a stripped
        // start matches only when limits allow stripped logs.
        final var family = families.stream()
                .filter(f -> f.isLog(startMaterial, limits.stripped())).findFirst().orElse(null);
        if (family == null) {
            return Scan.no(startMaterial + " is not a log of an enabled family");
        }
        // Only logs of this species join the trunk, so an oak touching a spruce of the same family
        // stays separate.
        final var species = species(startMaterial);
        final var mangrove = "mangrove".equals(family.id());

        // 1. Trunk flood fill: 26-way adjacency, same family+species, within
        //    every cap. Pure — may be aborted mid-way.
        final var trunk = new LinkedHashSet<Pos>();
        // Breadth-first: trunk is both the visited set and the result, so each position is queued
        // at most once.
        final var queue = new ArrayDeque<Pos>();
        trunk.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            final var cursor = queue.poll();
            for (var dx = -1; dx <= 1; dx++) {
                for (var dy = -1; dy <= 1; dy++) {
                    for (var dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        final var next = cursor.offset(dx, dy, dz);
                        // Bounds are measured from the start, not the cursor: with maxRadius 4 and
                        // the start at x 10, only x 6 to 14 is searched, and maxHeight limits both
                        // up and down.
                        if (trunk.contains(next) || outOfBounds(next, start, limits, world)) {
                            continue;
                        }
                        final var material = world.material(next.x(), next.y(), next.z());
                        if (material == null) {
                            continue; // unloaded chunk: skip, do not guess
                        }
                        // A protected block anywhere next to the trunk refuses the whole tree,
                        // even when it is found after many logs.
                        if (TreeFamily.NEVER_BREAK.contains(material)) {
                            return Scan.no("a " + material + " is part of the trunk");
                        }
                        if (family.isLog(material, limits.stripped()) && species(material).equals(species)) {
                            trunk.add(next);
                            // The cap is checked as each log is added: with maxBlocks 200, the
                            // 201st log ends the scan as TOO_LARGE with size 201.
                            if (trunk.size() > limits.maxBlocks()) {
                                return new Scan(Result.TOO_LARGE, List.of(), trunk.size(),
                                        "more than " + limits.maxBlocks() + " logs", family, species);
                            }
                            queue.add(next);
                            continue;
                        }
                        // Mangrove visual bridges expand the search without
                        // joining the trunk by themselves.
                        if (mangrove && MANGROVE_BRIDGE.contains(material)) {
                            // The bridge block itself never joins the trunk; only logs on its six
                            // faces do, so roots or leaves may link logs two steps apart. Bridges
                            // are never queued, so a chain of two bridges links nothing.
                            for (final var face : FACES) {
                                final var beyond = next.offset(face[0], face[1], face[2]);
                                if (trunk.contains(beyond) || outOfBounds(beyond, start, limits, world)) {
                                    continue;
                                }
                                final var beyondMaterial =
                                        world.material(beyond.x(), beyond.y(), beyond.z());
                                if (beyondMaterial != null && family.isLog(beyondMaterial, limits.stripped())
                                        && species(beyondMaterial).equals(species)) {
                                    trunk.add(beyond);
                                    if (trunk.size() > limits.maxBlocks()) {
                                        return new Scan(Result.TOO_LARGE, List.of(), trunk.size(),
                                                "more than " + limits.maxBlocks() + " logs", family, species);
                                    }
                                    queue.add(beyond);
                                }
                            }
                        }
                    }
                }
            }
        }

        // 2. Mechanical checks: trace only, nothing is broken.
        final var leaves = new LinkedHashSet<Pos>();
        // Tracked during the leaf pass so the grounding check can look at the bottom layer only.
        var lowestLog = Integer.MAX_VALUE;
        for (final var log : trunk) {
            lowestLog = Math.min(lowestLog, log.y());
            for (var dx = -1; dx <= 1; dx++) {
                for (var dy = -1; dy <= 1; dy++) {
                    for (var dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        final var around = log.offset(dx, dy, dz);
                        // Trunk positions are skipped; neighbours go into a set, so a leaf
                        // touching three logs counts once.
                        if (trunk.contains(around)) {
                            continue;
                        }
                        final var material = world.material(around.x(), around.y(), around.z());
                        // Unloaded neighbours are skipped, so they count neither as leaves nor as
                        // building blocks.
                        if (material == null) {
                            continue;
                        }
                        final var faceAdjacent = Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == 1;
                        if (family.leaves().contains(material)) {
                            final var leaf = world.leaf(around.x(), around.y(), around.z());
                            // A leafless family counts every block in its leaf set; otherwise a
                            // leaf needs leaf state that is not persistent, so persistent leaves
                            // add nothing.
                            final var natural = family.leafless()
                                    || (leaf != null && !leaf.persistent());
                            if (natural) {
                                leaves.add(around);
                            }
                        } else if (faceAdjacent && isStructure(material)) {
                            return Scan.no("a log touches " + material + ", a building block");
                        }
                    }
                }
            }
        }
        // For example, with minNaturalLeaves 5 and three natural leaves found, the scan refuses
        // with 3 and 5 in the reason.
        if (leaves.size() < limits.minNaturalLeaves()) {
            return Scan.no(leaves.size() + " natural (non-persistent) leaves touch it; "
                    + limits.minNaturalLeaves() + " are needed");
        }
        var grounded = false;
        // Outside mangroves, only logs on the lowest layer are checked, and one of them standing
        // on the family's ground is enough.
        if (!mangrove) {
            for (final var log : trunk) {
                if (log.y() != lowestLog) {
                    continue;
                }
                final var below = world.material(log.x(), log.y() - 1, log.z());
                if (below != null && family.ground().contains(below)) {
                    grounded = true;
                    break;
                }
            }
        } else {
            grounded = isMangroveGrounded(world, trunk, family);
        }
        if (!grounded) {
            return Scan.no("its lowest log does not stand on " + family.id() + " ground");
        }

        final var ordered = new ArrayList<>(trunk);
        // The start block is left out and the rest are sorted by y, then x, then z, so lower logs
        // come first: (0,65,1) precedes (2,65,0), which precedes any log at y 66.
        ordered.remove(start);
        ordered.sort(Comparator.<Pos>comparingInt(Pos::y)
                .thenComparingInt(Pos::x).thenComparingInt(Pos::z));
        return new Scan(Result.FELL, ordered, trunk.size(), "a natural " + species + " tree",
                family, species);
    }

    private static boolean outOfBounds(final Pos pos, final Pos start, final Limits limits,
            final BlockView world) {
        // A box around the start plus the world's build height; positions outside it are never
        // read.
        return Math.abs(pos.x() - start.x()) > limits.maxRadius()
                || Math.abs(pos.z() - start.z()) > limits.maxRadius()
                || Math.abs(pos.y() - start.y()) > limits.maxHeight()
                || pos.y() < world.minY()
                || pos.y() > world.maxY();
    }

    /** Any own ground block under the trunk, roots around it, or a wet base above roots. */
    private static boolean isMangroveGrounded(final BlockView world, final Set<Pos> trunk,
            final TreeFamily family) {
        // Each log is tried against three tests in turn, and the first success ends the search;
        // unlike other families, every log is checked, not only the lowest.
        for (final Pos log : trunk) {
            // any own ground directly beneath a log
            final var below = world.material(log.x(), log.y() - 1, log.z());
            if (below != null && family.ground().contains(below)) {
                return true;
            }
            // any mangrove roots in the 3x3x3 around the log
            for (var dx = -1; dx <= 1; dx++) {
                for (var dy = -1; dy <= 1; dy++) {
                    for (var dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        final var material = world.material(log.x() + dx, log.y() + dy, log.z() + dz);
                        // Roots among the 26 neighbours ground the tree even beside or above the
                        // log.
                        if (material != null
                                && (MANGROVE_ROOTS.equals(material) || MUDDY_MANGROVE_ROOTS.equals(material))) {
                            return true;
                        }
                    }
                }
            }
            // root blocks below a chain of visual/water blocks
            if (below != null && MANGROVE_PASS_THROUGH.contains(below)) {
                // Looks down through at most three pass-through blocks: with air at y 69 under a
                // log at y 70, vine at 68 and mangrove_roots at 67, depth 3 finds the roots. An
                // unloaded block or a solid non-root block ends the look.
                for (var depth = 2; depth <= 4; depth++) {
                    final var deeper = world.material(log.x(), log.y() - depth, log.z());
                    if (deeper == null) {
                        break;
                    }
                    if (MANGROVE_ROOT_BLOCKS.contains(deeper)) {
                        return true;
                    }
                    if (!MANGROVE_PASS_THROUGH.contains(deeper)) {
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compile-time constants, so their use above this declaration still sees the values.
     */
    private static final String MANGROVE_ROOTS = "mangrove_roots";
    private static final String MUDDY_MANGROVE_ROOTS = "muddy_mangrove_roots";

    /**
     * The species name of a log material: {@code oak_log} → {@code oak},
     * {@code stripped_pale_oak_wood} → {@code pale_oak}, the mangrove roots
     * blocks → {@code mangrove}.
     */
    public static String species(final String material) {
        // Lower-cased first so the prefix and suffix checks match any case; for example
        // crimson_hyphae gives crimson, and a name with none of the suffixes, such as oak_leaves,
        // comes back unchanged apart from case.
        var name = material.toLowerCase(Locale.ROOT);
        // Both roots blocks report mangrove, the species of mangrove logs.
        if (name.equals("mangrove_roots") || name.equals("muddy_mangrove_roots")) {
            return "mangrove";
        }
        if (name.startsWith("stripped_")) {
            name = name.substring("stripped_".length());
        }
        for (final var suffix : List.of("_log", "_wood", "_stem", "_hyphae")) {
            if (name.endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }

    /**
     * Whether {@code material} is obvious player infrastructure that a tree's
     * leaves could not have produced.
     */
    public static boolean isStructure(final String material) {
        // Natural cover is excluded first because the later matches would catch it: torchflower
        // contains torch, and moss_carpet ends in carpet.
        if (material.equals("moss_carpet") || material.endsWith("_leaves")
                || material.startsWith("torchflower")) {
            return false; // natural cover
        }
        // Any other carpet or bed counts as a building block, for example white_carpet or red_bed.
        if (material.endsWith("carpet") || material.endsWith("_bed")) {
            return true;
        }
        // Fragments match anywhere in the name, so oak_planks, stone_brick_stairs and
        // oak_hanging_sign all count.
        for (final var fragment : STRUCTURE) {
            if (material.contains(fragment)) {
                return true;
            }
        }
        return false;
    }
}
