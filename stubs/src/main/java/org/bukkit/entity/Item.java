// Stand-in for Paper's org.bukkit.entity.Item (stubs/).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
