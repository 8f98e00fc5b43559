/*
 * One block of a crater as captured before the blast: its position, material key, block data
 * string, whether it hangs on a neighbour (placed after the rest), the live block state when
 * captured in this run (null when read back from a journal), and its tile snapshot (null when it
 * has none).
 */
package codes.castled.allium.explosion;

import org.bukkit.block.BlockState;
import org.jetbrains.annotations.Nullable;

public record CapturedBlock(int x, int y, int z, String material, String data, boolean attached,
                            @Nullable BlockState live, @Nullable TileSnapshot tile)
        implements RegenOrder.Placed {

    /** Whether the block held items that would be lost if it could not be put back. */
    public boolean hasItems() {
        return tile != null && tile.hasItems();
    }
}
