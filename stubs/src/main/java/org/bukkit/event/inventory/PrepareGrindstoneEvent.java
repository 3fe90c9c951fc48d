// Stand-in for Paper's org.bukkit.event.inventory.PrepareGrindstoneEvent (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareGrindstoneEvent extends PrepareInventoryResultEvent {
    public PrepareGrindstoneEvent(InventoryView view, ItemStack result) { super(view, result); }
}
