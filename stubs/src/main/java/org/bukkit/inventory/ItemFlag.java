// Stand-in for Paper's org.bukkit.inventory.ItemFlag (stubs/).
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE
}
