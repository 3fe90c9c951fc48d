// Stand-in for Paper's org.bukkit.event.inventory.PrepareAnvilEvent (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends PrepareInventoryResultEvent {
    public PrepareAnvilEvent(InventoryView view, ItemStack result) { super(view, result); }
}
