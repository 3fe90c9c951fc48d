// Stand-in for Paper's org.bukkit.inventory.Inventory (stubs/).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    /** The stack held in the slot (changes to it show in the inventory), or null when empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** The held stacks slot by slot, null for empty slots. */
    ItemStack[] getContents();

    /**
     * Adds the stacks, first merging into similar stacks up to their max stack size, then into empty
     * slots; returns what did not fit, keyed by the index of the argument.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    void clear();

    InventoryHolder getHolder();
}
