// Stand-in for Paper's org.bukkit.event.inventory.PrepareInventoryResultEvent (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The result slot of an anvil, grindstone or the like is about to show; listeners may change it. */
public class PrepareInventoryResultEvent extends InventoryEvent {
    private ItemStack result;

    public PrepareInventoryResultEvent(InventoryView view, ItemStack result) {
        super(view);
        this.result = result;
    }

    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
