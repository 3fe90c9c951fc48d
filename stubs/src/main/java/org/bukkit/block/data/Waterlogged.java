// Stand-in for Paper's org.bukkit.block.data.Waterlogged (stubs/).
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {
    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
