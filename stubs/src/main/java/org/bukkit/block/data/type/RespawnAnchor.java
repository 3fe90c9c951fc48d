// Stand-in for Paper's org.bukkit.block.data.type.RespawnAnchor (stubs/).
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface RespawnAnchor extends BlockData {
    int getCharges();

    void setCharges(int charges);

    int getMaximumCharges();
}
