// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Has no raw slot, slot type, cursor or inventory action, unlike Paper's event.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final Inventory clickedInventory;
    private final int slot;
    private final ClickType click;
    private boolean cancelled;

    /** clickedInventory is the view's top or bottom inventory, slot an index into it. */
    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, int slot, ClickType click) {
        super(view);
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }
    public Inventory getClickedInventory() { return clickedInventory; }
    public int getSlot() { return slot; }
    public ClickType getClick() { return click; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }

    /** The stack in the clicked slot, or null. */
    public ItemStack getCurrentItem() { return clickedInventory == null ? null : clickedInventory.getItem(slot); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
