// Stand-in server (stubs/): a dropped item lying in a world.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandinItemEntity extends StandinEntity implements Item {
    private ItemStack stack;

    /** Holds a copy of the stack. */
    public StandinItemEntity(Location location, ItemStack stack) {
        super(location);
        this.stack = stack.clone();
    }

    @Override public EntityType getType() { return EntityType.ITEM; }

    /** The held stack itself. */
    @Override public ItemStack getItemStack() { return stack; }

    @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
}
