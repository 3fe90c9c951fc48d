// Stand-in server (stubs/): makes the meta each material takes (Paper's item factory).
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public class StandinItemFactory implements ItemFactory {
    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material.isAir()) return null;
        if (material == Material.PLAYER_HEAD) return new StandinSkullMeta();
        if (material.name().endsWith("SHULKER_BOX")) return new StandinBlockStateMeta(material);
        return new StandinItemMeta();
    }
}
