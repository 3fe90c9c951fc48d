// Stand-in for Paper's org.bukkit.enchantments.Enchantment (stubs/).
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    /**
     * Only these four enchantments exist in this stub, unlike Paper, which defines every vanilla
     * enchantment.
     */
    public static final Enchantment EFFICIENCY = new Simple("efficiency");
    public static final Enchantment FORTUNE = new Simple("fortune");
    public static final Enchantment SILK_TOUCH = new Simple("silk_touch");
    public static final Enchantment UNBREAKING = new Simple("unbreaking");

    public abstract NamespacedKey getKey();

    private static final class Simple extends Enchantment {
        private final NamespacedKey key;

        Simple(String key) {
            this.key = NamespacedKey.minecraft(key);
        }

        @Override public NamespacedKey getKey() { return key; }
        @Override public String toString() { return key.toString(); }
    }
}
