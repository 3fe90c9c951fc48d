// Stand-in for Paper's org.bukkit.inventory.meta.BlockStateMeta (stubs/).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** Meta of an item that carries a block state, such as a shulker box with its own inventory. */
public interface BlockStateMeta extends ItemMeta {
    /** A copy of the state (a new empty one when there is none). */
    BlockState getBlockState();

    void setBlockState(BlockState state);

    @Override
    BlockStateMeta clone();
}
