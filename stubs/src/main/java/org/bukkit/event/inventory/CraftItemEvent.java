// Stand-in for Paper's org.bukkit.event.inventory.CraftItemEvent (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/** Taking the result of a crafting grid (slot 0 of the top inventory, a CraftingInventory). */
public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(InventoryView view, ClickType click) {
        super(view, view.getTopInventory(), 0, click);
    }

    @Override public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }
}
