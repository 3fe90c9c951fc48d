// Stand-in for Paper's org.bukkit.block.BlockState (stubs/).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface BlockState {
    Material getType();
    /** Where the block is; null for the state inside an item (a shulker box item's contents). */
    Location getLocation();
    int getX();
    int getY();
    int getZ();
}
