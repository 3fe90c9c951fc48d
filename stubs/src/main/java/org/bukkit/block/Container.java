// Stand-in for Paper's org.bukkit.block.Container (stubs/).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {
    /** The live inventory of the container. */
    @Override
    Inventory getInventory();
}
