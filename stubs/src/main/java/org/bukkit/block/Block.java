// Stand-in for Paper's org.bukkit.block.Block (stubs/).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    /** A copy of this block's data; changes show only after setBlockData. */
    BlockData getBlockData();
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    /** The tile state for tile blocks (containers, spawners…), a plain state otherwise. */
    BlockState getState();
    Block getRelative(int modX, int modY, int modZ);
}
