// Stand-in for Paper's org.bukkit.event.inventory.InventoryPickupItemEvent (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** A hopper (or hopper minecart) takes an item entity. */
public class InventoryPickupItemEvent extends Event implements Cancellable {
    private final Inventory inventory;
    private final Item item;
    private boolean cancelled;

    public InventoryPickupItemEvent(Inventory inventory, Item item) {
        this.inventory = inventory;
        this.item = item;
    }

    public Inventory getInventory() { return inventory; }
    public Item getItem() { return item; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
