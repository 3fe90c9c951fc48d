// Stand-in server (stubs/): a player's 41-slot inventory (0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand).
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    public static final int OFF_HAND = 40;

    private int heldSlot;

    public StandinPlayerInventory(HumanEntity owner) { super(owner, 41, Component.text("Inventory")); }

    @Override protected int storageSize() { return 36; }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldSlot);
        return held != null ? held : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack held = getItem(OFF_HAND);
        return held != null ? held : new ItemStack(Material.AIR);
    }

    @Override public int getHeldItemSlot() { return heldSlot; }

    /**
     * Any slot is taken here, where Paper rejects slots outside 0 to 8 with an
     * IllegalArgumentException.
     */
    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }
}
