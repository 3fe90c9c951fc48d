// Stand-in for Paper's org.bukkit.inventory.ItemStack (stubs/).
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** Air or an amount of 0 or less. */
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public int getMaxStackSize() {
        return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize();
    }

    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta (a new empty one when the stack has none); null for air. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : Bukkit.getItemFactory().getItemMeta(type);
    }

    /** Keeps a copy of the meta; null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same material and same meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || type == other.type && Objects.equals(meta, other.meta));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
