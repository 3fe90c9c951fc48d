// Stand-in for Paper's org.bukkit.projectiles.ProjectileSource (stubs/).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
