// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot (stubs/).
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
