// Stand-in server (stubs/): the meta of a shulker box item, holding a detached ShulkerBox state.
package standin;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.meta.BlockStateMeta;

public class StandinBlockStateMeta extends StandinItemMeta implements BlockStateMeta {
    private StandinBlockState.Shulker state;

    public StandinBlockStateMeta(Material material) { this.state = new StandinBlockState.Shulker(material); }

    /** A copy of the state: changes show only after setBlockState. */
    @Override public BlockState getBlockState() { return state.copy(); }

    @Override
    public void setBlockState(BlockState state) {
        // A state that is no shulker box is ignored silently, while Bukkit rejects a state of the
        // wrong kind with an exception.
        if (state instanceof StandinBlockState.Shulker shulker) this.state = shulker.copy();
    }

    @Override
    public StandinBlockStateMeta clone() {
        StandinBlockStateMeta copy = (StandinBlockStateMeta) super.clone();
        copy.state = state.copy();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((StandinBlockStateMeta) o).state.getType() == state.getType()
                && Arrays.equals(((StandinBlockStateMeta) o).state.getInventory().getContents(), state.getInventory().getContents());
    }

    @Override public int hashCode() { return 31 * super.hashCode() + Arrays.hashCode(state.getInventory().getContents()); }
}
