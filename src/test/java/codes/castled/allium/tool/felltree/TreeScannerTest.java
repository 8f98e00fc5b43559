/*
 * Tests the tree scan on a small in-memory world built as a block map: a 7 × 7 grass floor, a
 * four-log oak trunk and a crown of leaves. Each test copies that world, changes one block or the
 * leaf flag, scans from a clicked position and checks the result, the reason text and which logs
 * fall. Leaves report themselves as persistent or not through a single switch on the world.
 */
package codes.castled.allium.tool.felltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.tool.felltree.TreeScanner.Pos;
import codes.castled.allium.tool.felltree.TreeScanner.Result;
import codes.castled.allium.tool.felltree.TreeScanner.Scan;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Rules of tree scanning: which clicked logs make a natural tree, and which logs fall. */
class TreeScannerTest {

    /**
     * Only the first limit is tied to a behaviour here: lowered to 3 below, it turns this 4-log
     * trunk into TOO_LARGE.
     */
    private static final TreeScanner.Limits LIMITS = new TreeScanner.Limits(256, 8, 48, 4, true);
    private static final List<TreeFamily> FAMILIES = List.of(TreeFamily.ALL.get("overworld_logs"));

    /** A small world: grass at y 63, an oak trunk from y 64 to 67 at 0,0 with a crown of leaves. */
    private static final class World implements BlockView {
        final Map<Pos, String> blocks = new HashMap<>();
        boolean persistentLeaves;

        World() {
            // The floor covers x and z from -3 to 3 at y 63, so the trunk stands on grass.
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) blocks.put(new Pos(x, 63, z), "grass_block");
            for (int y = 64; y <= 67; y++) blocks.put(new Pos(0, y, 0), "oak_log");
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) blocks.put(new Pos(d[0], 67, d[1]), "oak_leaves");
            blocks.put(new Pos(0, 68, 0), "oak_leaves");
        }

        @Override public String material(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), "air"); }
        @Override public Leaf leaf(int x, int y, int z) {
            // A Leaf is returned only for blocks ending in "_leaves", and null for any other
            // block.
            return material(x, y, z).endsWith("_leaves") ? new Leaf(persistentLeaves, 1) : null;
        }
        @Override public int minY() { return -64; }
        @Override public int maxY() { return 319; }
    }

    private static Scan scan(World world, TreeScanner.Limits limits) {
        // Every scan starts from the bottom log at 0,64,0, as if a player had clicked it.
        return TreeScanner.scan(world, new Pos(0, 64, 0), FAMILIES, limits);
    }

    @Test
    void aNaturalTreeFallsFromTheBottomUp() {
        Scan scan = scan(new World(), LIMITS);
        assertEquals(Result.FELL, scan.result(), scan.reason());
        // Four logs count toward the size, but the clicked bottom log is left out of the falling
        // list, which runs bottom-up from y 65.
        assertEquals(4, scan.size());
        assertEquals(List.of(new Pos(0, 65, 0), new Pos(0, 66, 0), new Pos(0, 67, 0)), scan.logs());
        assertEquals("oak", scan.species());
    }

    @Test
    void builtOrUngroundedOrOversizedTreesStand() {
        World placed = new World();
        placed.persistentLeaves = true;
        // With every leaf persistent, the crown counts zero natural leaves, so the trunk is
        // treated as built.
        assertTrue(scan(placed, LIMITS).reason().contains("0 natural (non-persistent) leaves"), scan(placed, LIMITS).reason());

        World house = new World();
        house.blocks.put(new Pos(1, 65, 0), "oak_planks");
        // A plank touching a log marks the structure as built.
        assertTrue(scan(house, LIMITS).reason().contains("a log touches oak_planks"), scan(house, LIMITS).reason());

        World floating = new World();
        floating.blocks.put(new Pos(0, 63, 0), "stone");
        // Stone instead of grass under the trunk means it is not grounded, so it is not a tree.
        assertEquals(Result.NOT_A_TREE, scan(floating, LIMITS).result());

        World spruceNeighbour = new World();
        spruceNeighbour.blocks.put(new Pos(1, 64, 0), "spruce_log");
        // A spruce log beside the trunk is a different species, so it is neither added nor blocks
        // the felling.
        assertEquals(List.of(new Pos(0, 65, 0), new Pos(0, 66, 0), new Pos(0, 67, 0)), scan(spruceNeighbour, LIMITS).logs());

        Scan big = scan(new World(), new TreeScanner.Limits(3, 8, 48, 4, true));
        assertEquals(Result.TOO_LARGE, big.result());
        assertEquals(List.of(), big.logs());
        // Clicking the grass under the trunk is not clicking a log, so there is no tree.
        assertEquals(Result.NOT_A_TREE, TreeScanner.scan(new World(), new Pos(0, 63, 0), FAMILIES, LIMITS).result());
    }
}
