// Stand-in for Paper's org.bukkit.block.TileState (stubs/).
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
