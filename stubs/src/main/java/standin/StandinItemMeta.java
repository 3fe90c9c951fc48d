// Stand-in server (stubs/): the meta of an item stack (every item meta is Damageable, as on Paper).
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

public class StandinItemMeta implements Damageable {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Integer maxStackSize;
    private int damage;
    private Integer maxDamage;
    private StandinPdc pdc = new StandinPdc();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { this.displayName = name; }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }

    @Override
    public boolean addEnchant(Enchantment enchant, int level, boolean ignoreLevelRestriction) {
        // Every level is stored here and ignoreLevelRestriction is ignored; Paper's meta stores
        // nothing and returns false for a level outside the enchantment's range unless the
        // restriction is ignored.
        return !Objects.equals(enchants.put(enchant, level), level);
    }

    @Override public void addItemFlags(ItemFlag... flags) { this.flags.addAll(List.of(flags)); }
    @Override public void removeItemFlags(ItemFlag... flags) { this.flags.removeAll(List.of(flags)); }

    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    @Override public boolean hasMaxStackSize() { return maxStackSize != null; }
    /**
     * Without a set size this gives 0, where Paper's meta throws an IllegalStateException.
     */
    @Override public int getMaxStackSize() { return maxStackSize == null ? 0 : maxStackSize; }
    @Override public void setMaxStackSize(Integer max) { this.maxStackSize = max; }

    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int damage) { this.damage = damage; }
    @Override public boolean hasMaxDamage() { return maxDamage != null; }
    /**
     * Without a set maximum this gives 0, where Paper's meta throws an IllegalStateException.
     */
    @Override public int getMaxDamage() { return maxDamage == null ? 0 : maxDamage; }
    @Override public void setMaxDamage(Integer maxDamage) { this.maxDamage = maxDamage; }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof StandinItemMeta m
                && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && unbreakable == m.unbreakable
                && Objects.equals(maxStackSize, m.maxStackSize) && damage == m.damage
                && Objects.equals(maxDamage, m.maxDamage) && pdc.equals(m.pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, unbreakable, maxStackSize, damage, maxDamage, pdc);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", enchants=" + enchants + ", damage=" + damage
                + ", pdc=" + pdc + "}";
    }
}
