// Stand-in for Paper's org.bukkit.entity.HumanEntity (stubs/).
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    /** Opens the inventory on top of the player's own and returns the view (fires InventoryOpenEvent). */
    InventoryView openInventory(Inventory inventory);

    /** Closes the open view, if any (fires InventoryCloseEvent). */
    void closeInventory();
}
