// Stand-in for org.bukkit.util.RayTraceResult (Bukkit API), written from the plug-in's calls.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    // Built by the server's ray trace: where it hit, the block it hit and the face it entered.
    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        if (hitPosition == null) throw new IllegalArgumentException("Hit position is null!");
        this.hitPosition = hitPosition.clone(); this.hitBlock = hitBlock; this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }

    @Override public String toString() {
        return "RayTraceResult [hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", hitBlockFace=" + hitBlockFace + "]";
    }
}
