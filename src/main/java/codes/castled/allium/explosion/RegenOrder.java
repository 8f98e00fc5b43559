/*
 * Sorts a crater's captured blocks into placement order, for any type that exposes coordinates and
 * an attached flag. The keys are, in turn: attached flag, y ascending, horizontal distance from
 * the blast centre descending, then x and z. So every unattached block comes before every attached
 * one, and ties are fully resolved.
 */
package codes.castled.allium.explosion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The order a crater grows back in: attached blocks after all the others,
 * lower rows first, so supporting blocks are placed before what they hold.
 */
public final class RegenOrder {

    private RegenOrder() {
    }

    /**
     * Order a crater's blocks the way the scheduler places them.
     *
     * @param blocks  The captured crater, in any order.
     * @param centerX The blast centre x, for the distance tie-break (farther first).
     * @param centerZ The blast centre z.
     * @param <T>     The placement type.
     * @return A new list, grounded blocks first.
     */
    public static <T extends Placed> List<T> sort(List<T> blocks, double centerX, double centerZ) {
        // Sorting a copy leaves the caller's list untouched and works even when that list is
        // unmodifiable.
        List<T> ordered = new ArrayList<>(blocks);
        ordered.sort(Comparator
            .comparingInt((T block) -> block.attached() ? 1 : 0)
            .thenComparingInt(Placed::y)
            .thenComparing(Comparator.comparingDouble((T block) -> {
                // The distance is taken from the block's centre, hence the 0.5 offsets: block x 3
                // with centre x 0.5 gives dx 3.0. Squared distance orders the same as true
                // distance without a square root.
                double dx = block.x() + 0.5D - centerX;
                double dz = block.z() + 0.5D - centerZ;
                return dx * dx + dz * dz;
            }).reversed())
            .thenComparingInt(Placed::x)
            .thenComparingInt(Placed::z));
        return ordered;
    }

    /**
     * The position and support flag {@link RegenOrder} reads.
     */
    public interface Placed {

        int x();

        int y();

        int z();

        boolean attached();
    }
}
