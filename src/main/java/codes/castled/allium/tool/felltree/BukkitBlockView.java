/*
 * Answers BlockView queries from a live Bukkit world. Unloaded chunks yield null, so callers can
 * tell "unknown" apart from real blocks without loading them. Heights outside the world's range
 * read as air for material and as no leaf for leaf.
 */
package codes.castled.allium.tool.felltree;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.World;
import org.bukkit.block.data.type.Leaves;
import org.jetbrains.annotations.Nullable;

/** Adapts a Bukkit world to the BlockView contract. */
public final class BukkitBlockView implements BlockView {
    private final World world;

    public BukkitBlockView(World world) {
        this.world = Objects.requireNonNull(world, "world");
    }

    @Override
    public @Nullable String material(int x, int y, int z) {
        // An arithmetic shift by 4 gives the chunk coordinate and floors negatives, so x = -1
        // falls in chunk -1.
        if (!this.world.isChunkLoaded(x >> 4, z >> 4)) return null;
        if (y < minY() || y > maxY()) return "air";
        // Gives the enum name in lower case, so OAK_LOG becomes "oak_log".
        return this.world.getBlockAt(x, y, z).getType().name().toLowerCase(Locale.ROOT);
    }

    @Override
    public @Nullable Leaf leaf(int x, int y, int z) {
        if (!this.world.isChunkLoaded(x >> 4, z >> 4)) return null;
        if (y < minY() || y > maxY()) return null;
        if (!(this.world.getBlockAt(x, y, z).getBlockData() instanceof Leaves leaves)) return null;
        // Only leaf blocks produce a result, carrying their persistent flag and their distance
        // value.
        return new Leaf(leaves.isPersistent(), leaves.getDistance());
    }

    @Override
    public int minY() {
        return this.world.getMinHeight();
    }

    @Override
    public int maxY() {
        return this.world.getMaxHeight() - 1;
    }
}
