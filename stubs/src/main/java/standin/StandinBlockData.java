// Stand-in server (stubs/): a block's data (respawn anchor charges, waterlogging, else just the material).
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.RespawnAnchor;

public class StandinBlockData implements BlockData {
    private final Material material;

    public StandinBlockData(Material material) { this.material = material; }

    /** The default data of the material. */
    public static BlockData of(Material material) {
        if (material == Material.RESPAWN_ANCHOR) return new Anchor(material);
        String n = material.name();
        if (n.endsWith("_SLAB") || n.endsWith("_STAIRS") || n.endsWith("_FENCE") || n.endsWith("_PANE")
                || n.endsWith("_SIGN") || n.endsWith("LANTERN") || n.endsWith("CHEST") || n.endsWith("AMETHYST_BUD")
                || material == Material.AMETHYST_CLUSTER || n.startsWith("SCULK_S")) {
            // Only the waterlogged flag is kept for these blocks here, while Paper's data for them
            // also carries their own properties, such as a slab's type or a stair's facing and
            // shape.
            return new Water(material);
        }
        return new StandinBlockData(material);
    }

    @Override public Material getMaterial() { return material; }

    @Override
    public StandinBlockData clone() {
        try {
            return (StandinBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** A block that can hold water (slabs, stairs, panes, chests, lanterns, sculk shriekers…). */
    static class Water extends StandinBlockData implements Waterlogged {
        private boolean waterlogged;

        Water(Material material) { super(material); }

        @Override public boolean isWaterlogged() { return waterlogged; }
        @Override public void setWaterlogged(boolean waterlogged) { this.waterlogged = waterlogged; }
    }

    static class Anchor extends StandinBlockData implements RespawnAnchor {
        private int charges;

        Anchor(Material material) { super(material); }

        @Override public int getCharges() { return charges; }
        /**
         * Any value is stored here, while Paper throws an IllegalArgumentException for charges
         * outside 0 to 4.
         */
        @Override public void setCharges(int charges) { this.charges = charges; }
        @Override public int getMaximumCharges() { return 4; }
    }
}
