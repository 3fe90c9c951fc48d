// Stand-in for Paper's org.bukkit.entity.Entity (stubs/).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    /** A copy of where the entity is. */
    Location getLocation();
    World getWorld();
    /** Runs tasks on the entity's own region (the main thread here). */
    EntityScheduler getScheduler();
}
