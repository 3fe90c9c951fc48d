// Stand-in for Paper's org.bukkit.event.entity.ItemSpawnEvent (stubs/).
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

/**
 * Extends EntityEvent directly, unlike Bukkit, where it extends EntitySpawnEvent.
 */
public class ItemSpawnEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public ItemSpawnEvent(Item spawnee) { super(spawnee); }

    @Override public Item getEntity() { return (Item) entity; }
    public Location getLocation() { return entity.getLocation(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
