// Stand-in for Paper's org.bukkit.entity.Projectile (stubs/).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
