// Stand-in for Paper's org.bukkit.event.entity.EntityDeathEvent (stubs/).
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) {
        super(entity);
        this.drops = drops;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    /** The stacks that will drop; listeners may change the list. */
    public List<ItemStack> getDrops() { return drops; }
}
