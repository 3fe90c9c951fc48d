// Stand-in for Paper's org.bukkit.entity.LivingEntity (stubs/).
package org.bukkit.entity;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity, ProjectileSource {
    Location getEyeLocation();

    /** The player who last hurt this entity, or null. */
    Player getKiller();

    /** The first block along the look direction within maxDistance, or null. */
    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);
}
