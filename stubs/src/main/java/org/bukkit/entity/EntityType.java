// Stand-in for Paper's org.bukkit.entity.EntityType (stubs/).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, ARROW, SPECTRAL_ARROW, TRIDENT, END_CRYSTAL
}
