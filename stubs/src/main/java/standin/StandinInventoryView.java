// Stand-in server (stubs/): an open inventory screen, the top inventory over the viewer's own.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandinInventoryView implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final Component title;

    public StandinInventoryView(Inventory top, Inventory bottom, HumanEntity player, Component title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }

    public Component title() { return title; }
}
