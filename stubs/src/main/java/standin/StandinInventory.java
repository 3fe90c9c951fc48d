// Stand-in server (stubs/): an inventory (chest, GUI, container block) holding item stacks.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public StandinInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public Component title() { return title; }

    @Override public int getSize() { return slots.length; }
    @Override public InventoryHolder getHolder() { return holder; }

    /** The held stack itself (changes to it show here); an air stack or one of amount 0 is empty. */
    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        return stack == null || stack.isEmpty() ? null : stack;
    }

    /** Keeps a copy of the stack, as Paper does. */
    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    /** How many slots from 0 addItem fills (the player's inventory leaves out armour and off hand). */
    protected int storageSize() { return slots.length; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null item is skipped here, where Paper's addItem rejects it with an
            // IllegalArgumentException.
            if (item == null || item.isEmpty()) continue;
            int rest = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && rest > 0; s++) {
                ItemStack held = getItem(s);
                if (held != null && held.getAmount() < max && held.isSimilar(item)) {
                    int add = Math.min(rest, max - held.getAmount());
                    held.setAmount(held.getAmount() + add);
                    rest -= add;
                }
            }
            for (int s = 0; s < storageSize() && rest > 0; s++) {
                if (getItem(s) != null) continue;
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(rest, max));
                slots[s] = placed;
                rest -= placed.getAmount();
            }
            if (rest > 0) {
                ItemStack left = item.clone();
                left.setAmount(rest);
                leftover.put(i, left);
            }
        }
        return leftover;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }
}
