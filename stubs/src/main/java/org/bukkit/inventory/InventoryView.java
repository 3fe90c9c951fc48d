// Stand-in for Paper's org.bukkit.inventory.InventoryView (stubs/).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open inventory screen: the top inventory over the viewer's own. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();
}
