// Stand-in for Paper's org.bukkit.util.RayTraceResult (stubs/).
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Unlike Bukkit's class, it has no hit entity or getHitEntity.
 */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this.hitPosition = hitPosition; this.hitBlock = hitBlock; this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }
}
