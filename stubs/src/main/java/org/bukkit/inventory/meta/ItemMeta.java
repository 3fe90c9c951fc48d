// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta (stubs/).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Declares only part of Paper's ItemMeta; the real interface has many more methods.
 */
public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component name);

    boolean hasLore();
    List<Component> lore();
    void lore(List<? extends Component> lore);

    boolean hasEnchants();
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment enchant, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);
    void removeItemFlags(ItemFlag... flags);

    void setUnbreakable(boolean unbreakable);

    boolean hasMaxStackSize();
    int getMaxStackSize();
    /** Overrides the material's max stack size; null removes the override. */
    void setMaxStackSize(Integer max);

    ItemMeta clone();
}
