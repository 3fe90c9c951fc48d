// Stand-in for Paper's org.bukkit.Chunk (stubs/).
package org.bukkit;

import org.bukkit.block.BlockState;

public interface Chunk {
    /** The states of the tile blocks (containers, spawners…) in this chunk. */
    BlockState[] getTileEntities();
}
