/*
 * The read-only view of the world that TreeScanner works on: a block's material name and, for leaf
 * blocks, their leaf state. A null answer means the block is not known (its chunk is not loaded),
 * so the scanner can fail closed instead of loading chunks.
 */
package codes.castled.allium.tool.felltree;

import org.jetbrains.annotations.Nullable;

/** Block lookups by coordinates, answered by a live world or by a test fake. */
public interface BlockView {

    /**
     * The lower-case material name at the position, e.g. {@code oak_log}; {@code null} when the
     * block is not loaded.
     */
    @Nullable String material(int x, int y, int z);

    /** The leaf state at the position; {@code null} when it is no leaf block or not loaded. */
    @Nullable Leaf leaf(int x, int y, int z);

    /** The lowest block height of the world. */
    int minY();

    /** The highest block height of the world. */
    int maxY();

    /**
     * A leaf block's state: persistent leaves were placed by a player, and distance is the leaf's
     * distance to the nearest log.
     */
    record Leaf(boolean persistent, int distance) {}
}
