// Stand-in for Paper's org.bukkit.inventory.CraftingInventory (stubs/).
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    /** The crafting grid, null for empty cells. */
    ItemStack[] getMatrix();
}
