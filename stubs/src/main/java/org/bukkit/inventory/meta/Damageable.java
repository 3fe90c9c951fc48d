// Stand-in for Paper's org.bukkit.inventory.meta.Damageable (stubs/).
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);

    boolean hasMaxDamage();
    int getMaxDamage();
    /** Overrides the material's max durability; null removes the override. */
    void setMaxDamage(Integer maxDamage);

    @Override
    Damageable clone();
}
