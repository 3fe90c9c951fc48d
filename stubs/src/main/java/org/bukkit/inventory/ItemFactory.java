// Stand-in for Paper's org.bukkit.inventory.ItemFactory (stubs/).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes the item meta each material takes (the server side of ItemStack.getItemMeta). */
public interface ItemFactory {
    /** A new empty meta of the kind the material takes (SkullMeta, BlockStateMeta, Damageable…), null for air. */
    ItemMeta getItemMeta(Material material);
}
