// Stand-in server (stubs/): a block, a light view over its world's storage at one position.
package standin;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x, y, z;

    public StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public Material getType() {
        StandinWorld.Stored stored = world.stored(x, y, z);
        return stored == null ? Material.AIR : stored.type;
    }

    @Override public void setType(Material type) { setType(type, true); }

    /**
     * applyPhysics is ignored here and in setBlockData, so no neighbour updates run, while Bukkit
     * applies physics to nearby blocks when it is true.
     */
    @Override
    public void setType(Material type, boolean applyPhysics) { place(StandinBlockData.of(type)); }

    @Override
    public BlockData getBlockData() {
        StandinWorld.Stored stored = world.stored(x, y, z);
        return stored == null ? StandinBlockData.of(Material.AIR) : stored.data.clone();
    }

    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }

    @Override public void setBlockData(BlockData data, boolean applyPhysics) { place(data.clone()); }

    /** Stores the data; a block of another material gets a fresh tile state, one of the same keeps its own. */
    private void place(BlockData data) {
        Material type = data.getMaterial();
        StandinWorld.Stored stored = world.stored(x, y, z);
        if (type.isAir()) world.remove(x, y, z);
        else if (stored != null && stored.type == type) stored.data = data;
        else world.put(x, y, z, new StandinWorld.Stored(type, data, StandinBlockState.tile(type, world, x, y, z)));
    }

    /** The live tile state for tile blocks, a fresh plain state otherwise. */
    @Override
    public BlockState getState() {
        StandinWorld.Stored stored = world.stored(x, y, z);
        // Returns the stored tile state itself, so edits apply at once, while Bukkit's getState
        // returns a snapshot whose changes apply only after update().
        if (stored != null && stored.state != null) return stored.state;
        return new StandinBlockState(getType(), world, x, y, z);
    }

    @Override public Block getRelative(int modX, int modY, int modZ) { return new StandinBlock(world, x + modX, y + modY, z + modZ); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
