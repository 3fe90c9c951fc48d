// Stand-in server (stubs/): the base of the plain entities (items, crystals, arrows): UUID, place, data.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

public abstract class StandinEntity implements Entity {
    private final UUID id = UUID.randomUUID();
    private final Location location;
    private final StandinPdc pdc = new StandinPdc();
    boolean valid = true;

    protected StandinEntity(Location location) { this.location = location.clone(); }

    @Override public UUID getUniqueId() { return id; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    @Override public EntityScheduler getScheduler() { return ((StandinServer) Bukkit.getServer()).entityScheduler(this); }

    /** False once removed from its world. */
    public boolean isValid() { return valid; }

    public void remove() {
        if (getWorld() instanceof StandinWorld world) world.removeEntity(this);
        valid = false;
    }
}
