// Stand-in server (stubs/): a world that keeps the blocks that were set (all else is air) and its entities.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandinWorld implements World {
    private final String name;
    private final UUID uid;
    private final Map<Pos, Stored> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public StandinWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    private record Pos(int x, int y, int z) {}

    /** A set block: its type, data and tile state (null for no tile block). */
    static final class Stored {
        final Material type;
        BlockData data;
        final BlockState state;

        Stored(Material type, BlockData data, BlockState state) {
            this.type = type;
            this.data = data;
            this.state = state;
        }
    }

    /** Every chunk is loaded; its tile entities are the states stored in it. */
    private record StandinChunk(StandinWorld world, int x, int z) implements Chunk {
        @Override
        public BlockState[] getTileEntities() {
            return world.blocks.entrySet().stream()
                    .filter(e -> e.getValue().state != null && e.getKey().x() >> 4 == x && e.getKey().z() >> 4 == z)
                    .map(e -> e.getValue().state).toArray(BlockState[]::new);
        }
    }

    Stored stored(int x, int y, int z) { return blocks.get(new Pos(x, y, z)); }
    void put(int x, int y, int z, Stored stored) { blocks.put(new Pos(x, y, z), stored); }
    void remove(int x, int y, int z) { blocks.remove(new Pos(x, y, z)); }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }
    public Block getBlockAt(Location location) { return location.getBlock(); }
    @Override public Chunk getChunkAt(int x, int z) { return new StandinChunk(this, x, z); }
    @Override public boolean isChunkLoaded(int x, int z) { return true; }

    /** The highest set block of the column, or 63 (ground under the spawn) when it has none. */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        return blocks.keySet().stream().filter(p -> p.x() == x && p.z() == z).mapToInt(Pos::y).max().orElse(63);
    }

    @Override public int getMinHeight() { return -64; }
    @Override public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}
    @Override public void spawnParticle(Particle particle, Location location, int count) {}
    @Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {}

    /** Spawns an item entity holding a copy of the stack (fires ItemSpawnEvent; a cancelled one is removed). */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        StandinItemEntity entity = new StandinItemEntity(location, item);
        entities.add(entity);
        ItemSpawnEvent event = new ItemSpawnEvent(entity);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) removeEntity(entity);
        return entity;
    }

    /** Adds the entity to this world without any event (the caller fires what Paper fires). */
    public <T extends StandinEntity> T add(T entity) {
        entities.add(entity);
        return entity;
    }

    /** A copy of the list of the entities in this world (players are not in it). */
    public List<Entity> entities() { return new ArrayList<>(entities); }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
        if (entity instanceof StandinEntity e) e.valid = false;
    }

    /** Steps along the direction in 0.05 steps; fluids count unless the mode is NEVER. */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode) {
        Vector step = direction.clone().normalize().multiply(0.05);
        double px = start.getX(), py = start.getY(), pz = start.getZ();
        int lastX = floor(px), lastY = floor(py), lastZ = floor(pz);
        for (double d = 0; d <= maxDistance; d += 0.05, px += step.getX(), py += step.getY(), pz += step.getZ()) {
            int bx = floor(px), by = floor(py), bz = floor(pz);
            Material type = getBlockAt(bx, by, bz).getType();
            boolean fluid = type == Material.WATER || type == Material.LAVA || type == Material.BUBBLE_COLUMN;
            if (!type.isAir() && (!fluid || fluidCollisionMode != FluidCollisionMode.NEVER)) {
                return new RayTraceResult(new Vector(px, py, pz), getBlockAt(bx, by, bz), face(lastX - bx, lastY - by, lastZ - bz));
            }
            lastX = bx;
            lastY = by;
            lastZ = bz;
        }
        return null;
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    /** The face of the hit block the ray came through, from where the previous step was. */
    private static BlockFace face(int dx, int dy, int dz) {
        if (dx != 0) return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        if (dy != 0) return dy > 0 ? BlockFace.UP : BlockFace.DOWN;
        if (dz != 0) return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
        return null;
    }

    @Override public String toString() { return "StandinWorld{" + name + "}"; }
}
