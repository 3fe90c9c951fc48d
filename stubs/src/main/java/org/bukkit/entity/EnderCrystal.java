// Stand-in for Paper's org.bukkit.entity.EnderCrystal (stubs/).
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
