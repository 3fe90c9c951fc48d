// Stand-in for Paper's org.bukkit.event.entity.EntityDamageByEntityEvent (stubs/).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Holds no damage amount or cause, unlike Paper's event.
 */
public class EntityDamageByEntityEvent extends EntityEvent implements Cancellable {
    private final Entity damager;
    private boolean cancelled;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
