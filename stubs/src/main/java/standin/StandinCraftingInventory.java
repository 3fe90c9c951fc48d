// Stand-in server (stubs/): a crafting table's inventory (slot 0 the result, 1-9 the grid).
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinCraftingInventory extends StandinInventory implements CraftingInventory {
    public StandinCraftingInventory(InventoryHolder holder) { super(holder, 10, Component.text("Crafting")); }

    @Override
    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[9];
        for (int i = 0; i < 9; i++) matrix[i] = getItem(i + 1);
        return matrix;
    }

    public ItemStack getResult() { return getItem(0); }

    public void setResult(ItemStack result) { setItem(0, result); }
}
