// Stand-in for Paper's org.bukkit.inventory.InventoryHolder (stubs/).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
