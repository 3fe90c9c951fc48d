// Stand-in for Paper's org.bukkit.inventory.PlayerInventory (stubs/).
package org.bukkit.inventory;

/** 41 slots: 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. */
public interface PlayerInventory extends Inventory {
    /** The held stack; an empty hand gives an AIR stack, not null. */
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    int getHeldItemSlot();
}
